/*
 * Immutable event holding the account name, openId and openUUID given at construction; the getters
 * return them unchanged, matching the name, open id and uuid columns of users.
 */
package com.dorvalor.payclient.event;

public class LoginSuccessEvent {
	private String accountName;
	private String openId;
	private String openUUID;
	
	public LoginSuccessEvent(String accountName, String openId, String openUUID){
		this.accountName = accountName;
		this.openId = openId;
		this.openUUID = openUUID;
	}
	
	public String getAccountName(){
		return this.accountName;
	}
	
	public String getOpenId(){
		return this.openId;
	}
	
	public String getOpenUUID(){
		return this.openUUID;
	}
}
