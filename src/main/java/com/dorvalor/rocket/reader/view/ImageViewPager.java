package com.dorvalor.rocket.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that lets a TouchImageView keep horizontal drags it can still scroll instead of
 * changing page.
 */
public class ImageViewPager extends ViewPager {

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewPager(Context context) {
		super(context);
	}

	/**
	 * Returning true for an image that can still pan stops the pager from taking the swipe. dx is
	 * the finger's move, so the image must pan the other way.
	 */
	@SuppressLint("NewApi")
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) {
			 TouchImageView view = (TouchImageView) v;
			 return view.canScrollHorizontally(-dx);
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
