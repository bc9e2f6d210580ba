package com.dorvalor.rocket.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.dorvalor.android.rocket.widget.RecyclingBitmapDrawable;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-level cache of decoded images: drawables in memory (up to a byte size) and compressed
 * bitmaps in a disk cache folder. Keys are image URLs; the disk cache stores them hashed.
 * The disk cache opens in the background (initDiskCache); reads of it wait until it has.
 */
public class ImageCache {

	private static final String TAG = DebugUtil.makeTag(ImageCache.class);

	/**
	 * 5 MiB = 5,242,880 bytes, as measured by sizeOf.
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 5 * 1024 * 1024;
	/**
	 * 10 MiB of compressed files.
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024;
	/**
	 * Each disk entry holds exactly one value (opened with value count 1), at index 0.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	/**
	 * JPEG quality on the 0 to 100 scale.
	 */
	private static final int COMPRESS_QUALITY = 70;

	private DiskLruCache mDiskLruCache;
	private LruCache<String, BitmapDrawable> mMemoryCache;
	private final ImageCacheParams mCacheParams;
	private final Object mDiskCacheLock = new Object();
	/**
	 * True until initDiskCache has run; getBitmapFromDiskCache waits on mDiskCacheLock while it
	 * is. Guarded by mDiskCacheLock.
	 */
	private boolean mDiskCacheStarting = true;

	protected ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
					BitmapDrawable newValue) {
				// A recycling drawable may free its bitmap once no cache and no view holds it.
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// Bytes of the decoded pixels: a 100 x 100 ARGB_8888 bitmap has 400-byte rows, so
				// 40,000. At least 1, so every entry counts toward the limit.
				return bitmap == null ? 1 : Math.max(bitmap.getRowBytes() * bitmap.getHeight(), 1);
			}
		};
	}

	/**
	 * The cache kept in a retained, view-less fragment of the given manager, so it outlives a
	 * configuration change of its activity; made from the parameters the first time.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		// Looked up by TAG, so each fragment manager has one cache.
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// Allows state loss, so this works after the activity has saved its state instead of
			// throwing.
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.mImageCache == null) {
			retainFragment.mImageCache = new ImageCache(cacheParams);
		}
		return retainFragment.mImageCache;
	}

	/**
	 * Opens the disk cache when its folder has room for it; readers waiting for it go on either
	 * way. Runs off the UI thread.
	 */
	public void initDiskCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				File diskCacheDir = mCacheParams.diskCacheDir;
				if (!diskCacheDir.exists()) {
					diskCacheDir.mkdirs();
				}
				// Needs strictly more usable space than the cache's maximum; otherwise
				// mDiskLruCache stays null and disk reads return null.
				if (getUsableSpace(diskCacheDir) > mCacheParams.diskCacheSize) {
					try {
						// App version 1 and one value per entry; opening with another version
						// makes DiskLruCache discard the existing entries.
						mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
					} catch (IOException e) {
						mDiskLruCache = null;
						DebugUtil.logError(TAG, "initDiskCache - " + e, e);
					}
				}
			}
			// Cleared even when opening failed, so waiting readers wake and find a null cache
			// instead of waiting forever.
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}

	/**
	 * Keeps the drawable in memory and, when not already there, its bitmap on disk.
	 */
	public void addBitmapToCache(String data, BitmapDrawable value) {
		if (data == null || value == null) {
			return;
		}
		// Marked cached before the put; entryRemoved clears the mark when it leaves memory.
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setIsCached(true);
		}
		mMemoryCache.put(data, value);

		synchronized (mDiskCacheLock) {
			// No disk write while the disk cache is absent or still opening, or for a drawable
			// without a bitmap.
			if (mDiskLruCache == null || value.getBitmap() == null) {
				return;
			}
			final String key = hashKeyForDisk(data);
			OutputStream out = null;
			try {
				DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
				// An existing entry is kept; only a missing key is written.
				if (snapshot == null) {
					final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
					if (editor != null) {
						out = editor.newOutputStream(DISK_CACHE_INDEX);
						value.getBitmap().compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
						editor.commit();
						out.close();
					}
				} else {
					// The snapshot's stream is closed so the entry's file is not left open.
					snapshot.getInputStream(DISK_CACHE_INDEX).close();
				}
			} catch (Exception e) {
				DebugUtil.logError(TAG, "addBitmapToCache - " + e, e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String data) {
		// Never waits on the disk cache; null when the key is not in memory.
		return mMemoryCache.get(data);
	}

	/**
	 * The bitmap stored on disk under the key, or null; waits while the disk cache is opening.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		// Hashed before taking the lock.
		final String key = hashKeyForDisk(data);
		synchronized (mDiskCacheLock) {
			// A loop, since wait can wake early; an interrupt is swallowed and the wait goes on.
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			// Absent when there was no room or opening failed.
			if (mDiskLruCache == null) {
				return null;
			}
			InputStream inputStream = null;
			try {
				final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
				if (snapshot != null) {
					inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
					// Null when the stored bytes do not decode.
					return BitmapFactory.decodeStream(inputStream);
				}
			} catch (IOException e) {
				DebugUtil.logError(TAG, "getBitmapFromDiskCache - " + e, e);
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				}
			}
			return null;
		}
	}

	/**
	 * Empties the memory cache and deletes the disk cache, which then opens again empty.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		synchronized (mDiskCacheLock) {
			// Set before deleting, so readers block until initDiskCache below reopens the cache.
			mDiskCacheStarting = true;
			if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
				try {
					mDiskLruCache.delete();
				} catch (IOException e) {
					DebugUtil.logError(TAG, "clearCache - " + e, e);
				}
				mDiskLruCache = null;
			}
		}
		// Reopens an empty cache and wakes waiting readers; this does disk work on the caller's
		// thread.
		initDiskCache();
	}

	/**
	 * Writes pending journal state to disk; does nothing without a disk cache.
	 */
	public void flush() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				try {
					mDiskLruCache.flush();
				} catch (IOException e) {
					DebugUtil.logError(TAG, "flush - " + e, e);
				}
			}
		}
	}

	/**
	 * After a successful close the field is null, so initDiskCache opens a new cache.
	 */
	public void close() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				try {
					if (!mDiskLruCache.isClosed()) {
						mDiskLruCache.close();
						mDiskLruCache = null;
					}
				} catch (IOException e) {
					DebugUtil.logError(TAG, "close - " + e, e);
				}
			}
		}
	}

	/**
	 * Sizes and folder of a cache.
	 */
	public static class ImageCacheParams {
		/** Bytes of decoded bitmaps kept in memory. */
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		/** Bytes of compressed bitmaps kept on disk. */
		public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		/** Name of the disk cache folder in the app's cache folder. */
		public final String uniqueName;
		/**
		 * Needed before initDiskCache, which uses it without a null check; only the two-argument
		 * constructor sets it.
		 */
		public File diskCacheDir;

		/** A cache whose folder is found from a context when the cache is made. */
		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}

		public ImageCacheParams(Context context, String uniqueName) {
			this(uniqueName);
			diskCacheDir = getDiskCacheDir(context, uniqueName);
		}
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(SystemUtils.getDiskCacheDir(context, uniqueName));
	}

	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * MD5 of the key in hex, a file name the disk cache accepts for any URL.
	 */
	public static String hashKeyForDisk(String key) {
		// Always 32 lower-case hex characters, whatever the URL's length or characters.
		return MD5Util.getMD5String(key);
	}

	/**
	 * View-less fragment that keeps the cache while its activity is made again.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache mImageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment, and so mImageCache, across configuration changes of its
			// activity.
			setRetainInstance(true);
		}
	}
}
