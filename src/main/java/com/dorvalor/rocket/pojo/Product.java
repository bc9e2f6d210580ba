/*
 * Describes a purchasable product with its quantities and time window, rebuilt from a row whose
 * columns follow PROJECTION order.
 */
package com.dorvalor.rocket.pojo;

import android.database.Cursor;

public class Product {
	public long id, start_time,expire_time;
	public String name;
	public int totalQuantity, remainQuantity;

	public static final String[] PROJECTION = { "pid",
			"name", "start_time",
			"expire_time","total_quantity",
			"remain_quantity" };
	
	public Product(){}
	/**
	 * id comes from the pid column; indices 0 to 5 must match PROJECTION.
	 */
	public Product(Cursor c){
		this.id=c.getLong(0);
		this.name=c.getString(1);
		this.start_time=c.getLong(2);
		this.expire_time=c.getLong(3);
		this.totalQuantity=c.getInt(4);
		this.remainQuantity=c.getInt(5);
	}
}
