package com.dorvalor.rocket.reader.model;

import com.dorvalor.rocket.reader.event.BringUpZoomControlsEvent;
import com.dorvalor.rocket.reader.event.EventDispatcher;
import com.dorvalor.rocket.reader.event.SafeEvent;
import com.dorvalor.rocket.reader.event.ToogleMenuEvent;
import com.dorvalor.rocket.reader.event.ZoomListener;

/**
 * Zoom of the reader between 1 (page width fits the view) and {@link #MAX_ZOOM}. Listeners hear
 * each change while a gesture goes on and a commit when it ends; the model also carries the
 * requests to show or hide the zoom controls and the menu.
 */
public class ZoomModel extends EventDispatcher {

	public static final float MIN_ZOOM = 1.0f;
	public static final float MAX_ZOOM = 4.0f;

	private float zoom = MIN_ZOOM;
	private boolean isCommited = true;

	public float getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom, held within the bounds, and tells the listeners when it changed.
	 */
	public void setZoom(float zoom) {
		// Held within the bounds: a pinch to 5.2 sets 4, one to 0.6 sets 1.
		float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// No event when the held value stays the same, as when pinching further at 4.
		if (this.zoom != newZoom) {
			float oldZoom = this.zoom;
			this.zoom = newZoom;
			// Marks a change that the next commit reports.
			isCommited = false;
			dispatch(new ZoomChangedEvent(newZoom, oldZoom));
		}
	}

	/**
	 * Ends a zoom: listeners lay out for the new zoom, once per change.
	 */
	public void commit() {
		// A commit with no change since the last one sends nothing.
		if (!isCommited) {
			isCommited = true;
			dispatch(new ZoomListener.CommitZoomEvent());
		}
	}

	public void toggleZoomControls() {
		dispatch(new BringUpZoomControlsEvent());
	}

	/**
	 * isCenter: the tap was in the middle of the page, which shows the menu; elsewhere hides it.
	 */
	public void toggleMenuControls(boolean isCenter) {
		dispatch(new ToogleMenuEvent(isCenter));
	}

	/**
	 * Carries both values so a listener can scale positions by newZoom / oldZoom.
	 */
	private static class ZoomChangedEvent extends SafeEvent<ZoomListener> {
		private final float newZoom;
		private final float oldZoom;

		ZoomChangedEvent(float newZoom, float oldZoom) {
			this.newZoom = newZoom;
			this.oldZoom = oldZoom;
		}

		@Override
		public void dispatchSafely(ZoomListener listener) {
			listener.zoomChanged(newZoom, oldZoom);
		}
	}
}
