/*
 * Event with no data; the type alone signals a password change success.
 */
package com.dorvalor.payclient.event;

public class ModifyPasswordSuccessEvent {

	public ModifyPasswordSuccessEvent() {
	}

}
