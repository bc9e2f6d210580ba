/*
 * Scales dp by the display density and rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
 * + 0.5 = 5.0, cast to 5.
 */
package com.dorvalor.rocket.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DpSwitchPxUtil {

	public static int Dp2Px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
