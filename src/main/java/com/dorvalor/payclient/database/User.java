/*
 * Holds one users row; parseCursor reads the cursor's current row, finding each column by name, so
 * column order does not matter.
 */
package com.dorvalor.payclient.database;

import android.database.Cursor;

public class User {
	public String name;
	public String openId;
	public String openUUID;
	public float balance;
	
	public static User parseCursor(Cursor cursor){
		User user = new User();
		// The cursor must already sit on a row and include these columns; _id is not read.
		user.name = cursor.getString(cursor.getColumnIndex(MetaData.UserMetaData.USER_NAME));
		user.openId = cursor.getString(cursor.getColumnIndex(MetaData.UserMetaData.USER_OPENID));
		user.openUUID = cursor.getString(cursor.getColumnIndex(MetaData.UserMetaData.USER_OPENUUID));
		user.balance = cursor.getFloat(cursor.getColumnIndex(MetaData.UserMetaData.USER_BALANCE));
		
		return user;
	}
}
