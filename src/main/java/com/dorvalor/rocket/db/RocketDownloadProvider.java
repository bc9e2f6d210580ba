/*
 * Serves download records from a table in a separate SQLite file. A static UriMatcher tells the
 * table URI apart from an item URI ending in a numeric id. Query, insert, update and delete run
 * directly on the database from the nested DatabaseHelper singleton obtained in onCreate, and item
 * URIs become an _id test joined by AND to any caller selection. Errors inside these methods' try
 * blocks are logged, so callers get null or 0 instead of an exception. The helper builds the table
 * on first open and upgrades it with per-version SQL scripts from raw resources.
 */
package com.dorvalor.rocket.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dorvalor.rocket.util.DebugUtil;

import java.util.HashMap;

/**
 * Exposes the download table in its own database file, dorvalor_downloads.db, separate from
 * rocket.db.
 */
public class RocketDownloadProvider extends ContentProvider{
	public static final String AUTHORITIES = "com.dorvalor.rocket.provider";
	public static final String DOWNLOAD_LIST_PATH = "downloads";
	public static final String DOWNLOAD_ITEM_PATH = DOWNLOAD_LIST_PATH + "/#";
	private static final int ALL_DOWNLOADS = 1;
	private static final int ALL_DOWNLOADS_ID = 2;

	private static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/vnd.dorvalor.download";
	private static final String DOWNLOAD_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorvalor.download";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES
			+ "/" + DOWNLOAD_LIST_PATH);
	private static final String TAG = "RoketDownloadProvider";
	public static final String DB_TABLE = "dorvalor_downloads";
	static final String DB_NAME = "dorvalor_downloads.db";
	/**
	 * Stored schema version. When an existing file has a lower one, SQLiteOpenHelper calls
	 * onUpgrade, which walks each step up to this value.
	 */
	private static final int DB_VERSION = 2;
	
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static HashMap<String, String> mProjectionMap = new HashMap<String, String>();
	/**
	 * Column sets for callers. Projection leaves out _id, _uri, _filepath and _lastbytes, and
	 * DOWNLOAD_PROJECTION holds only album id and status.
	 */
	public static final String[] Projection = { MataData.EPISODEID,
			MataData.ALBUMID, MataData.EPISODEORDER,
			MataData.ALBUMCOVERURL, MataData.ALBUMNAME,
			MataData.CURRENTBYTES, MataData.LASTMOD,
			MataData.TOTALBYTES,MataData.STATUS};
	public static final String[] DOWNLOAD_PROJECTION = { MataData.ALBUMID,
			MataData.STATUS };

	static {
		sURIMatcher.addURI(AUTHORITIES, DOWNLOAD_LIST_PATH, ALL_DOWNLOADS);
		sURIMatcher.addURI(AUTHORITIES, DOWNLOAD_ITEM_PATH, ALL_DOWNLOADS_ID);
		mProjectionMap.put(MataData._ID, MataData._ID);
		mProjectionMap.put(MataData.URI, MataData.URI);
		mProjectionMap.put(MataData.EPISODEID, MataData.EPISODEID);
		mProjectionMap.put(MataData.ALBUMID, MataData.ALBUMID);
		mProjectionMap.put(MataData.EPISODEORDER, MataData.EPISODEORDER);
		mProjectionMap.put(MataData.ALBUMCOVERURL, MataData.ALBUMCOVERURL);
		mProjectionMap.put(MataData.ALBUMNAME, MataData.ALBUMNAME);
		mProjectionMap.put(MataData.CURRENTBYTES, MataData.CURRENTBYTES);
		mProjectionMap.put(MataData.LASTBYTES, MataData.LASTBYTES);
		mProjectionMap.put(MataData.TOTALBYTES, MataData.TOTALBYTES);
		mProjectionMap.put(MataData.FILEPATH, MataData.FILEPATH);
		mProjectionMap.put(MataData.LASTMOD, MataData.LASTMOD);
		mProjectionMap.put(MataData.STATUS, MataData.STATUS);
	}

	/**
	 * Set in onCreate and read by every operation, which relies on the platform calling onCreate
	 * before it dispatches any other call.
	 */
	private SQLiteOpenHelper mOpenHelper = null;

	@Override
	public boolean onCreate() {
		// Inside this class the name DatabaseHelper refers to the nested helper below, not to a
		// package-level class, so this provider opens dorvalor_downloads.db.
		mOpenHelper = DatabaseHelper.getDatabaseHelper(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = MataData._ID + " asc";
		} else {
			orderBy = sortOrder;
		}
		try {

			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			String where = selection;
			// Only the item form adds the id test. For downloads/4 with selection _status=? the
			// WHERE becomes _id=4 AND (_status=?), while any other URI, matched or not, keeps the
			// caller's selection as it is.
			if (sURIMatcher.match(uri) == ALL_DOWNLOADS_ID) {
				where = MataData._ID + "=" + ContentUris.parseId(uri)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			}
			// The column argument is null, which SQLiteDatabase.query treats as every column of
			// the table.
			ret = db.query(DB_TABLE, null, where, selectionArgs, null,
					null, orderBy);

			ret.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			// Any failure here, such as the database not opening, is logged and becomes a null
			// cursor, so callers must check for null.
			DebugUtil.logError(TAG, "error", e);
			ret = null;
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case ALL_DOWNLOADS:
			return DOWNLOAD_LIST_TYPE;
		case ALL_DOWNLOADS_ID:
			return DOWNLOAD_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			long rowId = db.insert(DB_TABLE, null, values);
			// The transaction is marked successful before the row id is checked, so endTransaction
			// in finally commits either way. A -1 from insert means no row was written, and null
			// is returned.
			db.setTransactionSuccessful();
			if (rowId > 0) {
				Uri noticeUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return noticeUri;
			} else
				return null;
		} catch (Exception e) {
			DebugUtil.logError(TAG, "error", e);
			return null;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// The transaction is marked successful only after a matched delete. An unknown URI
		// therefore throws inside the try, is logged, rolls back with nothing deleted and returns
		// 0.
		db.beginTransaction();
		try {
			switch (sURIMatcher.match(uri)) {
			case ALL_DOWNLOADS:
				count = db.delete(DB_TABLE, where, whereArgs);
				db.setTransactionSuccessful();
				break;
			case ALL_DOWNLOADS_ID:
				String rowId = uri.getPathSegments().get(1);
				count = db.delete(DB_TABLE, MataData._ID
						+ "="
						+ rowId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
								: ""), whereArgs);
				db.setTransactionSuccessful();
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}

		} catch (Exception e) {
			DebugUtil.logError(TAG, "error", e);
		} finally {
			db.endTransaction();
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// There is no explicit transaction here, so each db.update is its own statement. As in
		// delete, an unknown URI is logged and returns 0 instead of throwing.
		try {
			switch (sURIMatcher.match(uri)) {
			case ALL_DOWNLOADS:
				count = db.update(DB_TABLE, values, selection, selectionArgs);
				break;
			case ALL_DOWNLOADS_ID:
				String rowId = uri.getPathSegments().get(1);
				count = db.update(DB_TABLE, values, MataData._ID
						+ "="
						+ rowId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
								+ ")" : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);

			}
		} catch (Exception e) {
			DebugUtil.logError(TAG, "error", e);
		} finally {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;

	}

	public static final class MataData implements BaseColumns {
		private MataData() {
		}

		public static final String URI = "_uri";

		public static final String EPISODEID = "episodeid";
		public static final String ALBUMID = "albumId";
		public static final String EPISODEORDER = "episode_order";
		public static final String ALBUMCOVERURL = "album_cover_url";
		public static final String ALBUMNAME = "album_name";
		public static final String FILEPATH = "_filepath";
		public static final String LASTBYTES = "_lastbytes";
		public static final String CURRENTBYTES = "_currentBytes";
		public static final String TOTALBYTES = "_totalbytes";
		public static final String LASTMOD = "_lastmod";
		public static final String STATUS = "_status";
	}

	public static final class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * A single instance per process, created on the first getDatabaseHelper call and keeping
		 * the Context it was built with for resource lookups in onUpgrade.
		 */
		private static DatabaseHelper mInstance = null;
		private Context ctx = null;

		private DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			ctx = context;
		}

		public static synchronized DatabaseHelper getDatabaseHelper(
				Context context) {
			if (mInstance == null)
				mInstance = new DatabaseHelper(context);
			return mInstance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Drops any leftover table of this name before creating it, so onCreate always starts
			// from the schema below.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			// _id is INTEGER PRIMARY KEY, so it is SQLite's rowid and the id that insert returns.
			// Counters and ids default to 0 when an insert omits them.
			db.execSQL("CREATE TABLE " + DB_TABLE + "(" + MataData._ID
					+ " INTEGER PRIMARY KEY," + MataData.URI + " TEXT,"
					+ MataData.STATUS + " INTEGER DEFAULT 0,"
					+ MataData.EPISODEID + " INTEGER DEFAULT 0,"
					+ MataData.ALBUMID + " INTEGER DEFAULT 0,"
					+ MataData.EPISODEORDER + " INTEGER DEFAULT 0,"
					+ MataData.ALBUMCOVERURL + " Text," + MataData.ALBUMNAME
					+ " Text," + MataData.LASTMOD + " INTEGER DEFAULT 0,"
					+ MataData.TOTALBYTES + " INTEGER DEFAULT 0,"
					+ MataData.CURRENTBYTES + " INTEGER DEFAULT 0,"
					+ MataData.LASTBYTES + " INTEGER DEFAULT 0" + ")");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs one raw SQL migration script per version step, if present
			for (int i = oldVersion; i < newVersion; i++) {

				// Going from version 1 to 2, the loop runs once with i = 1 and looks for a raw
				// resource named download_from_1_to_2.
				String v = String.format("download_from_%d_to_%d", i, i + 1);

				int id = ctx.getResources().getIdentifier(v, "raw",
						ctx.getPackageName());
				// getIdentifier returns 0 when no such resource exists, so a missing script is
				// only logged and that step changes nothing.
				if (id != 0) {

					DebugUtil.logVerbose(TAG, "execute");
					DatabaseUtils.getDatabaseUtilsInstance()
							.readAndExecuteSQLScript(db, ctx, id);
				} else {
					DebugUtil.logVerbose(TAG, "not found file");
				}

			}
		}
	}

}
