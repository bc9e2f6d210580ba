package com.dorvalor.rocket.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvalor.rocket.activity.ReadActivity;

/**
 * Decodes a page of the older reader (ReadActivity) sampled down by the largest power of two that
 * keeps both sides at least the wanted size, and tells the reader the sample size used.
 */
public class BitmapUtil {

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight,
			ReadActivity.BitmapOptionSizeWrapper size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		// For a 4000x3000 page wanted at 1000x700: 2 gives 2000x1500, 4 gives 1000x750, 8 would
		// give only 500 wide, so 4 is kept.
		int sampleSize = 1;
		// Both wanted sides must be positive; the loop stops only when a halved side would fall
		// below its wanted size.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		// The reader gets the sample size so it knows how far the page was scaled down.
		size.sampleSize = options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
