package com.dorvalor.rocket.view.slidetabs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab strip over a ViewPager: one tab per page, titled from the adapter's page titles, with an
 * underline that follows the pager's scroll. The work is the served PagerSlidingTabStrip's.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	/**
	 * The only constructor takes layout attributes, so the strip is made by inflating XML.
	 */
	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
