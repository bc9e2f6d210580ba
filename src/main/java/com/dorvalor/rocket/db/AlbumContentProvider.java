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

public class AlbumContentProvider extends ContentProvider {

	private static final String TAG = DebugUtil.makeTag(AlbumContentProvider.class);
	public static final String AUTHORITIES = "com.dorvalor.android.cartoon.album";
	public static final String QUERY_PARAMETER_LIMIT = "limit";
	public static final String ALBUM_LIST_PATH = "albums";
	public static final String ALBUM_ITEM_PATH = "albums/#";
	private static final String ALBUM_LIST_TYPE = "vnd.android.cursor.dir/vnd.dorvalor.album";
	private static final String ALBUM_ITEM_TYPE = "vnd.android.cursor.item/vnd.dorvalor.album";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES+ "/" + "albums");

	private static final int ALL_ALBUMS = 1;
	private static final int SINGLE_ALBUM = 2;

	/**
	 * -1 is UriMatcher.NO_MATCH, so unmatched URIs fall through to the default branches and throw.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(-1);
	/**
	 * Maps each exposed column to itself; a projection column missing from this map makes
	 * SQLiteQueryBuilder reject the query, so new album columns must be added here too.
	 */
	private static HashMap<String, String> mProjectionMap = new HashMap<String, String>();

	static {
		sURIMatcher.addURI(AUTHORITIES, ALBUM_LIST_PATH, ALL_ALBUMS);
		sURIMatcher.addURI(AUTHORITIES, ALBUM_ITEM_PATH, SINGLE_ALBUM);
		mProjectionMap.put("_id", "_id");
		mProjectionMap.put("album_id","album_id");
		mProjectionMap.put("_author","_author");
		mProjectionMap.put("_authorFans","_authorFans");
		mProjectionMap.put("auth_rank","auth_rank");
		mProjectionMap.put("collect","collect");
		mProjectionMap.put("cover_url","cover_url");
		mProjectionMap.put("cp","cp");
		mProjectionMap.put("discription","discription");
		mProjectionMap.put("down_num","down_num");
		mProjectionMap.put("_episode_count","_episode_count");
		mProjectionMap.put("lastepisodeid","lastepisodeid");
		mProjectionMap.put("lastepisodeorder","lastepisodeorder");
		mProjectionMap.put("lastupdate","lastupdate");
		mProjectionMap.put("last_request_time","last_request_time");
		mProjectionMap.put("local","local");
		mProjectionMap.put("_name","_name");
		mProjectionMap.put("popular","popular");
		mProjectionMap.put("recommand_cover_url","recommand_cover_url");
		mProjectionMap.put("status","status");
		mProjectionMap.put("_title","_title");
		mProjectionMap.put("up_down_staus","up_down_staus");
		mProjectionMap.put("up_num","up_num");
		mProjectionMap.put("update_size","update_size");
		mProjectionMap.put("update_time","update_time");
		mProjectionMap.put("last_read_time","last_read_time");
		mProjectionMap.put("pricePackage","pricePackage");
		mProjectionMap.put("price","price");
		mProjectionMap.put("discount","discount");
	}
	
	private DatabaseHelper databaseHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// defines return value
		int count = 0;
		// gets a writable database instance
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		 
		// SINGLE_ALBUM takes the id from path segment 1, which "albums/#" guarantees is numeric.
		switch (sURIMatcher.match(uri)) {
		 
		// if the incoming URI was for all albums
		case ALL_ALBUMS:
			// does the delete and returns the number of rows deleted
			count = db.delete("album", // the album table
					selection, // the column to select on
					selectionArgs // the value to compare to
		);
			break;
		case SINGLE_ALBUM:
			// if the incoming URI was for a single album
			// Gets the row ID from the incoming URI
			String mWordID = uri.getPathSegments().get(1);
			// does the delete and returns the number of rows deleted
			count = db.delete("album",
		 			"_id" + "=" + mWordID
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		default:
			// if the URI pattern doesn't match any permitted patterns, throws an exception
			throw new IllegalArgumentException("Unknown URI " + uri);}
		
		// Notifies observers of the change
		getContext().getContentResolver().notifyChange(uri, null);
		
		// Returns the number of rows deleted
		return count;}

	@Override
	public String getType(Uri uri) {
		String retType;
		int match=sURIMatcher.match(uri);
		 switch (match){
		 case ALL_ALBUMS:
			 retType= ALBUM_LIST_TYPE;
			 break;
		 case SINGLE_ALBUM:
			 retType=ALBUM_ITEM_TYPE;
			 break;
		default:
			 throw new IllegalArgumentException("Unknown URI " + uri);
		 }
		return retType;
	}

	  @Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int mUriType = sURIMatcher.match(uri);
		// Inserts are accepted only on the collection URI; an item URI throws.
		if (mUriType != ALL_ALBUMS) {
			 throw new IllegalArgumentException("Unknown URI " + uri);
	    	
		}
		 ContentValues values;
		 if (initialValues != null) {
	            values = new ContentValues(initialValues);} else {
	            values = new ContentValues();}
		 
		 // album_id is required; a row without it is rejected before touching the database.
		 if (!values.containsKey("album_id")) {
	            throw new SQLException("ALBUM id must need to insert");
	        }
		 
		  // Validate the album id
	        if (values.containsKey("album_id") == false) {
	            throw new SQLException("album id must need to insert");}
	        
	        SQLiteDatabase db = databaseHelper.getWritableDatabase();
	        long rowId=db.insert("album", null,values);
	        // SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException
	        // here.
	        if(rowId > 0){
	        	 // The returned URI uses the row _id, not album_id, so it resolves through
	        	 // SINGLE_ALBUM.
	        	 Uri wordUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		            getContext().getContentResolver().notifyChange(wordUri, null);
		            return wordUri;}
		            throw new SQLException("failed to insert uri="+uri);}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(TAG,"onCreate");
		// Shares the process-wide DatabaseHelper singleton with DbService.
		databaseHelper=DatabaseHelper.getInstance(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		DebugUtil.logVerbose(TAG,"query");
		 // Constructs a new query builder and sets its table name
			String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
		    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sURIMatcher.match(uri)) {
		case ALL_ALBUMS:
			qb.setTables("album");
			qb.setProjectionMap(mProjectionMap);
			break;
		case SINGLE_ALBUM:
			qb.setTables("album");
			qb.setProjectionMap(mProjectionMap);
			// appendWhere is ANDed with the caller's selection by SQLiteQueryBuilder.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			// If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI " + uri);}
		
		String orderBy;
		// If no sort order is specified
        if (TextUtils.isEmpty(sortOrder)) {
            // Defaults to insertion order by _id when no sort is supplied.
            orderBy = "_id asc";
        } else {
            // otherwise, uses the incoming sort order
            orderBy = sortOrder;
        }
		
        // Opens the database object in "read" mode, since no writes need to be done.
        SQLiteDatabase db =databaseHelper.getReadableDatabase();
        /*
         * Does the query against the database
         */
        Cursor c;
        if (!TextUtils.isEmpty(limit)) {
             c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy,limit);
            } else {
            // Does the query against the database
            c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
            }		
        /* 
        * Sets the ContentResolver to watch this content URI for data changes
        */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		DebugUtil.logVerbose(TAG,"update");
		// Opens the database object in "write" mode.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String finalWhere;
		 // Does the update and returns the number of rows updated.
        int count;
        // Decodes the content URI and chooses which update to use
        switch (sURIMatcher.match(uri)) {
            case ALL_ALBUMS:
            	 // With a null selection every album row is updated.
            	 count = db.update("album",values,selection,selectionArgs);
            	break;
            case SINGLE_ALBUM:
            	// If the incoming URI is for a single row, you identify the row to update by appending the id to the WHERE clause in the query
                // Gets the album row id from the incoming URI
            	String noteId = uri.getPathSegments().get(1);
                finalWhere = "_id" + "=" + noteId;
                // If there were any selection criteria
                if (!TextUtils.isEmpty(selection)) {
                    // Adds the  criteria to the WHERE clause
                    finalWhere = finalWhere +  " AND ("+selection+")";                    
                }
                // Does the update and save the number of affected rows
                count = db.update("album", values, finalWhere,selectionArgs);
            	break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies observers of the change
        getContext().getContentResolver().notifyChange(uri, null);

        DebugUtil.logVerbose(TAG,"count=="+count);
       
        // Returns the number of rows updated.
        return count;
	}

}
