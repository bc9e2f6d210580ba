package com.dorvalor.rocket.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * Platform helpers: version checks, the disk cache folder, intents, the soft keyboard and
 * notifications.
 */
public class SystemUtils {

	public static boolean hasGingerbread() {
		// API level 9.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		// API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The path of the named folder in the app's cache, on external storage when it is mounted,
	 * else internal.
	 */
	public static String getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		// The external cache folder can be null even when storage reports mounted, so fall back to
		// internal.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir.getPath() + File.separator + uniqueName;
	}

	/**
	 * True when some installed activity handles the action.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		// Only activities that accept CATEGORY_DEFAULT count, the ones startActivity could launch.
		return !context.getPackageManager()
				.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
				.isEmpty();
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Nothing to hide without a focused view.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void cancelNotification(Context context, int notifyId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(notifyId);
	}
}
