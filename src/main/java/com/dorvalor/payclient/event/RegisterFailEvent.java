/*
 * Immutable event that holds one message string for a registration failure.
 */
package com.dorvalor.payclient.event;

public class RegisterFailEvent {
	private String message;
	
	public RegisterFailEvent(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return this.message;
	}
}
