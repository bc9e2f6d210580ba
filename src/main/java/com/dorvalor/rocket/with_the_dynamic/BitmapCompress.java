/*
 * Decodes one local image in the background, downsampled by a power of two against the screen
 * width, and sets the result on the given ImageView. The bitmaps map is shared with other tasks,
 * so every access is synchronized on it. The tasks map drops this path when the task posts its
 * result.
 */
package com.dorvalor.rocket.with_the_dynamic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 在后台把一张本地图片按屏幕宽度缩小解码后显示到 ImageView；解码结果按路径存在共用的 bitmaps 中，
 * 进行中的任务按路径登记在 tasks 中，完成后移除。
 */
public class BitmapCompress extends AsyncTask<String, Void, Bitmap> {
	private final ImageView imageView;
	private final WeakHashMap<String, Bitmap> bitmaps;
	private final HashMap<String, BitmapCompress> tasks;
	private final int maxSize;
	private String path;

	public BitmapCompress(Context context, ImageView imageView, WeakHashMap<String, Bitmap> bitmaps,
			HashMap<String, BitmapCompress> tasks) {
		this.imageView = imageView;
		this.bitmaps = bitmaps;
		this.tasks = tasks;
		this.maxSize = context.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept in a field because onPostExecute needs it to remove this task's entry from tasks.
		path = params[0];
		synchronized (bitmaps) {
			Bitmap cached = bitmaps.get(path);
			if (cached != null) {
				return cached;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Sample doubles while one more halving would still leave the longer side at least the
		// screen width. For example, a 4000px image on a 1080px screen: 4000/2=2000 passes, so
		// sample becomes 2; 4000/4=1000 fails, so the image is decoded at about 2000px.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			synchronized (bitmaps) {
				bitmaps.put(path, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Removed before the null check, so a failed decode still lets a later getView start a new
		// task for this path.
		tasks.remove(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
