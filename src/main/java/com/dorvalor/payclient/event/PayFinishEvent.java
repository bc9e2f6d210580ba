/*
 * Event with no data; the type alone signals a payment finished.
 */
package com.dorvalor.payclient.event;

public class PayFinishEvent {
	public PayFinishEvent(){
		
	}
}
