package com.dorvalor.rocket.reader.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * Page image that zooms with a pinch or a double tap and pans while zoomed (the served PhotoView
 * does the gestures). It tells an {@link ImageViewPager} whether it can still pan sideways, so
 * the pager turns the page only at the image's edge.
 */
public class TouchImageView extends PhotoView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Negative direction: is there image left of the view to pan to; positive: right of it.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		// No picture yet: nothing to pan, so the pager may turn.
		if (rect == null) {
			return false;
		}
		// A 1px margin keeps rounding from hiding an edge: a left side at -0.5 counts as at the
		// edge.
		return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
	}
}
