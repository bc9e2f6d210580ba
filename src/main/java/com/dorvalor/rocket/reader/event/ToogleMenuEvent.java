/*
 * Event that stores the isCenter flag given to its only constructor and passes it unchanged to
 * toogleMenu on dispatch, so the false default is always overwritten.
 */
package com.dorvalor.rocket.reader.event;

public class ToogleMenuEvent extends SafeEvent<ToggleMenuListener> {

	private boolean isCenter = false;
	
	public ToogleMenuEvent(boolean isCenter) {
		this.isCenter = isCenter;
	}
	
	@Override
	public void dispatchSafely(ToggleMenuListener listener) {
		listener.toogleMenu(isCenter);
	}
}
