/*
 * Event with no data; the type alone signals a request finished.
 */
package com.dorvalor.payclient.event;

public class RequestFinishEvent {
	public RequestFinishEvent(){
		
	}
}
