/*
 * Keeps the mid of each dynamic entry the user has already praised in the "dynamic_list_entry"
 * table. save inserts one mid, parseCursorList and getMidList read them back from a cursor, and
 * AllDelete empties the table.
 */
package com.dorvalor.rocket.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;

import java.util.ArrayList;
import java.util.List;

public class IsPraiseEntity {
	public String mid; // 该接口主要用于区别已经点赞过的动态

	public static void save(Context context, IsPraiseEntity entity,
			ContentValues cv) {
		// cv is not cleared, so any keys the caller left in it are saved along with mid.
		cv.put("mid", entity.mid);
		DbService.save(context, "dynamic_list_entry", cv);
	}

	/**
	 * 解析游标
	 * 
	 */
	public static List<IsPraiseEntity> parseCursorList(Cursor cursor) {
		// A null cursor gives null and an empty one gives an empty list. Reading starts after the
		// cursor's current position, and the cursor is left open.
		if (cursor == null) {
			return null;
		}
		List<IsPraiseEntity> list = new ArrayList<IsPraiseEntity>();
		while (cursor.moveToNext()) {
			IsPraiseEntity entity = new IsPraiseEntity();
			entity.mid = cursor.getString(cursor
					.getColumnIndex("mid")); // 将已经点赞的动态
												// MID赋值给MID
			list.add(entity);
		}
		return list;
	}

	public static List<String> getMidList(Cursor cursor) {
		List<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("mid")));
		}
		return list;
	}

	public static void AllDelete(Context context) {
		DbService.delete(context, "dynamic_list_entry", null, null);
	}
}
