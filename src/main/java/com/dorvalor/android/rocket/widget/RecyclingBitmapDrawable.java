package com.dorvalor.android.rocket.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that counts the views showing it and the caches holding it, and recycles its
 * bitmap once it has been shown and neither a view nor a cache still holds it.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int mCacheRefCount = 0;
	private int mDisplayRefCount = 0;
	/**
	 * Keeps a drawable that was cached but never shown from being recycled when its cache count
	 * falls to zero.
	 */
	private boolean mHasBeenDisplayed;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Called with true when a view starts showing the drawable and false when it stops.
	 */
	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				mDisplayRefCount++;
				mHasBeenDisplayed = true;
			} else {
				mDisplayRefCount--;
			}
		}
		checkState();
	}

	/**
	 * Called with true when a memory cache takes the drawable and false when it drops it.
	 */
	public void setIsCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				mCacheRefCount++;
			} else {
				mCacheRefCount--;
			}
		}
		checkState();
	}

	/**
	 * Recycles at most once: both counts at or below zero, shown at least once, and the bitmap
	 * present and not yet recycled.
	 */
	private synchronized void checkState() {
		Bitmap bitmap = getBitmap();
		if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed && bitmap != null
				&& !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
