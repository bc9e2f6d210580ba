/*
 * Static wrappers around SQLiteDatabase that take a SQLiteOpenHelper, log the table name through
 * DebugUtil, open the database (readable for queries, writable for changes) and pass every other
 * argument through unchanged. No database handle is kept or closed here; the helper owns it.
 */
package com.dorvalor.payclient.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvalor.payclient.log.DebugUtil;

public class DbService {

	private static final String TAG = DbService.class.getSimpleName();
	
	/**
	 * 查询数据库，并返回查询的值
	 */
	public static Cursor query(SQLiteOpenHelper dbHelper, 
			String table, 
			String []columns, 
			String selection,
			String []selectionArgs, 
			String groupBy, 
			String having,
			String orderBy){
		DebugUtil.logVerbose(TAG, "query for table" + table);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The returned Cursor belongs to the caller, who must close it.
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public static Cursor queryLimit(SQLiteOpenHelper dbHelper, 
			String table, 
			String []columns, 
			String selection,
			String []selectionArgs, 
			String groupBy, 
			String having,
			String orderBy,
			String limit){
		DebugUtil.logVerbose(TAG, "query for table" + table);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// limit is SQL LIMIT text such as "10" or "5,10"; null means no limit.
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	/**
	 * 更新数据库
	 */
	public static int update(SQLiteOpenHelper dbHelper,
			String table, 
			ContentValues cv, 
			String whereClauses, 
			String []whereArgs){
		DebugUtil.logVerbose(TAG, "update for table" + table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the number of rows changed; a null whereClauses changes every row.
		return db.update(table, cv, whereClauses, whereArgs);
	}
	
	public static int delete(SQLiteOpenHelper dbHelper,
			String table, 
			String whereClause, 
			String []whereArgs){
		DebugUtil.logVerbose(TAG, "delete for table" + table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the number of rows removed; a null whereClause removes every row.
		return db.delete(table, whereClause, whereArgs);
	}
	
	
	public static long insert(SQLiteOpenHelper dbHelper,
			String table, 
			String nullColumnHack, 
			ContentValues cv){
		DebugUtil.logVerbose(TAG, "insert for table" + table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the new row id, or -1 if the insert failed; nullColumnHack names a column to set
		// to NULL when cv is empty.
		return db.insert(table, nullColumnHack, cv);
	}
	
}
