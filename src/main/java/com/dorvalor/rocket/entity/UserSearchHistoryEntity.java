/*
 * Keeps search keywords in the user_searchhistory table. saveUserHistory checks for an existing
 * row with the same text, updating it if found and inserting otherwise, while updateUserHistory
 * rewrites a row chosen by its id.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;

import java.io.Serializable;

public class UserSearchHistoryEntity implements Serializable {
	
	public int id;
	public String keyWords;
	public long addTime;
	
	/**
	 * Looks up existing rows by keyWords through a bound argument before writing, and closes that
	 * cursor only after the insert or update has run.
	 */
	public static void saveUserHistory(Context mContext,UserSearchHistoryEntity entity,ContentValues cv) {
		cv.clear();
		Cursor mC = DbService.query(mContext, "user_searchhistory", null, "keyWords=?", new String[]{entity.keyWords}, null);
		cv.put("id",entity.id);
		cv.put("keyWords",entity.keyWords);
		cv.put("addTime", entity.addTime);
		// update an existing entry with the same keywords, otherwise insert a new one
		if (mC.getCount()>0) {
			DbService.update(mContext, "user_searchhistory", cv, "keyWords=?",new String[]{entity.keyWords});
		}else {
			DbService.save(mContext, "user_searchhistory",cv);
		}
		mC.close();
	
	}
	
	public static void updateUserHistory(Context mContext,UserSearchHistoryEntity entity,ContentValues cv) {
		cv.clear();
		cv.put("id",entity.id);
		cv.put("keyWords",entity.keyWords);
		cv.put("addTime", entity.addTime);
		String str = String.valueOf(entity.id);
		// The id is passed as a bound string argument, so id 5 becomes "5".
		DbService.update(mContext, "user_searchhistory", cv, "id=?",new String[]{String.valueOf(entity.id)});
	
	}

}
