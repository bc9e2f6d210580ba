/*
 * Immutable event holding an order's type, id, balance and checksum.
 */
package com.dorvalor.payclient.event;

public class OrderGenerateSuccess {
	
	private String orderId;
	private String checksum;
	/**
	 * Kept as text here, unlike the float balance in User and UserDataAvailableEvent.
	 */
	private String balance;
	private int orderType;

	public String getBalance() {
		return balance;
	}
	
	/**
	 * Argument order is type, id, balance, checksum, which differs from the field order.
	 */
	public OrderGenerateSuccess(int orderType, String orderId,String balance,String checksum){
		this.orderType = orderType;
		this.orderId = orderId;
		this.balance = balance;
		this.checksum = checksum;
	}
	
	public int getOrderType(){
		return this.orderType;
	}
	
	public String getOrderId(){
		return this.orderId;
	}
	
	public String getChecksum(){
		return this.checksum;
	}
}
