/*
 * Exposes the user_searchhistory table through a ContentProvider at CONTENT_URI, with a list URI
 * for the whole table and an item URI ending in a number. Each operation matches the URI with
 * sURIMatcher, runs SQL through the DatabaseHelper obtained in onCreate, and then calls
 * notifyChange so observing cursors reload. Queries are limited to the id, keyWords and addTime
 * columns, sort by ascending _id by default and accept an optional limit parameter. Every method
 * throws IllegalArgumentException for an unknown URI.
 */
package com.dorvalor.rocket.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dorvalor.rocket.util.DebugUtil;

import java.util.HashMap;

public class UserSearchHistoryContentProvider extends ContentProvider {
	
	/**
	 * Must match the authority declared for this provider in the manifest, or the resolver cannot
	 * route CONTENT_URI here.
	 */
	public static final String AUTHORITIES   = "com.dorvalor.android.cartoon.usersearchhistory";
	
	public static final String USERCOLLECT_LIST_PATH   = "usersearchhistorys";
	/**
	 * '#' matches one numeric segment, so usershistorys-style paths such as usersearchhistorys/3
	 * map to SINGLE_USERCOLLECT and non-numeric ones match nothing.
	 */
	public static final String USERCOLLECT_ITEM_PATH   = "usersearchhistorys/#";
	
	public static final String QUERY_PARAMETER_LIMIT = "limit";
	
	private static final int ALL_USERCOLLECTS 	   = 1;
	private static final int SINGLE_USERCOLLECT    = 2;
	
	private static final String USERSEARCHHISTORY_LIST_TYPE =
			"vnd.android.cursor.dir/vnd.dorvalor.usersearchhistory";
	private static final String USERSEARCHHISTORY_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.dorvalor.usersearchhistory";
	
	private static final String TAG = DebugUtil.makeTag(UserSearchHistoryContentProvider.class);
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITIES + "/" + USERCOLLECT_LIST_PATH);
	
	/**
	 * With NO_MATCH, match() returns -1 for URIs that were never added, and that value goes to
	 * each default branch.
	 */
	private static final UriMatcher sURIMatcher  = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		sURIMatcher.addURI(AUTHORITIES, USERCOLLECT_LIST_PATH, ALL_USERCOLLECTS);
		sURIMatcher.addURI(AUTHORITIES, USERCOLLECT_ITEM_PATH, SINGLE_USERCOLLECT);
	}
	/**
	 * Query columns must be keys here; SQLiteQueryBuilder rejects any other requested column.
	 */
	private static HashMap<String, String> mProjectionMap = new HashMap<String, String>();
    static {
    	//用户搜索历史表
    	mProjectionMap.put("id","id");
    	mProjectionMap.put("keyWords", "keyWords");
    	mProjectionMap.put("addTime", "addTime");
    	
    	
		
    }
	
    /**
     * Set in onCreate and used by every data method, which the framework calls only after
     * onCreate.
     */
    private DatabaseHelper databaseHelper;
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		int count;
		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			count = db.delete("user_searchhistory", where, whereArgs);
			break;
		case SINGLE_USERCOLLECT:
			// Segment 1 is the number after usersearchhistorys/. The caller's where clause is
			// ANDed in parentheses, so 'keyWords=?' on item 4 becomes _id=4 AND (keyWords=?).
			String id = uri.getPathSegments().get(1);
			count = db.delete("user_searchhistory",
					"_id"  + "=" + id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the URI used, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	

	@Override
	public String getType(Uri uri) {
		String type;
		// Returns the vnd.android.cursor dir MIME type for the list URI and the item type for a
		// single row.
		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			type = USERSEARCHHISTORY_LIST_TYPE;
			break;
		case SINGLE_USERCOLLECT:
			type = USERSEARCHHISTORY_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Rows can be inserted only through the list URI.
		if (sURIMatcher.match(uri) != ALL_USERCOLLECTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Insert requires an id value, so a null or empty ContentValues is rejected with
		// SQLException before the database is opened.
		if (!values.containsKey("id")) {
			throw new SQLException("ALBUM id must need to insert");
		}
		if (!values.containsKey("id")) {
			throw new SQLException("album id must need to insert");
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert("user_searchhistory", null, values);
		// SQLiteDatabase.insert returns -1 on failure. Otherwise the new row id is appended to
		// CONTENT_URI, so row 8 gives .../usersearchhistorys/8.
		if (rowId <= 0) {
			throw new SQLException("failed to insert uri=" + uri);
		}

		Uri insertedAlbumUri = ContentUris.withAppendedId(
				CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(insertedAlbumUri, null);
		return insertedAlbumUri;
	}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(TAG, "onCreate");
		databaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		DebugUtil.logVerbose(TAG, "query");
		// Read before matching, so the limit applies to both URI forms. An empty value runs the
		// query with no limit.
		String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			qb.setTables("user_searchhistory");
			qb.setProjectionMap(mProjectionMap);
			break;
		case SINGLE_USERCOLLECT:
			qb.setTables("user_searchhistory");
			qb.setProjectionMap(mProjectionMap);
			// SQLiteQueryBuilder combines this restriction with the caller's selection using AND.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a caller sort order, rows come back in ascending _id order.
			orderBy = "_id asc";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c;
		if (!TextUtils.isEmpty(limit)) {
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					orderBy, limit);
		} else {
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					orderBy);
		}
		// Watches this URI so that notifyChange from the write methods makes the cursor's
		// observers reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		DebugUtil.logVerbose(TAG, "update");
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count; 
		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			count = db.update("user_searchhistory", values, selection,
					selectionArgs);
			break;

		case SINGLE_USERCOLLECT:
			// Builds the same id-plus-parenthesised-selection clause as delete.
			String  id = uri.getPathSegments().get(1);
			count = db.update(
					"user_searchhistory",
					values,
					"_id" + "=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies even when count is 0, so observers reload after every update call.
		getContext().getContentResolver().notifyChange(uri, null);
		DebugUtil.logVerbose(TAG, "count==" + count);
		return count;
	}

}
