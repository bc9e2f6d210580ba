/*
 * Disk cache for cover bitmaps kept in a "cover_cache" directory. Each file is named by the MD5
 * string of its key, so the writer and the reader find the same file for the same key. The
 * directory is placed under the external cache when storage is mounted or not removable; otherwise
 * it goes under the app's internal cache. A read of a missing file returns null.
 */
package com.dorvalor.rocket.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dorvalor.rocket.imagecache.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleFileCache {
	public static Bitmap getBitmapFromFileCache(String key, Context context,
			int width, int height) {
		Bitmap bitmap = null;
		File cache = getCacheDir(context);

		if (cache != null && cache.exists()) {
			String keyString = MD5Util.getMD5String(key);
			File file = new File(cache, keyString);
			if (file.exists()) {
				// Decodes a downsampled bitmap sized for the requested width and height.
				bitmap = BitmapUtil.decodeSampledBitmapFromFile(file.getAbsolutePath(),
						width, height);
			}
		}
		return bitmap;
	}


	public static File getCacheDir(Context context) {
		String cachePath = null;
		// External cache is used when media is mounted or the storage cannot be removed; a null
		// external cache dir also falls back to the internal one.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())
				|| !Utils.isExternalStorageRemovable()) {
			File externalCache = Utils.getExternalCacheDir(context);
			if (externalCache != null) {
				cachePath = externalCache.getPath();
			}
		}
		if (null == cachePath) {
			cachePath = context.getCacheDir().getPath();
		}
		// Only the path is built here; writeInputStreamToFile creates the directory with mkdirs
		// before writing.
		return new File(cachePath + File.separator + "cover_cache");
	}


	public static void writeInputStreamToFile(String key, final InputStream in,Context context) {
		File cache = getCacheDir(context);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		File file = new File(cache.getAbsoluteFile(), MD5Util.getMD5String(key));
		OutputStream out = null;
		int length = -1;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()),
					8 * 1024);
			// Copies single bytes until read returns -1; the 8 KB buffered stream batches the
			// writes, and the input stream is left open for the caller.
			while ((length = in.read()) != -1) {
				out.write(length);
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// Flush and close run in finally, so whatever was copied before an error is still
			// written out.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
