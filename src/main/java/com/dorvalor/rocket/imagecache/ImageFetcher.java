package com.dorvalor.rocket.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvalor.rocket.util.BitmapUtil;

/**
 * Image worker for image URLs: downloads each image and decodes it sampled to the image size.
 */
public class ImageFetcher extends ImageWorker {

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}

	@Override
	protected Bitmap processBitmap(String data) {
		// This BitmapUtil is the one in util, not the same-named class in this package. The image
		// size is read at call time, so setImageSize affects later loads.
		return BitmapUtil.getBitmapFromURL(data, mImageWidth, mImageHeight);
	}
}
