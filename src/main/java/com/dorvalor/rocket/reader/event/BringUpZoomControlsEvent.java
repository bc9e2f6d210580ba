/*
 * Event that, when dispatched to a BringUpZoomControlsListener, calls its toggleZoomControls
 * method.
 */
package com.dorvalor.rocket.reader.event;

public class BringUpZoomControlsEvent extends SafeEvent<BringUpZoomControlsListener> {
	@Override
	public void dispatchSafely(BringUpZoomControlsListener listener) {
		listener.toggleZoomControls();
	}
}
