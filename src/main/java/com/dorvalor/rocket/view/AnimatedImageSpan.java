package com.dorvalor.rocket.view;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Puts a drawable, such as an {@link AnimatedGifDrawable}, in text; the span draws whatever the
 * drawable shows at the time the text is drawn.
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

	/**
	 * Returned as is on every draw, so each draw shows the drawable's current frame.
	 */
	private final Drawable mDrawable;

	public AnimatedImageSpan(Drawable drawable) {
		mDrawable = drawable;
	}

	@Override
	public Drawable getDrawable() {
		return mDrawable;
	}
}
