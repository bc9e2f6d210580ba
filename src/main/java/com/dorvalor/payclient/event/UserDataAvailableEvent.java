/*
 * Immutable event pairing a user's openId with a float balance, both fixed at construction.
 */
package com.dorvalor.payclient.event;

public class UserDataAvailableEvent {
	private String openId;
	private float balance;
	
	public String getOpenId(){
		return this.openId;
	}
	
	public float getBalance(){
		return this.balance;
	}
	
	public UserDataAvailableEvent(String openId,float balance){
		this.openId = openId;
		this.balance = balance;
	}
}
