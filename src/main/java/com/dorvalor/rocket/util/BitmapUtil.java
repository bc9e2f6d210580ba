package com.dorvalor.rocket.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers: decoding files and downloads sampled down to a wanted size, saving, and
 * cutting and joining bitmaps.
 */
public class BitmapUtil {

	private static final String TAG = DebugUtil.makeTag(BitmapUtil.class);

	/**
	 * The largest power of two that keeps both sides of the image at least the wanted size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative size means no sampling: the image is decoded whole.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// A 4000 by 3000 image wanted at 1000 by 700: 2 gives 2000 by 1500, 4 gives 1000 by 750, 8
		// would give 500 wide, so 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and returns no bitmap; the second decodes with the
		// sample.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Decodes the image of the open file sampled down to the wanted size. The reader hands in its
	 * image cache, which keeps the result; the decode itself reuses no bitmap from it.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
			int reqWidth, int reqHeight, ImageCache cache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only, as in decodeSampledBitmapFromFile.
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	private static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Downloads the image and decodes it sampled to the wanted size; null on any failure.
	 */
	public static Bitmap getBitmapFromURL(String url, int reqWidth, int reqHeight) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each to connect and to read, so a stalled download ends in an exception
			// and null instead of hanging.
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			// Any answer but 200 gives null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			// The whole body is held in memory because the bytes are read twice, once for the size
			// and once to decode.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return decodeSampledBitmapFromBytes(out.toByteArray(), reqWidth, reqHeight);
		} catch (IOException e) {
			DebugUtil.logWarn(TAG, "getBitmapFromURL " + url, e);
			return null;
		} finally {
			// Runs on every path, the early null and the error included.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Writes the bitmap to the file as a JPEG.
	 */
	public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Quality 90 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Closed even when compress throws.
			out.close();
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap, not a copy; recycling it affects the drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1; at least 1 keeps createBitmap from
		// getting 0 or less.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The top left corner of the bitmap, at most width by height.
	 */
	public static Bitmap cutImg(Bitmap bitmap, int width, int height) {
		// A request larger than the bitmap yields the whole bitmap on that side.
		return Bitmap.createBitmap(bitmap, 0, 0, Math.min(width, bitmap.getWidth()),
				Math.min(height, bitmap.getHeight()));
	}

	/**
	 * The bottom right corner of the bitmap, at most width by height.
	 */
	public static Bitmap cutImg_1(Bitmap bitmap, int width, int height) {
		int w = Math.min(width, bitmap.getWidth());
		int h = Math.min(height, bitmap.getHeight());
		// From 300 by 200, a 100 by 50 cut starts at (200, 150).
		return Bitmap.createBitmap(bitmap, bitmap.getWidth() - w, bitmap.getHeight() - h, w, h);
	}

	/**
	 * The two bitmaps side by side, the first on the left.
	 */
	public static Bitmap add2Bitmap(Bitmap first, Bitmap second) {
		// Widths add up and the height is the taller one; the shorter image leaves transparent
		// space below it.
		Bitmap result = Bitmap.createBitmap(first.getWidth() + second.getWidth(),
				Math.max(first.getHeight(), second.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(first, 0, 0, null);
		canvas.drawBitmap(second, first.getWidth(), 0, null);
		return result;
	}
}
