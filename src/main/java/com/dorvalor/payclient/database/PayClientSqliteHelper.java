/*
 * Process-wide SQLiteOpenHelper for the pay_client database, created lazily by getSqliteHelper
 * under LOCK so concurrent first callers share one instance. onCreate builds the users table from
 * MetaData when the database file is first made. onUpgrade only logs, so a version bump leaves the
 * old schema as it was.
 */
package com.dorvalor.payclient.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvalor.payclient.log.DebugUtil;

public class PayClientSqliteHelper extends SQLiteOpenHelper{

	private static final String TAG = PayClientSqliteHelper.class.getSimpleName();
	
	private static PayClientSqliteHelper mSqliteOpenHelper;
	private static Object LOCK = new Object();
	
	private PayClientSqliteHelper(Context context){
		super(context, MetaData.DATABASE_NAME, null, MetaData.DB_VERSION);
	}
	
	/**
	 * 获取数据库的访问句柄
	 * @param context
	 * @return 返回PayClientSqliteHelper单例对象
	 */
	public static PayClientSqliteHelper getSqliteHelper(Context context){
		synchronized(LOCK){
			if(mSqliteOpenHelper == null){
			  // The context from the first call is kept for the helper's lifetime; contexts passed
			  // later are ignored.
			  mSqliteOpenHelper = new PayClientSqliteHelper(context);
			}
		}
		return mSqliteOpenHelper;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugUtil.logVerbose(TAG, "onCreate db");
		db.execSQL(MetaData.UserMetaData.TABLE_CREATE_SQL);
	}
	
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugUtil.logVerbose(TAG, "onUpgrade db");
	}
	
	
}
