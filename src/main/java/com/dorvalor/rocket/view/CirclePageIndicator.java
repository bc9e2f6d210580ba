package com.dorvalor.rocket.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One circle per page of the bound ViewPager, the current one filled and moving with the scroll.
 * The drawing and the pager binding are the served ViewPagerIndicator's.
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator implements PageIndicator {

	/**
	 * The only constructor takes layout attributes, so this view is made by inflating XML.
	 */
	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
