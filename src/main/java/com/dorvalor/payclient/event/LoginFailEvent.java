/*
 * Immutable event that holds one message string for a login failure.
 */
package com.dorvalor.payclient.event;

public class LoginFailEvent {
	private String message;
	
	public LoginFailEvent(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return message;
	}
}
