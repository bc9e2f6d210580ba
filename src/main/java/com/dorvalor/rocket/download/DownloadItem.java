/*
 * Describes one queued episode download, loaded from a row of the download table, and checks
 * whether its zip file can be written. The cursor constructor fills the fields, and `initFos` then
 * fixes `filePath` under the storage manager's download root and makes sure the file can be opened
 * for appending. Episode paths are also built under the works root. `checkCanUseNetwork` reports
 * the connection type. Identity, ordering and hashing all depend only on the row `id`.
 */
package com.dorvalor.rocket.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.dorvalor.rocket.db.RocketDownloadProvider;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;

/**
 * download item info to database
 */
public class DownloadItem{
	
	private static final String TAG = DebugUtil.makeTag(DownloadItem.class);
	
	/**
	 * current download thread is running
	 */
	public static final int DOWNLOAD_STATUS_RUNNING = 1;
	/**
	 * These codes go in the `download_status` column, and their values are not in declaration
	 * order: `PADDING` is 2, between `RUNNING` (1) and `PUASED` (3).
	 */
	public static final int DOWNLOAD_STATUS_PUASED = 3;
	public static final int DOWNLOAD_STATUS_FAILED = 4;
	public static final int DOWNLOAD_STATUS_PADDING = 2;
	/**
	 * the the init of download
	 */
	public static final int DOWNLOAD_STATUS_INIT = 0;
	
	public static final int DOWNLOAD_STATUS_SUCCESSFUL = 5;
	
	/**
	 * control cmd<br>
	 * 	<li>pause
	 * 	<li>cancel
	 * 	<li>resume
	 */
	public static final int CONTROL_PAUSE = 200;

    public static final int CONTROL_CANCEL = 201;

    public static final int CONTROL_RESUME = 202;
	
	/**
	 * network status
	 */
	public static final int NETWORK_OTHER = 98;
	
	public static final int NETWORK_UNKNOWN = 99;
	
	public static final int NETWORK_WIFI = 100;
	
	public static final int NETWORK_MOBILE = 101;
	
	public static final int NETWORK_NOCONNECT = 102;
	
	public static final int NETWORK_ERROR = 103;

	
	/**
	 * This is the row `_id`. It stays 0 for items built with the empty constructor, so
	 * `getContentUri` only points at a real row after loading from a cursor.
	 */
	public long id;
	public String uri;
    public int episodeId;
    public int albumId;
    public int status;
    public int episodeOrder;
    public long lastMod;
    public long totalBytes;//Total bytes of size
    public long currentBytes;//Total bytes downloaded
    public long lastBytes;//Total bytes downloaded before last update
	
	/**
	 * path to store the zip file
	 */
	public String filePath;
	
	/**
	 * the error code when failed downloading
	 */
	public int errorCode;
	
	/**
	 * Holds an open stream only briefly inside `initFos`, which always closes it and sets it back
	 * to null.
	 */
	public FileOutputStream fos;
	
	/**
	 * operation from client<br>
	 * 	<li>pause : CONTROL_PAUSE
	 *  <li>cancel: CONTROL_CANCEL
	 *  <li>resume: CONTROL_RESUME
	 */
	public volatile int control = CONTROL_RESUME;
	
	public DownloadItem(){}
	
	/**
	 * Reads columns by name, so the cursor must come from a query that selects all ten columns.
	 * `filePath` and `errorCode` are not loaded and keep their defaults.
	 */
	public DownloadItem(Cursor cursor){
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        uri = cursor.getString(cursor.getColumnIndex("zipurl"));
        episodeId = cursor.getInt(cursor.getColumnIndex("eid"));
        albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
        status = cursor.getInt(cursor.getColumnIndex("download_status"));
        lastMod = cursor.getLong(cursor.getColumnIndex("_lastmod"));
        totalBytes = cursor.getLong( cursor.getColumnIndex("download_size"));
        currentBytes = cursor.getLong(cursor.getColumnIndex("_currentBytes"));
        lastBytes = cursor.getLong(cursor.getColumnIndex("_lastbytes"));
        episodeOrder = cursor.getInt(cursor.getColumnIndex("_order"));
    }
    
    /**
     * Needs the storage manager's `initStorage` to have run first, or `downloadRootDir` is null
     * and the default path becomes "null" plus the episode id.
     */
    public void initFos(Context context) throws StorageException, Exception {
        
        try{
            boolean sdcardExist = Environment.getExternalStorageState()
            .equals(android.os.Environment.MEDIA_MOUNTED);
            if(sdcardExist){
                if(filePath == null || filePath.length() < 1){
                    // Fills in a default path only when none is set, for example
                    // "/sdcard/YQD/download/42" for episode 42 when the current root is
                    // "/sdcard/YQD".
                    filePath = externalZipPath();
                    DebugUtil.logVerbose(TAG, "external zip path=="+filePath);
                }

                File destFile = new File(filePath);
                if(currentBytes > 0 && !destFile.exists()){
                    // a missing file is not handled here
                }
                
                File parentFile = destFile.getParentFile();
                // Creates any missing folders, because the stream cannot open a file whose parent
                // does not exist.
                parentFile.mkdirs();
                
                // Append mode leaves bytes from an earlier partial download in place, so a resume
                // can continue from `currentBytes`.
                fos = new FileOutputStream(filePath, true);
            }else{
                throw new StorageException(StorageException.EXTERNAL_STORAGE_UNMOUNTED, "sdcard is not mounted");
            }
        }finally{
            if(fos != null){
                // the stream only checks that the file can be opened, so it is always closed here
                fos.close();
                fos = null;
            }
        }     
    }
    
    /**
     * Returns only `NETWORK_NOCONNECT`, `NETWORK_WIFI` or `NETWORK_MOBILE`. Any available network
     * that is not Wi-Fi counts as mobile.
     */
    public int checkCanUseNetwork(Context context){
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int net_state = NETWORK_NOCONNECT;
        if(conn != null){
            NetworkInfo netInfo = conn.getActiveNetworkInfo(); 
            if(netInfo != null  && netInfo.isAvailable()){       
                if(netInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    net_state = NETWORK_WIFI;
                }else{
                    net_state = NETWORK_MOBILE;
                }    
            }          
        }
        return net_state;
    }
    
    public String externalPath(){
        // Gives the episode's unpacked contents folder on external storage, for example the root
        // plus "/contents/42".
        return DorvalorStorageManager.getStorageManager().worksRootDir + episodeId;
    }
    
    /**
     * The episode's folder under the app's internal files, laid out as on external storage.
     */
    public String internalPath(){
        // Starts with a separator and has no root, so callers must prefix it with an internal base
        // directory.
        return DorvalorStorageManager.WORKS_ROOT_DIR_SUFFIX + episodeId;
    }

    /**
     * This item's row in the download table.
     */
    public Uri getContentUri(){
        return ContentUris.withAppendedId(RocketDownloadProvider.CONTENT_URI, id);
    }

    public String externalZipPath(){
        
        return DorvalorStorageManager.getStorageManager().downloadRootDir + episodeId;
    }
    
    public static final class DownloadItemComparator implements Comparator<DownloadItem>{

        @Override
        public int compare(DownloadItem object1, DownloadItem object2) {
            // Sorts items by ascending row id. For ids 3 and 7 it returns -4, so item 3 comes
            // first.
            return (int) (object1.id - object2.id);
        }
        
    }
    
    @Override
    public boolean equals(Object o) {
        // Two items with the same row id are equal even if their status or byte counts differ,
        // which lets a freshly loaded copy replace an older one in a set.
        return (o instanceof DownloadItem) && ((DownloadItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Truncates the long id to an int. This stays consistent with `equals`, because equal ids
        // always give equal hashes.
        return (int) id;
    }
    
}
