/*
 * Page that shows a decoded bitmap and keeps it only while it is needed. On each call,
 * updateVisibility starts a decode for a visible or retained page that has no live bitmap, or asks
 * for a redraw if it has one; any other page drops its drawable and stops decoding. decodePage
 * hands the load to the view's decode service. Its callback posts back through the view to record
 * the aspect ratio and success flag, then swaps the drawable in through setBitmap. setBitmap marks
 * the new and old drawables as displayed or not through notifyDrawable.
 */
package com.dorvalor.rocket.reader.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.dorvalor.android.rocket.widget.RecyclingBitmapDrawable;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.DecodeService;
import com.dorvalor.rocket.util.DebugUtil;

public abstract class BitmapPage extends Page {

	private static final String TAG = DebugUtil.makeTag(BitmapPage.class);

	protected BitmapDrawable mBitmapDrawable;
	protected Resources mResources;

	/**
	 * Starts true, so a page counts as decoded until a decode returns no bitmap; subclasses read
	 * it to choose what to draw.
	 */
	protected boolean isSuccessDecode = true;

	BitmapPage(AbstractDocumentView documentView, int index, EpisodeEntity episode) {
		super(documentView, index, episode);
		// Resources are read only when a view is given; otherwise mResources stays null.
		if (null != documentView)
			mResources = documentView.getResources();
	}

	@Override
	public void updateVisibility() {
		// A page is kept if it is visible or if the view says it should not be recycled yet.
		if (isVisible() || !documentView.isPageShouldRecycle(this)) {
			// A recycled bitmap counts as missing, so it is decoded again instead of drawn.
			if ((getBitmap() == null || getBitmap().isRecycled())) {
				decodePage();
			} else {
				documentView.postInvalidate();
			}
		} else {
			// Marks the drawable as not displayed, detaches its callback and unschedules it from
			// the view before dropping the reference.
			if (mBitmapDrawable != null) {
				notifyDrawable(mBitmapDrawable, false);
				mBitmapDrawable.setCallback(null);
				documentView.unscheduleDrawable(mBitmapDrawable);
				mBitmapDrawable = null;
			}

			stopDecodingThisNode();
		}
	}

	protected void decodePage() {
		// Prevents a second decode while one is running; the flag is cleared in the completion
		// callback below.
		if (isDecodingNow()) {
			return;
		}
		setDecodingNow(true);

		// Passes this page, its index, the callback, the episode's local file and online URL for
		// that index, and null as the last argument.
		this.documentView.decodeService.loadImage(BitmapPage.this, index, new DecodeService.DecodeCallback() {

			@Override
			public void decodeComplete(final BitmapDrawable drawable) {
				// Results are applied through the view's post, so the flag, the ratio and the
				// drawable change on the view's queue rather than on the caller's thread.
				documentView.post(new Runnable() {
					public void run() {
						setDecodingNow(false);
						Bitmap bitmap = (drawable == null) ? null : drawable.getBitmap();
						if (null != bitmap) {
							// The aspect ratio comes from the decoded bitmap's width and height,
							// and only a non-null bitmap counts as a successful decode.
							setAspectRatio(bitmap.getWidth(), bitmap.getHeight());
							isSuccessDecode = true;
						} else {
							isSuccessDecode = false;
						}
						// A failed decode still reaches setBitmap, so a null result releases any
						// previous drawable.
						setBitmap(drawable);
					}
				});
			}

			@Override
			public void onDecoding(long pageIndex, long level) {
			}

		}, mEpisode.getLocalFile(index), mEpisode.getOnlineUrl(index), null);

	}

	@Override
	public abstract void draw(Canvas canvas);

	public Bitmap getBitmap() {
		// Returns null when no drawable is held; callers check isRecycled separately.
		return mBitmapDrawable == null ? null : mBitmapDrawable.getBitmap();
	}

	private void setBitmap(BitmapDrawable drawable) {
		// Accepts null, or a drawable with a known width or height; a drawable whose intrinsic
		// width and height are both -1 is ignored and the current one is kept.
		if (drawable == null || drawable.getIntrinsicWidth() != -1 || drawable.getIntrinsicHeight() != -1) {
			if (null != drawable) {
				notifyDrawable(drawable, true);
			}
			if (mBitmapDrawable != null) {
				// The old drawable is no longer shown, also when the page is cleared, so its
				// bitmap can be released.
				notifyDrawable(mBitmapDrawable, false);
				mBitmapDrawable.setCallback(null);
				documentView.unscheduleDrawable(mBitmapDrawable);
			}
			mBitmapDrawable = drawable;
		}
	}

	protected static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
		// Only RecyclingBitmapDrawable instances are flagged. Layer drawables are walked
		// recursively so nested ones are reached, and other types are left unchanged.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;

			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}

	@Override
	protected void recycle() {
		DebugUtil.logVerbose(TAG, "recycle page " + index);
		// Stops any pending decode first, then releases the drawable through setBitmap(null).
		stopDecodingThisNode();
		setBitmap(null);
	}
}
