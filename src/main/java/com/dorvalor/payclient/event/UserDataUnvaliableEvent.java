/*
 * Event with no data; the type alone signals user data is unavailable.
 */
package com.dorvalor.payclient.event;

public class UserDataUnvaliableEvent {
	public UserDataUnvaliableEvent(){
		
	}
}
