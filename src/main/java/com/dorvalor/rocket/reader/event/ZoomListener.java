/*
 * Zoom listener contract. The nested CommitZoomEvent carries no data and, on dispatch, calls only
 * commitZoom and never zoomChanged.
 */
package com.dorvalor.rocket.reader.event;

public interface ZoomListener {
	
	void commitZoom();
	
	void zoomChanged(float newZoom, float absoluteZoom);

	public class CommitZoomEvent extends SafeEvent<ZoomListener> {
		@Override
		public void dispatchSafely(ZoomListener listener) {
			listener.commitZoom();
		}
	}

}
