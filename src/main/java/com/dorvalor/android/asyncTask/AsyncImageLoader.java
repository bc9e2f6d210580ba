package com.dorvalor.android.asyncTask;

import java.io.IOException;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads the image at a url into an ImageView in the background, keeping it in the caller's memory
 * cache under its url.
 */
public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {
	private final ImageView mImageView;
	private final LruCache<String, Bitmap> mLruCache;

	public AsyncImageLoader(ImageView imageView, LruCache<String, Bitmap> lruCache) {
		mImageView = imageView;
		mLruCache = lruCache;
	}

	public Bitmap getBitmapFromMemoryCache(String url) {
		return mLruCache.get(url);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// A failed fetch throws and yields null, and a stream that does not decode yields null
		// too. Null is never cached, so the next load of the url fetches again.
		try {
			Bitmap bitmap = SimpleImageLoade.getBitmap(params[0]);
			if (bitmap != null) {
				mLruCache.put(params[0], bitmap);
			}
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Null leaves whatever the view already shows.
		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		}
	}
}
