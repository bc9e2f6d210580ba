/*
 * Backs a grid of media images. Each cell is filled from a weak bitmap cache owned by this
 * adapter, or else by a BitmapCompress task. getView starts a task only when none is registered
 * for that path. A recycled cell cancels the pending load of the path it showed before. A check
 * mark shows when the item's "check" value is "true".
 */
package com.dorvalor.rocket.with_the_dynamic;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorvalor.rocket.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * 选择图片的格子：每项是媒体库中的一张图片（"id"、"path"），"check" 为 "true" 时显示勾选标记。
 */
public class PhotoAlbumChoiceAdapter extends BaseAdapter {
	private final ArrayList<HashMap<String, String>> list;
	private final Context context;
	private final WeakHashMap<String, Bitmap> bitmaps = new WeakHashMap<String, Bitmap>();
	private final HashMap<String, BitmapCompress> tasks = new HashMap<String, BitmapCompress>();

	public PhotoAlbumChoiceAdapter(ArrayList<HashMap<String, String>> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.photo_album_choice_item, null);
		}
		ImageView photo = (ImageView) convertView.findViewById(R.id.photo_iv);
		String path = list.get(position).get("path");
		// The tag records which path this possibly recycled cell was last bound to.
		String shown = (String) photo.getTag(R.id.photo_iv);
		if (shown != null && !shown.equals(path)) {
			BitmapCompress old = tasks.remove(shown);
			if (old != null) {
				// cancel(false) lets a running decode finish but skips onPostExecute, so the old
				// image is never set into a cell that now shows another path.
				old.cancel(false);
			}
		}
		photo.setTag(R.id.photo_iv, path);
		Bitmap bitmap = bitmaps.get(path);
		// Setting null clears the recycled cell's previous image until the new load finishes.
		photo.setImageBitmap(bitmap);
		if (bitmap == null && !tasks.containsKey(path)) {
			BitmapCompress task = new BitmapCompress(context, photo, bitmaps, tasks);
			tasks.put(path, task);
			task.execute(path);
		}
		boolean checked = "true".equals(list.get(position).get("check"));
		convertView.findViewById(R.id.check_iv).setVisibility(checked ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
