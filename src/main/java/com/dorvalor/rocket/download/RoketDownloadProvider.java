/*
 * Exposes one SQLite table of download rows through a content provider, addressed either as the
 * whole list (downloads) or as one row (downloads/<id>). The UriMatcher set up in the static block
 * picks the case in each method; for a single row the id from the path is ANDed with any caller
 * selection. In query, update and delete, exceptions inside the try blocks, including unknown
 * URIs, are logged, and the method returns null or 0 instead. Update and delete notify observers
 * in finally, while insert notifies only after a row is added.
 */
package com.dorvalor.rocket.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class RoketDownloadProvider extends ContentProvider {

    private static final String DB_TABLE = "dorvalor_downloads";
    private static final String DB_NAME = "dorvalor_downloads.db";
    private static final int DB_VERSION = 1;
    private static final String TAG = "RoketDownloadProvider";
    private static final String DOWNLOAD_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorvalor.download";
    private static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/vnd.dorvalor.download";
    private static final int ALL_DOWNLOADS = 1;
    private static final int ALL_DOWNLOADS_ID = 2;
    public static final String AUTHORITIES = "com.dorvalor.rocket.provider";
    public static final String DOWNLOAD_ITEM_PATH = "downloads/#";
    public static final String DOWNLOAD_LIST_PATH = "downloads";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String,String> mProjectionMap;

    static {
        mProjectionMap = new HashMap<String,String>();
        // The # wildcard matches only numeric segments, so a path such as downloads/abc matches
        // neither pattern and is treated as unknown.
        sURIMatcher.addURI(AUTHORITIES, "downloads",ALL_DOWNLOADS);
        sURIMatcher.addURI(AUTHORITIES, "downloads/#",ALL_DOWNLOADS_ID);
        mProjectionMap.put("_id","_id");
        mProjectionMap.put("_uri","_uri");
        mProjectionMap.put("episodeid","episodeid");
        mProjectionMap.put("albumId","albumId");
        mProjectionMap.put("_currentBytes","_currentBytes");
        mProjectionMap.put("_lastbytes","_lastbytes");
        mProjectionMap.put("_totalbytes","_totalbytes");
        mProjectionMap.put("_filepath","_filepath");
        mProjectionMap.put("_lastmod","_lastmod");
        mProjectionMap.put("_status","_status");
    }

    /**
     * insert appends the new row id to this URI, so row 7 is returned as downloads/7 under this
     * authority.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITIES+"/"+DOWNLOAD_LIST_PATH);

    private SQLiteOpenHelper mOpenHelper = null;

    @Override
    public boolean onCreate() {
        // The helper opens or creates the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        mOpenHelper = new RoketDownloadProvider.DatabaseHelper(getContext());
        return true;
    }

    private final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Any existing table is dropped before it is created; _id is an INTEGER PRIMARY KEY, so
         * SQLite assigns it, and the numeric columns default to 0, so a row inserted with only
         * _uri starts zeroed.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ").append(DB_TABLE);
            sql.append("(").append("_id").append(" INTEGER PRIMARY KEY,");
            sql.append("_uri").append(" TEXT,");
            sql.append("_status").append(" INTEGER DEFAULT 0,");
            sql.append("episodeid").append(" INTEGER DEFAULT 0,");
            sql.append("albumId").append(" INTEGER DEFAULT 0,");
            sql.append("_lastmod").append(" INTEGER DEFAULT 0,");
            sql.append("_totalbytes").append(" INTEGER DEFAULT 0,");
            sql.append("_currentBytes").append(" INTEGER DEFAULT 0,");
            sql.append("_lastbytes").append(" INTEGER DEFAULT 0");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        /**
         * With this empty, raising DB_VERSION leaves the existing table and its rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Sorts by ascending _id unless a sort order is given; for downloads/5 with selection
     * _status=3 the where clause becomes _id=5 AND (_status=3). The cursor watches the requested
     * URI, so notifications for it refresh the results, and any error returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c=null;
        String orderBy = null;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id asc";
        } else {
            orderBy = sortOrder;
        }
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            String where = selection;
            if (sURIMatcher.match(uri) == ALL_DOWNLOADS_ID) {
                where = "_id" + "=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            }
            c = db.query(DB_TABLE, projection, where, selectionArgs, null, null, orderBy);
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch(Exception ex) {
            Log.i(TAG,"error",ex);
        }
        return c;
    }


    /**
     * Unlike the other methods, an unknown URI throws here instead of being logged.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (sURIMatcher.match(uri)) {
            case ALL_DOWNLOADS:
                type = DOWNLOAD_LIST_TYPE;
                break;
            case ALL_DOWNLOADS_ID:
                type = DOWNLOAD_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    /**
     * The transaction is marked successful before the notify, and endTransaction in finally
     * commits it even on the early return. A failed insert returns -1, which skips the notify and
     * returns null; observers are notified on the URI passed in, not on the new row's URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            rowId = db.insert(DB_TABLE, null, values);
            db.setTransactionSuccessful();

            if (rowId > 0) {
                final Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(uri, null);

                return noteUri;
            }

        }
        catch(Exception ex) {
            Log.i(TAG,"error",ex);
        } finally {
            db.endTransaction();
        }
        return null;
    }


    /**
     * setTransactionSuccessful is reached only after a matched delete, so an unknown URI or an
     * error rolls back and returns 0; observers are still notified in finally, even when nothing
     * was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int deletedItemCount = 0;
        db.beginTransaction();
        try {
            switch(sURIMatcher.match(uri)) {
                case ALL_DOWNLOADS:
                    deletedItemCount =
                            db.delete(DB_TABLE, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case ALL_DOWNLOADS_ID:
                    String id = uri.getPathSegments().get(1);
                    deletedItemCount = db.delete(
                            DB_TABLE,
                            "_id" + "=" + id
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
                                    : ""),
                            selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch(Exception ex) {
            Log.i(TAG,"error",ex);
        }finally {
            db.endTransaction();
            getContext().getContentResolver().notifyChange(uri, null);
        }


        return deletedItemCount;
    }

    /**
     * Runs without an explicit transaction, unlike insert and delete; it returns the number of
     * rows changed, or 0 for an unknown URI or an error, and notifies observers of the given URI
     * in both cases.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        try {
            switch (sURIMatcher.match(uri)) {
                case ALL_DOWNLOADS:
                    count = db.update(DB_TABLE, values, selection, selectionArgs);
                    break;

                case ALL_DOWNLOADS_ID:
                    String id = uri.getPathSegments().get(1);
                    count = db.update(
                            DB_TABLE,
                            values,
                            "_id" + "=" + id
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch(Exception ex) {
            Log.i(TAG,"error",ex);
        } finally {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
