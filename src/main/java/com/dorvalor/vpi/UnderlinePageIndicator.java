package com.dorvalor.vpi;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A line under the current page's share of the width, moving with the pager's scroll. The
 * drawing and the pager binding are the served ViewPagerIndicator's.
 */
public class UnderlinePageIndicator extends com.viewpagerindicator.UnderlinePageIndicator implements PageIndicator {

	/**
	 * The only constructor takes layout attributes, so this view is made by inflating XML.
	 */
	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
