/*
 * Immutable event holding a registered name, openId and openUUID; the getters return exactly what
 * the constructor received.
 */
package com.dorvalor.payclient.event;

public class RegisterSuccessEvent {

	private String name;
	private String openId;
	private String openUUID;
	
	public RegisterSuccessEvent(String name, String openId, String openUUID){
		this.name = name;
		this.openId = openId;
		this.openUUID = openUUID;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getOpenId(){
		return this.openId;
	}
	
	public String getOpenUUID(){
		return this.openUUID;
	}
	
}
