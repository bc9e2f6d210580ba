package com.dorvalor.rocket.imageview;

import android.content.Context;

import com.dorvalor.rocket.reader.view.TouchImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Zoomable image of a picture viewer: pinch or double tap zooms, a drag pans, and a single tap
 * is the view's click.
 */
public class GestureImageView extends TouchImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// While a picture is shown the zoom gestures take every touch, so a tap reaches the click
		// listener through them; before that the view's own click handling does.
		super.setOnClickListener(listener);
		// A null listener also clears the tap listener, so neither path can fire a click any more.
		setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(android.view.View view, float x, float y) {
				// The tap position is dropped; the listener gets only the view.
				listener.onClick(view);
			}
		});
	}
}
