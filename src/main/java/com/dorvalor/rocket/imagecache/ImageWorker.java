package com.dorvalor.rocket.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the UI thread: from the memory cache at once, else from the
 * disk cache or {@link #processBitmap} (subclasses fetch) in a background task, showing the
 * loading image meanwhile. A view given a new image drops its older load, so a recycled list
 * row never gets the image of the row it showed before.
 */
public abstract class ImageWorker {

	/**
	 * Null means no caching: every load runs processBitmap again.
	 */
	private ImageCache mImageCache;
	/**
	 * Null until setLoadingImage is called; the placeholder then shows no bitmap.
	 */
	private Bitmap mLoadingBitmap;
	protected final Context mContext;
	protected final Resources mResources;
	protected int mImageWidth;
	protected int mImageHeight;

	protected ImageWorker(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mResources = context.getResources();
		setImageSize(imageWidth, imageHeight);
	}

	/** The size that fetched images are decoded for. */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void loadImage(String data, ImageView imageView) {
		// Null data leaves the view as it is, including any earlier image or running load.
		if (data == null) {
			return;
		}
		BitmapDrawable value = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(data);
		// A memory hit does not cancel an older load; that task later finds the view no longer
		// holds its AsyncDrawable and leaves the image alone.
		if (value != null) {
			imageView.setImageDrawable(value);
			return;
		}
		BitmapWorkerTask oldTask = getBitmapWorkerTask(imageView);
		if (oldTask != null) {
			// The same data is already loading, so that task is kept rather than starting a
			// second.
			if (data.equals(oldTask.data)) {
				return;
			}
			// A load for other data, for example the row's earlier image, is cancelled so its
			// result can't land here.
			oldTask.cancel(true);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
		// The view holds the task through its drawable; this is how later calls and the task
		// itself find the view's latest load.
		imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
		task.execute();
	}

	/**
	 * The bitmap for the data, fetched and decoded to the image size; null when it can't be had.
	 * Runs in the background.
	 */
	protected abstract Bitmap processBitmap(String data);

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		Drawable drawable = imageView == null ? null : imageView.getDrawable();
		// Null when the view shows an ordinary image or the task is no longer reachable.
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).task.get() : null;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private final String data;
		/**
		 * Weak, so a pending load does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			// The disk cache is tried first; fetching is skipped once the task is cancelled.
			Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(data);
			if (bitmap == null && !isCancelled()) {
				bitmap = processBitmap(data);
			}
			// Nothing found: the loading image stays in the view.
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
			// Added to the cache under the same data key used for lookups.
			if (mImageCache != null) {
				mImageCache.addBitmapToCache(data, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			ImageView imageView = imageViewReference.get();
			// Only the view's latest load may set its image.
			if (value != null && !isCancelled() && imageView != null && getBitmapWorkerTask(imageView) == this) {
				imageView.setImageDrawable(value);
			}
		}
	}

	/** The loading image, standing in the view for the task that loads the real one. */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable alone does not keep a finished task.
		 */
		final WeakReference<BitmapWorkerTask> task;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			this.task = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
