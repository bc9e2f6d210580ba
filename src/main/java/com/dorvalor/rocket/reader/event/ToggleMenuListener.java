/*
 * Listener called with the isCenter flag carried by ToogleMenuEvent.
 */
package com.dorvalor.rocket.reader.event;

public interface ToggleMenuListener {
	
	void toogleMenu(boolean isCenter);
	
}
