/*
 * Stores user settings and cached values in one private SharedPreferences file named prefs,
 * through static getters and setters that use fixed keys and defaults. init must run before any
 * other method, because each one uses the static sPrefs, which is null until then; later init
 * calls keep the first instance. Every setter writes with commit, which blocks the calling thread
 * until the value is stored.
 */
package com.dorvalor.rocket.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvalor.rocket.download.DorvalorStorageManager;

public class PrefsUtil {

    private static SharedPreferences sPrefs;
    public static final String DOWNLOAD_STORAGE_ROOT_DIR="download_dir";
    public static final String LAST_UPDATE_CHECK_TIME = "last_update_check_time";
    public static final String USER_CNETER_TIP = "user_center_tip";
    public static final String SHOW_BOOK_STORE_TIP = "book_store_tip";
    public static final String FIRST_BUY = "first_buy";
    public static final String CONTINUE_BUY_TIP = "buy_tip";
    public static final String COMMENT_UPDATE_TIME = "comment_update_time";
    /**
     * A prefix rather than a full key: the album id is appended, so album 57 uses
     * comment_count_57.
     */
    public static final String COMMENT_COUNT = "comment_count_";
    
    public static final String DOWNLOAD_MOBILE_NETWORK = "download_mobile";
    
    public static final String REDPACKAGEAD = "redpackage_ad";
    
    public static final String SPLASHIMAGE = "splash_image";
    
    public static final String READ_ORIENTATION = "read_orientation";
    /**
     * Values stored under READ_ORIENTATION; portrait is returned when nothing has been saved.
     */
    public static final int READ_LANDSCAPE = 0;
    public static final int READ_PORTRAIT = 1;
    
    public static void init(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }
    }
    
    public static String getRedpackageAd(){
        return sPrefs.getString(REDPACKAGEAD, "http://cache.cdn.example/file/hongbao/banner.png");
    }
    public static void setRedpackageAd(String splash_image){
         sPrefs.edit().putString(REDPACKAGEAD, splash_image).commit();
    }
    
    public static String getSplashImage(){
        return sPrefs.getString(SPLASHIMAGE, "http://cache.cdn.example/file//mhm/screen/1426579301389.jpg");
    }
    public static void setSplashImage(String splash_image){
         sPrefs.edit().putString(SPLASHIMAGE, splash_image).commit();
    }

    public static long getLastCheckTime() {
        // Returns 0 when no check has been recorded yet.
        return sPrefs.getLong(LAST_UPDATE_CHECK_TIME, 0);
    }

    /**
     * Takes no argument: it stores the current wall-clock time in milliseconds.
     */
    public static void setLastCheckTime() {
        sPrefs.edit().putLong(LAST_UPDATE_CHECK_TIME, System.currentTimeMillis()).commit();
    }
    
    
    public static boolean showTip(){
        return sPrefs.getBoolean(USER_CNETER_TIP, true);
    }
    
    /**
     * Only writes false, and this class offers no way to set the tip back to true.
     */
    public static void setShowTip(){
        sPrefs.edit().putBoolean(USER_CNETER_TIP, false).commit();
    }
    
    public static void setIsFirstBuy(boolean isFirst) {
        sPrefs.edit().putBoolean(FIRST_BUY, isFirst).commit();
    }
    
    public static boolean isFirstBuy(){
        // Unset flags here and in the other boolean getters default to true.
        return sPrefs.getBoolean(FIRST_BUY, true);
    }
    
    public static void setHasBuyTip(boolean isTip){
        sPrefs.edit().putBoolean(CONTINUE_BUY_TIP, isTip).commit();
    }
    
    public static boolean isHasBuyTip(){
        return sPrefs.getBoolean(CONTINUE_BUY_TIP, true);
    }
    
    public static void setCommentCount(int count, long albumId) {
        // Each album has its own key; getCommentCount returns 0 for an album that has never been
        // stored.
        sPrefs.edit().putInt(COMMENT_COUNT + albumId, count).commit();
    }
    
    public static int getCommentCount(long albumId) {
        return sPrefs.getInt(COMMENT_COUNT + albumId, 0);
    }
    
    public static void setCommentUpdateTime(String timeString){
        sPrefs.edit().putString(COMMENT_UPDATE_TIME, timeString).commit();
    }
    
    public static String getCommentUpdateTime(){
        // Returns an empty string when no time has been stored.
        return sPrefs.getString(COMMENT_UPDATE_TIME, "");
    }
    
    public static void setDownloadWhenMobile(boolean isDownload){
    	sPrefs.edit().putBoolean(DOWNLOAD_MOBILE_NETWORK, isDownload).commit();
    }
    
    public static boolean isDownloadWhenMobile(){
    	return sPrefs.getBoolean(DOWNLOAD_MOBILE_NETWORK, true);
    }
    
    public static void setBookstoreTip(boolean isShow){
        sPrefs.edit().putBoolean(SHOW_BOOK_STORE_TIP, isShow).commit();
    }
    
    public static boolean isShowBookTip(){
        return sPrefs.getBoolean(SHOW_BOOK_STORE_TIP, true);
    }

    public static void setDownloadRootDir(String path) {
        sPrefs.edit().putString(DOWNLOAD_STORAGE_ROOT_DIR,path).commit();
    }
    
	public static String getDownloadRootDir() {
		// Falls back to DorvalorStorageManager.APP_DEFAULT_DIR_ONSDCARD until setDownloadRootDir
		// stores a path.
		return sPrefs.getString(DOWNLOAD_STORAGE_ROOT_DIR,
				DorvalorStorageManager.APP_DEFAULT_DIR_ONSDCARD);
	}

     public static int getReadOrentation() {
		return sPrefs.getInt(READ_ORIENTATION,READ_PORTRAIT);
	}

	/**
	 * Stores the int as given, without checking that it is READ_LANDSCAPE or READ_PORTRAIT.
	 */
	public static void setReadOrientation(int orientation) {
		sPrefs.edit().putInt(READ_ORIENTATION,orientation).commit();
	}
}
