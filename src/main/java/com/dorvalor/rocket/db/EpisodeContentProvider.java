/*
 * Serves the episode table through a content provider. A static UriMatcher sorts each URI into
 * either the whole table or one row addressed by its numeric id. Query, insert, update and delete
 * then turn that into SQL on the database from the shared DatabaseHelper fetched in onCreate. For
 * a single row, the id from the URI is joined with AND to any selection the caller gives. Queries
 * go through a SQLiteQueryBuilder limited by a column map, and every write notifies observers of
 * the URI while returned cursors watch it.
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

import com.dorvalor.rocket.db.MetaData.EpisodeMetaData;
import com.dorvalor.rocket.util.DebugUtil;

import java.util.HashMap;

public class EpisodeContentProvider extends ContentProvider{

	/**
	 * The two URI patterns and CONTENT_URI are all built on this authority, so a URI with any
	 * other authority falls to the matcher's default branch and throws.
	 */
	public static final String AUTHORITIES = "com.dorvalor.android.cartoon.episode";
	public static final String EPISODE_LIST_PATH = "episodes";
	/**
	 * The # wildcard matches only a run of digits, so an item URI such as episodes/7 carries a
	 * numeric row id as its second path segment.
	 */
	public static final String EPISODE_ITEM_PATH = EPISODE_LIST_PATH
			+ "/#";
	private static final int ALL_EPISODES = 1;
	private static final int SINGLE_EPISODE = 2;

	private static final String EPISODE_LIST_TYPE = "vnd.android.cursor.dir/vnd.dorvalor.episode";
	private static final String EPISODE_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorvalor.episode";
	
	private static final String TAG = DebugUtil.makeTag(EpisodeContentProvider.class);
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ AUTHORITIES + "/" + EPISODE_LIST_PATH);
	private  DatabaseHelper databaseHelper;
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Maps each column a caller may request to itself. A plain column name absent from this map
	 * makes SQLiteQueryBuilder throw IllegalArgumentException, and a null projection selects all
	 * mapped columns.
	 */
	private static HashMap<String,String> mProjectionMap = new HashMap<String,String>();

	public static String[] Projection = { EpisodeMetaData._ID, EpisodeMetaData.EPISODE_ID, EpisodeMetaData.ALBUM_ID, EpisodeMetaData.ORDER, EpisodeMetaData.ALBUM_NAME, EpisodeMetaData.CURRENTBYTES, EpisodeMetaData.LASTMOD, EpisodeMetaData.DOWNLOAD_SIZE, EpisodeMetaData.DOWNLOAD_STATUS };

	static {
		sURIMatcher.addURI(AUTHORITIES, EPISODE_LIST_PATH, ALL_EPISODES);
		sURIMatcher.addURI(AUTHORITIES, EPISODE_ITEM_PATH,
				SINGLE_EPISODE);
		mProjectionMap.put(EpisodeMetaData._ID, EpisodeMetaData._ID);
		mProjectionMap.put(EpisodeMetaData.WORKE_ID, EpisodeMetaData.WORKE_ID);
		mProjectionMap.put(EpisodeMetaData.ALBUM_ID, EpisodeMetaData.ALBUM_ID);
		mProjectionMap.put(EpisodeMetaData.ALBUM_NAME, EpisodeMetaData.ALBUM_NAME);
		mProjectionMap.put(EpisodeMetaData.DOWNLOAD_PROGRESS, EpisodeMetaData.DOWNLOAD_PROGRESS);
		mProjectionMap.put(EpisodeMetaData.DOWNLOAD_SIZE, EpisodeMetaData.DOWNLOAD_SIZE);
		mProjectionMap.put(EpisodeMetaData.DOWNLOAD_STATUS, EpisodeMetaData.DOWNLOAD_STATUS);

		
		
		
		mProjectionMap.put(EpisodeMetaData.EPISODE_ID, EpisodeMetaData.EPISODE_ID);
		mProjectionMap.put(EpisodeMetaData.HABIT, EpisodeMetaData.HABIT);
		mProjectionMap.put(EpisodeMetaData.LASTREAD_PAGE, EpisodeMetaData.LASTREAD_PAGE);
		mProjectionMap.put(EpisodeMetaData.LASTREAD_TIME, EpisodeMetaData.LASTREAD_TIME);
		mProjectionMap.put(EpisodeMetaData.ORDER, EpisodeMetaData.ORDER);
		mProjectionMap.put(EpisodeMetaData.PAGEBASEURL, EpisodeMetaData.PAGEBASEURL);
		mProjectionMap.put(EpisodeMetaData.PAGES, EpisodeMetaData.PAGES);
		mProjectionMap.put(EpisodeMetaData.PRICE, EpisodeMetaData.PRICE);
		mProjectionMap.put(EpisodeMetaData.ZIPURL, EpisodeMetaData.ZIPURL);
		mProjectionMap.put(EpisodeMetaData.WORK_TYPE, EpisodeMetaData.WORK_TYPE);
		mProjectionMap.put(EpisodeMetaData.UNLOCK, EpisodeMetaData.UNLOCK);
		
		mProjectionMap.put(EpisodeMetaData.CURRENTBYTES, EpisodeMetaData.CURRENTBYTES);
		mProjectionMap.put(EpisodeMetaData.LASTMOD, EpisodeMetaData.LASTMOD);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)  {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		// 匹配Uri
		switch (sURIMatcher.match(uri)) {
		// 删除多条记录
		case ALL_EPISODES:
			count = db.delete(EpisodeMetaData.TABLE_NAME, where, whereArgs);
			break;
		// 删除单条记录
		case SINGLE_EPISODE:
			// For an item URI ending in episodes/7 the segments are episodes and 7, so rowId is 7
			// and a caller where of eid=? becomes _id=7 AND (eid=?). The parentheses keep an OR in
			// the caller's clause from escaping the id test.
			String rowId = uri.getPathSegments().get(1); // 获取记录的id
			count = db.delete(EpisodeMetaData.TABLE_NAME, EpisodeMetaData._ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// 通知监听器，数据已经改变
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sURIMatcher.match(uri)) {
		case ALL_EPISODES:
			type = EPISODE_LIST_TYPE;
			break;

		case SINGLE_EPISODE:
			type = EPISODE_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);

		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sURIMatcher.match(uri) != ALL_EPISODES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so the caller's ContentValues is left as passed. A null argument
			// becomes an empty set, which then fails the eid check below.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Both the eid and album_id keys must be present, and a key holding a null value still
		// counts as present. A missing one throws SQLException, which is unchecked.
		if (values.containsKey(EpisodeMetaData.EPISODE_ID) == false) {
			throw new SQLException("episode id must need to insert");
		}
		if (values.containsKey(EpisodeMetaData.ALBUM_ID) == false) {
			throw new SQLException("album id must need to insert");
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert(EpisodeMetaData.TABLE_NAME, null, values);
		Uri noticeUri;
		if (rowId > 0) {
			noticeUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noticeUri, null);
			return noticeUri;
		} else {
			throw new SQLException("failed to insert uri=" + uri);
		}

	}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(TAG, "onCreate");
		databaseHelper = DatabaseHelper.getInstance(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sURIMatcher.match(uri)) {
		case ALL_EPISODES:
			qb.setTables(EpisodeMetaData.TABLE_NAME);
			qb.setProjectionMap(mProjectionMap);
			break;

		case SINGLE_EPISODE:
			qb.setTables(EpisodeMetaData.TABLE_NAME);
			qb.setProjectionMap(mProjectionMap);
			// Puts _id=<id> into the WHERE ahead of the caller's selection, and SQLiteQueryBuilder
			// joins the two with AND.
			qb.appendWhere(EpisodeMetaData._ID + "="+uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// An empty or null sortOrder falls back to ascending _id. A caller can pass a clause such
		// as EpisodeMetaData.ORDER_ASC to sort by episode order instead.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = EpisodeMetaData._ID + " asc";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registers the cursor on the requested URI so that the notifyChange calls made by insert,
		// update and delete can tell its holders to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (sURIMatcher.match(uri)) {
		case ALL_EPISODES:
			count = db.update(EpisodeMetaData.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case SINGLE_EPISODE:
			String rowId = uri.getPathSegments().get(1);
			// Follows the same id-plus-selection rule as delete, so the count covers only rows
			// that have this _id and also meet the caller's selection.
			count = db.update(EpisodeMetaData.TABLE_NAME, values,
					EpisodeMetaData._ID + "=" + rowId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
