package com.dorvalor.rocket.util;

import android.content.Context;

/**
 * Screen size in pixels, for laying out covers and pages.
 */
public class ViewUtils {

	public static int getScreenWidth(Context context) {
		// Current metrics, so width and height swap when the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
