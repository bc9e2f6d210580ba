/*
 * Event with no data; the type alone signals order generation failure.
 */
package com.dorvalor.payclient.event;

public class OrderGenerateFail {
	public OrderGenerateFail(){}
}
