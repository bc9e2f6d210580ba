package com.dorvalor.rocket.imagecache;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The image cache under the name the older screens use: one cache per folder name for the whole
 * app, its disk part opened in the background when it is made.
 */
public class ImageCache extends com.dorvalor.rocket.util.ImageCache {

	/**
	 * Guarded by the synchronized findOrCreateCache; entries are never removed.
	 */
	private static final Map<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private ImageCache(ImageCacheParams cacheParams) {
		super(cacheParams);
	}

	/**
	 * Later calls with the same uniqueName return the first cache; their other params are ignored
	 * and left unchanged.
	 */
	public static synchronized ImageCache findOrCreateCache(Context context, ImageCacheParams cacheParams) {
		ImageCache cache = sCaches.get(cacheParams.uniqueName);
		if (cache == null) {
			// The disk folder is written into the caller's params only when a new cache is made.
			cacheParams.diskCacheDir = getDiskCacheDir(context, cacheParams.uniqueName);
			final ImageCache created = new ImageCache(cacheParams);
			// The disk part opens on its own thread, so the cache is returned and may be used
			// while initDiskCache is still running.
			new Thread(new Runnable() {
				@Override
				public void run() {
					created.initDiskCache();
				}
			}).start();
			sCaches.put(cacheParams.uniqueName, created);
			cache = created;
		}
		return cache;
	}

	/** Empties memory and disk. */
	public void clearCaches() {
		clearCache();
	}
}
