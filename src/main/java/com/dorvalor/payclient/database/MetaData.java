/*
 * Schema for the single users table, plus the database name and version that PayClientSqliteHelper
 * passes to SQLiteOpenHelper.
 */
package com.dorvalor.payclient.database;

import android.provider.BaseColumns;

public class MetaData {

	
	public static class UserMetaData implements BaseColumns{
		public static final String TABLE_NAME = "users";
		public static final String USER_NAME = "account_name";
		public static final String USER_OPENID = "open_id";
		public static final String USER_OPENUUID = "openuuid";
		public static final String USER_BALANCE = "balance";
		
		/**
		 * Run by PayClientSqliteHelper.onCreate; _ID comes from BaseColumns, so the key column is
		 * _id.
		 */
		public static final String TABLE_CREATE_SQL = "create table " + TABLE_NAME + " ( "
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_NAME + " TEXT,"
				+ USER_OPENID + " TEXT,"
				+ USER_OPENUUID + " TEXT,"
				+ USER_BALANCE + " REAL)";
		
		/**
		 * Projection naming every column, in create order.
		 */
		public static final String []FULL_COLUMNS = {_ID,USER_NAME,USER_OPENID,USER_OPENUUID,USER_BALANCE};
		
	}
	
	
	public static final String DATABASE_NAME = "pay_client";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, whose body here only logs.
	 */
	public static final int DB_VERSION = 1;
	
}
