package com.dorvalor.rocket.db;

import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.entity.User;

/**
 * Reads the single stored user; each method uses the first row of the "user" table.
 */
public class UserData {
	
	/**
	 * 获取用户id
	 */
	public static String requestUserData(Context context) {
		// An empty string is returned when no user row exists.
		String id = new String();
		Cursor cartoonCursor = DbService.query(context, "user", null, null,
				null, null);
		if (cartoonCursor.moveToFirst()) {
			User cartoon = User.parseCursor(cartoonCursor);
			id = cartoon.uid+"";
		}
		cartoonCursor.close();
		return id;
	}
	
	/**
	 * 获取用户
	 */
	public static User getUserData(Context context) {
		User cartoon = null;
		Cursor cartoonCursor = DbService.query(context, "user", null, null,
				null, null);
		if (cartoonCursor.moveToFirst()) {
			cartoon = User.parseCursor(cartoonCursor);
		}
		cartoonCursor.close();
		return cartoon;
	}
	/**
	 * 获取用户的作者id
	 * @param context
	 */
	public static String getUserAuthorId(Context context) {
		String id = new String();
		Cursor cartoonCursor = DbService.query(context, "user", null, null,
				null, null);
		if (cartoonCursor.moveToFirst()) {
			User cartoon = User.parseCursor(cartoonCursor);
			id = cartoon.authorId;
		}
		cartoonCursor.close();
		return id;
	}
	
	public static String getUUId(Context context) {
		String id = new String();
		Cursor cartoonCursor = DbService.query(context, "user", null, null,
				null, null);
		if (cartoonCursor.moveToFirst()) {
			User cartoon = User.parseCursor(cartoonCursor);
			id = cartoon.uuid;
		}
		cartoonCursor.close();
		return id;
	}
	
	/**
	 * 是否是作者
	 * @param context
	 */
	public static Boolean IsAuthor(Context context) {
		// The author id may be stored as the literal text "null", so that string is treated as
		// having no author id; an empty string, returned when no user exists, does not count as an
		// author.
		Boolean isAuthor = false;
		String  id = getUserAuthorId(context);
		if(id != null && !id.isEmpty() && !"null".equals(id)){
			isAuthor =true;
		}
		return isAuthor;
	}
	
}
