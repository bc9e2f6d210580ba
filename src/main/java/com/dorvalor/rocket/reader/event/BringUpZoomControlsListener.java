/*
 * Listener called with no arguments when a BringUpZoomControlsEvent is dispatched to it.
 */
package com.dorvalor.rocket.reader.event;

public interface BringUpZoomControlsListener {
	
	void toggleZoomControls();
	
}
