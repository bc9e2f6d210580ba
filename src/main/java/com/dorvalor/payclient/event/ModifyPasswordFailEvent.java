/*
 * Immutable event that holds one message string for a failed password change.
 */
package com.dorvalor.payclient.event;

public class ModifyPasswordFailEvent {

	private String message;

	public ModifyPasswordFailEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
