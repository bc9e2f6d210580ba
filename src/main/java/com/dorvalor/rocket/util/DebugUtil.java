/*
 * Thin wrappers over Android's Log for verbose, warning and error messages, all gated by one flag
 * taken from BuildConfig; makeTag gives a class's simple name for use as a tag.
 */
package com.dorvalor.rocket.util;

import android.util.Log;

import com.dorvalor.rocket.BuildConfig;

public final class DebugUtil {

	/**
	 * Fixed when the class loads; when it is false every method here, logError included, writes
	 * nothing.
	 */
	private static final boolean LOGV = BuildConfig.DEBUG;

	public static String makeTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	public static void verbose(String tag, String message) {
		logVerbose(tag, message);
	}

	public static void logVerbose(String tag, String message) {
		if (LOGV) {
			Log.v(tag, message);
		}
	}

	public static void logVerbose(String tag, String message, Throwable e) {
		if (LOGV) {
			Log.v(tag, message, e);
		}
	}

	public static void logWarn(String tag, String message) {
		if (LOGV) {
			Log.w(tag, message);
		}
	}

	public static void logWarn(String tag, String message, Throwable e) {
		if (LOGV) {
			Log.w(tag, message, e);
		}
	}

	public static void logError(String tag, String message, Throwable e) {
		if (LOGV) {
			Log.e(tag, message, e);
		}
	}
}
