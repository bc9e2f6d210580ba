/*
 * Holds one collected album entry and adds it to or removes it from the user_collect table through
 * DbService.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;

import com.dorvalor.rocket.CartoonApplication;
import com.dorvalor.rocket.db.DbService;

import java.io.Serializable;

public class UserCollectEntity implements Serializable {
	public int album_id;
	public String cover_url;
	public int update_size;
	public String _name;
	public int custom_id;
	public long update_time;

	/**
	 * Deletes rows that match both album_id and custom_id, concatenating the two ints, so 7 and 3
	 * give "album_id=7 and custom_id =3". It uses CartoonApplication's global context, not the one
	 * passed in.
	 */
	public static void deleteUserCollect(Context mContext,UserCollectEntity userCollection) {
		DbService.delete(CartoonApplication.mGlobalApplicationContext, "user_collect", "album_id=" + userCollection.album_id+" and custom_id =" + userCollection.custom_id,
				null);
	}
	
	/**
	 * Clears the caller's ContentValues first so that leftovers from an earlier use are not
	 * written with this entry, then inserts one row.
	 */
	public static void saveUserCollect(Context mContext,UserCollectEntity userCollect,ContentValues cv) {
		cv.clear();
		cv.put("album_id",userCollect.album_id);
		cv.put("cover_url",userCollect.cover_url);
		cv.put("_name", userCollect._name);
		cv.put("update_size",userCollect.update_size);
		cv.put("custom_id ",userCollect.custom_id);
		cv.put("update_time ", userCollect.update_time);
		DbService.save(mContext, "user_collect", cv);
	
	}
	

}
