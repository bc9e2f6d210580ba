package com.dorvalor.rocket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.util.DebugUtil;

/**
 * 数据库操作
 * 
 * 
 */
public class DbService {

    private static final String TAG = DebugUtil.makeTag(DbService.class);
    private static DatabaseHelper mDbHelper;

    /**
     * Caches the shared DatabaseHelper singleton; the logged value is always false here.
     */
    private static synchronized DatabaseHelper getHelper(Context context) {
        if (mDbHelper == null) {
            mDbHelper = DatabaseHelper.getInstance(context != null ? context : MyApplication.INSTANCE);
        }
        DebugUtil.logVerbose(TAG, (mDbHelper == null) + "");
        return mDbHelper;
    }

    /**
     * Closes the helper shared with AlbumContentProvider; it reopens on next use, but cursors
     * already returned become invalid.
     */
    public static void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * 查询
     * 
     * @param context 上下文对象
     * @param table 操作的表名
     * @param columns 返回的字段名称
     * @param selection 查询条件，例如：login = ?
     * @param selectionArgs 查询条件对应的值，例如：new String []{“admin”}
     * @param orderBy 排序条件，例如：id desc
     * @return 集合对象
     */
    public static Cursor query(Context context, String table, String columns[],
            String selection, String[] selectionArgs, String orderBy) {
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = getHelper(context).getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, null, null,
                orderBy, null);
    }

    public static Cursor queryLimit(Context context, String table,
            String columns[], String selection, String[] selectionArgs,
            String orderBy, String limit) {
        SQLiteDatabase db = getHelper(context).getReadableDatabase();
        // limit is a raw SQLite LIMIT string such as "10" or "20,10"; null means no limit.
        return db.query(table, columns, selection, selectionArgs, null, null,
                orderBy, limit);
    }

    /**
     * 插入数据
     * 
     * @param context 上下文对象
     * @param table 表名
     * @param cv 插入的类容
     */
    public static void save(Context context, String table, ContentValues cv) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // The insert row id, or -1 on failure, is discarded, so failed inserts go unnoticed by
        // callers.
        db.insert(table, null, cv);
    }

    public static int update(Context context, String table, ContentValues cv,
            String selection, String[] selectionArgs) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        return db.update(table, cv, selection, selectionArgs);
    }

    /**
     * 删除数据
     * 
     * @param context 上下文对象
     * @param table 表名
     * @param selection 对应的字段名称
     * @param selectionArgs 对应的字段值
     */
    public static void delete(Context context, String table, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getHelper(context).getWritableDatabase();
        // A null selection deletes every row in the table.
        db.delete(table, selection, selectionArgs);
    }

    /*
     * The forms without a context, which the download and consume code and the older screens
     * call, use the helper that the content providers open when the process starts, or else open
     * it on the application (MyApplication.INSTANCE, set when the application is created).
     */
    public static Cursor query(String table, String columns[], String selection,
            String[] selectionArgs, String orderBy) {
        return query(null, table, columns, selection, selectionArgs, orderBy);
    }

    public static Cursor queryLimit(String table, String columns[], String selection,
            String[] selectionArgs, String orderBy, String limit) {
        return queryLimit(null, table, columns, selection, selectionArgs, orderBy, limit);
    }

    public static void save(String table, ContentValues cv) {
        save(null, table, cv);
    }

    public static int update(String table, ContentValues cv, String selection,
            String[] selectionArgs) {
        return update(null, table, cv, selection, selectionArgs);
    }

    public static void delete(String table, String selection, String[] selectionArgs) {
        delete(null, table, selection, selectionArgs);
    }
}
