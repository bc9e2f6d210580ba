/*
 * Wrappers over android.util.Log, each gated by LOGV; with it false, every call does nothing.
 */
package com.dorvalor.payclient.log;

import android.util.Log;

public final class DebugUtil {
	
	/**
	 * Set true, so verbose and error messages all reach logcat.
	 */
	private static final boolean LOGV = true;
	
	public static void logVerbose(String tag, String message){
		if(LOGV){
		  Log.v(tag, message);
		}
	}
	
	public static void logError(String tag, String message, Throwable e){
		if(LOGV){
		  Log.e(tag, message, e);
		}
		
	}
	
	public static void logError(String tag, String message){
		if(LOGV){
		  Log.e(tag, message);
		}
	}
	
}
