/*
 * Composes a post from text and pictures held in the shared Data lists and uploads it as one
 * multipart request. The grid shows one cell per entry of Data.idList: the last cell opens the
 * picture chooser and the others map to Data.pathList by position, so idList must hold one more
 * entry than the paths shown. A successful upload resets both lists and raises
 * Constants.IS_Refresh before closing; a failure keeps everything for another try.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.Constants;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.MultipartUtility;
import com.dorvalor.rocket.with_the_dynamic.BitmapCompress;
import com.dorvalor.rocket.with_the_dynamic.Data;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * 发动态：输入文字，选择图片（Data 中的已选图片，末格为添加图片），发送到 NetApi.UPLOAD_FILE，
 * 每张图片作为一个文件部分上传（file、file2、file3…）。
 */
public class With_the_dynamic_Activity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = DebugUtil.makeTag(With_the_dynamic_Activity.class);
	private EditText content;
	private PhotoAdapter adapter;
	private SendTask sendTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_the_dynamic_layout);
		content = (EditText) findViewById(R.id.content);
		GridView photoGv = (GridView) findViewById(R.id.photo_gv);
		adapter = new PhotoAdapter();
		photoGv.setAdapter(adapter);
		photoGv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the grid each time the screen returns, to show changes made to Data on another
		// screen.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == Data.idList.size() - 1) {
			startActivity(new Intent(this, PhotoAlbumChoiceActivity.class));
		} else {
			// Copies the paths and pads the copy with one entry so it is as long as the grid; the
			// position goes as a String.
			ArrayList<String> paths = new ArrayList<String>(Data.pathList);
			paths.add(" ");
			Intent in = new Intent(this, ImageExamine.class);
			in.putStringArrayListExtra("arrayList", paths);
			in.putExtra("position", String.valueOf(position));
			startActivity(in);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.send:
			String text = content.getText().toString();
			// Sending needs text or at least one picture; a tap while a send is running does
			// nothing.
			if (TextUtils.isEmpty(text.trim()) && Data.pathList.isEmpty()) {
				Toast.makeText(this, getString(R.string.no_content_to_send), Toast.LENGTH_SHORT).show();
			} else if (sendTask == null || sendTask.getStatus() == AsyncTask.Status.FINISHED) {
				sendTask = new SendTask();
				sendTask.execute(text);
			}
			break;
		}
	}

	private class SendTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				String url = NetApi.UPLOAD_FILE
						.replace("customerId=4", "customerId=" + UserData.requestUserData(With_the_dynamic_Activity.this))
						.replace("content=1", "content=" + URLEncoder.encode(params[0], "utf-8"));
				MultipartUtility multipart = new MultipartUtility(url, "utf-8");
				for (int i = 0; i < Data.pathList.size(); i++) {
					// Part names run file, file2, file3, so the third picture is sent as file3.
					multipart.addFilePart(i == 0 ? "file" : "file" + (i + 1), new File(Data.pathList.get(i)));
				}
				// Success is a "101" code in the reply; any exception, including an unreadable
				// reply, counts as failure.
				return "101".equals(new JSONObject(multipart.finish()).getString("code"));
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(getApplicationContext(), getString(R.string.publish_success), Toast.LENGTH_SHORT).show();
				// Starts the next post empty and flags that a refresh is needed before closing.
				Data.idList = Data.newIdList();
				Data.pathList = new ArrayList<String>();
				Constants.IS_Refresh = true;
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.publish_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 已选图片，末格为添加图片 */
	private class PhotoAdapter extends BaseAdapter {
		/**
		 * Thumbnails by path; a path with a thumbnail or an entry in tasks starts no new
		 * compression.
		 */
		private final WeakHashMap<String, Bitmap> bitmaps = new WeakHashMap<String, Bitmap>();
		private final HashMap<String, BitmapCompress> tasks = new HashMap<String, BitmapCompress>();

		@Override
		public int getCount() {
			return Data.idList.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.idList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(With_the_dynamic_Activity.this, R.layout.hot_gv_item, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.hot_img);
			// Compares with idList's size, as onItemClick does, so both agree on which cell is the
			// add cell.
			if (position == Data.idList.size() - 1) {
				iv.setImageResource(android.R.drawable.ic_menu_add);
			} else {
				String path = Data.pathList.get(position);
				// Set even when null, so a reused cell drops its previous picture until this
				// path's thumbnail exists.
				iv.setImageBitmap(bitmaps.get(path));
				if (bitmaps.get(path) == null && !tasks.containsKey(path)) {
					BitmapCompress task = new BitmapCompress(With_the_dynamic_Activity.this, iv, bitmaps, tasks);
					tasks.put(path, task);
					task.execute(path);
				}
			}
			return convertView;
		}
	}
}
