package com.dorvalor.rocket.imagecache;

import android.content.Context;
import android.os.Environment;

import com.dorvalor.rocket.util.SystemUtils;

import java.io.File;

/**
 * Platform checks of the image cache code.
 */
public class Utils {

	public static boolean hasGingerbread() {
		return SystemUtils.hasGingerbread();
	}

	/**
	 * True when the external storage can be taken out, so a cache kept there may disappear.
	 */
	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/** The app's cache folder on external storage, or null when there is none. */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
