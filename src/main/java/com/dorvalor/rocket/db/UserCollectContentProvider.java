/*
 * Exposes the user_collect table through a ContentProvider at CONTENT_URI, with a list URI for the
 * whole table and an item URI ending in a numeric _id. Each operation matches the URI with
 * sURIMatcher, runs SQL on the table through the DatabaseHelper obtained in onCreate, and then
 * notifies the ContentResolver so observing cursors reload. Queries accept only the columns in
 * mProjectionMap, sort by ascending _id by default and honour an optional limit parameter. Every
 * method throws IllegalArgumentException for an unknown URI.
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

public class UserCollectContentProvider extends ContentProvider {
	
	/**
	 * Must match the authority declared for this provider in the manifest, or the resolver cannot
	 * route CONTENT_URI here.
	 */
	public static final String AUTHORITIES   = "com.dorvalor.android.cartoon.usercollect";
	
	public static final String USERCOLLECT_LIST_PATH   = "usercollects";
	/**
	 * '#' matches one numeric segment, so usercollects/5 is SINGLE_USERCOLLECT and
	 * usercollects/abc matches nothing.
	 */
	public static final String USERCOLLECT_ITEM_PATH   = "usercollects/#";
	
	/**
	 * URI query parameter read by query; for example CONTENT_URI?limit=10 returns at most 10 rows.
	 */
	public static final String QUERY_PARAMETER_LIMIT = "limit";
	
	private static final int ALL_USERCOLLECTS 	   = 1;
	private static final int SINGLE_USERCOLLECT    = 2;
	
	private static final String USERCOLLECT_LIST_TYPE =
			"vnd.android.cursor.dir/vnd.dorvalor.usercollect";
	private static final String USERCOLLECT_ITEM_TYPE =
			"vnd.android.cursor.item/vnd.dorvalor.usercollect";
	
	private static final String TAG = DebugUtil.makeTag(UserCollectContentProvider.class);
	
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITIES + "/" + USERCOLLECT_LIST_PATH);
	
	/**
	 * With NO_MATCH, match() returns -1 for URIs that were never added, and that value falls to
	 * every default branch.
	 */
	private static final UriMatcher sURIMatcher  = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		sURIMatcher.addURI(AUTHORITIES, USERCOLLECT_LIST_PATH, ALL_USERCOLLECTS);
		sURIMatcher.addURI(AUTHORITIES, USERCOLLECT_ITEM_PATH, SINGLE_USERCOLLECT);
	}
	/**
	 * Query columns must be keys in this map; SQLiteQueryBuilder rejects any requested column that
	 * is not listed.
	 */
	private static HashMap<String, String> mProjectionMap = new HashMap<String, String>();
    static {
    	//用户收藏表
    	mProjectionMap.put("album_id", "album_id");
    	mProjectionMap.put("cover_url", "cover_url");
    	mProjectionMap.put("_name", "_name");
    	mProjectionMap.put("update_size", "update_size");
		mProjectionMap.put("custom_id", "custom_id");
		mProjectionMap.put("update_time", "update_time");
		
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
			count = db.delete("user_collect", where, whereArgs);
			break;
		case SINGLE_USERCOLLECT:
			// Path segment 0 is usercollects and segment 1 is the row id. The caller's clause is
			// ANDed in parentheses so its own OR terms cannot widen the match: usercollects/7 with
			// 'album_id=?' becomes _id=7 AND (album_id=?).
			String id = uri.getPathSegments().get(1);
			count = db.delete("user_collect",
					"_id" + "=" + id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0, on the same URI the caller used.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			type = USERCOLLECT_LIST_TYPE;
			break;
		case SINGLE_USERCOLLECT:
			type = USERCOLLECT_ITEM_TYPE;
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
			// Copies the caller's values. A null argument becomes an empty set, which then fails
			// the album_id requirement.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		if (!values.containsKey("album_id")) {
			throw new SQLException("ALBUM id must need to insert");
		}
		if (!values.containsKey("album_id")) {
			throw new SQLException("album id must need to insert");
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert("user_collect", null, values);
		// SQLiteDatabase.insert returns -1 on failure. On success the row id is appended to
		// CONTENT_URI, so row 12 gives .../usercollects/12.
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
		// Read before matching, so the limit applies to list and item URIs alike. An empty value
		// means no limit.
		String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sURIMatcher.match(uri)) {
		case ALL_USERCOLLECTS:
			qb.setTables("user_collect");
			qb.setProjectionMap(mProjectionMap);
			break;
		case SINGLE_USERCOLLECT:
			qb.setTables("user_collect");
			qb.setProjectionMap(mProjectionMap);
			// SQLiteQueryBuilder joins this id restriction to the caller's selection with AND.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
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
		// Watches this URI so that notifyChange from insert, update and delete makes the cursor's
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
			count = db.update("user_collect", values, selection,
					selectionArgs);
			break;

		case SINGLE_USERCOLLECT:
			// Builds the same id-plus-parenthesised-selection clause as delete.
			String  id = uri.getPathSegments().get(1);
			count = db.update(
					"user_collect",
					values,
					"_id" + "=" + id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		DebugUtil.logVerbose(TAG, "count==" + count);
		return count;
	}

}
