/*
 * Event with no data; the type alone signals a failed payment.
 */
package com.dorvalor.payclient.event;

public class PayFailEvent {
	public PayFailEvent(){
		
	}
}
