/*
 * Immutable event holding a payment's price as a float, fixed at construction.
 */
package com.dorvalor.payclient.event;

public class PaySuccessEvent {
	private float price;
	
	public PaySuccessEvent(float price){
		this.price = price;
	}
	
	public float getPrice(){
		return this.price;
	}
}
