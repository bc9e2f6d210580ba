/*
 * Shows the current user's collected albums in a grid. On every resume, a CursorLoader reads that
 * user's user_collect rows from the content provider, newest update_time first, refills the shared
 * list and binds it to the adapter. Pulling down starts GetCollectTask. It fetches the server's
 * collection in the background, records each album in local tables inside one transaction, and
 * then shows the fetched list. Both paths write the same list field, and the adapter reads
 * whatever list it was last given.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.UserCollectContentProvider;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.UserCollectEntity;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyCollectActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = DebugUtil.makeTag(MyCollectActivity.class);
	/**
	 * Shared by the loader callback and the background task: onLoadFinished clears and refills it
	 * in place, while getCollectList may replace it with a new list.
	 */
	private List<AlbumEntity> list = new ArrayList<AlbumEntity>();
	private GvAdapter adapter;
	private GridView mGridView;
	private View retry_container;
	private View pb;
	private PullToRefreshGridView mPullRefreshGridView;
	private GetCollectTask get_collect_task;
	private String url;
	/**
	 * True makes getCollectList replace the list with the fetched entries; false appends them to
	 * the existing ones.
	 */
	private boolean judge = true;
	private int page = 1;
	/** 默认的封面图 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect_layout);
		retry_container = findViewById(R.id.retry_container);
		pb = findViewById(R.id.pb);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.bookrack_gv);
		// Only the pull-down gesture is enabled, so onPullDownToRefresh is the refresh entry
		// point.
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mGridView = mPullRefreshGridView.getRefreshableView();
		adapter = new GvAdapter();
		mGridView.setAdapter(adapter);
		initPTRGrideView();
	
		initOptions();
		// The template's customer id is swapped for the stored user id; an id of "17" yields
		// customerId=17&page=1&size=20.
		url = "http://api.comics.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20"
				.replace("customerId=4",
						"customerId=" + UserData.requestUserData(this));
	}

	/**
	 * 初始化 DisplayImageOptions 对象
	 */
	private void initOptions() {
		// The same loading cover is used while loading, for an empty URI and on failure; images
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// restartLoader discards the previous loader's data, so the local collection is queried
		// again on each resume.
		getLoaderManager().restartLoader(0, null, this);
		MobclickAgent.onResume(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initPTRGrideView() {
		// The arguments (true, false) select the pull-down header's labels, and (false, true)
		// select the footer's.
		ILoadingLayout startLabels = mPullRefreshGridView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入...");
		startLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout endLabels = mPullRefreshGridView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("放开刷新...");

		// Set a listener to be invoked when the list should be refreshed;
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Rebuilds the request URL from the current user id before each refresh,
						// so it always names the signed-in user, and then starts a new task.
						url = "http://api.comics.example/mhapi/api/album/collect/get?customerId=4&page=1&size=20"
								.replace("customerId=4",
										"customerId="
												+ UserData
														.requestUserData(MyCollectActivity.this));
						page = 1;
						new GetCollectTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}
				});

	}

	private void show() {
		adapter.setData(list);
	}

	/**
	 * Runs on the background thread: it turns the JSON array from the URL into album entities and
	 * stores all of them through saveAllData. A JSONException skips the save and reaches
	 * doInBackground, which reports false.
	 */
	private void getCollectList() throws JSONException {
		JSONArray arrayJson = JsonAnalysisHelp.getListJson(url);
		if (judge) {
			list = AlbumEntity.LoadData(arrayJson);
		} else {
			list.addAll(AlbumEntity.LoadData(arrayJson));
		}
		saveAllData(list);
	}
	
	/**
	 * Marks each album as collected in the album table and adds a user_collect row for it. All
	 * writes on the helper's writable database share one transaction, which commits only if the
	 * loop finishes. An SQLException is logged, and endTransaction in finally then leaves that
	 * database's uncommitted writes unapplied.
	 */
	private void saveAllData(List<AlbumEntity> list) {
		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.getInstance(MyCollectActivity.this)
					.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			// The stored user id is parsed as an int. A non-numeric id throws
			// NumberFormatException, which the catch below does not handle.
			int customerId = Integer.parseInt(UserData
					.requestUserData(MyCollectActivity.this));
			for (AlbumEntity entity : list) {

				// One ContentValues object is reused for every album; it is cleared at the end of
				// each pass.
				cv.put("collect", 2);
				int count = AlbumEntity.update(MyCollectActivity.this, entity,
						cv);
				// An update count of zero means no album row matched, so the same values are saved
				// as a new row.
				if (count == 0) {
					AlbumEntity.save(MyCollectActivity.this, entity, cv);
				}

				UserCollectEntity tempEntity = new UserCollectEntity();
				tempEntity.album_id = entity.albumId;
				tempEntity._name = entity.name;
				tempEntity.cover_url = entity.coverPic;
				tempEntity.update_size = entity.updateSize;
				tempEntity.custom_id = customerId;
				tempEntity.update_time = System.currentTimeMillis();

				Cursor cusrsor = DbService
						.query(MyCollectActivity.this, "user_collect",
								null,
								"album_id=" + entity.albumId + " and custom_id ="
										+ customerId, null, null);
				// An empty cursor means this user has no record for the album yet, so one is
				// inserted through the provider. Existing records are left untouched.
				if (!cusrsor.moveToFirst()) {
					ContentValues initialValues = new ContentValues(6);
					initialValues.put("album_id", tempEntity.album_id);
					initialValues.put("_name", tempEntity._name);
					initialValues.put("cover_url", tempEntity.cover_url);
					initialValues.put("update_size", tempEntity.update_size);
					initialValues.put("custom_id ", tempEntity.custom_id);
					initialValues.put("update_time ", tempEntity.update_time);
					getContentResolver().insert(
							UserCollectContentProvider.CONTENT_URI,
							initialValues);
				}
				cusrsor.close();
				// Clearing keeps one album's values from carrying into the next update.
				cv.clear();
			}

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * doInBackground runs off the main thread; onPostExecute runs on the main thread and may touch
	 * views.
	 */
	private class GetCollectTask extends AsyncTask<String, Intent, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				getCollectList();
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Stops the refresh indicator whatever the outcome.
			mPullRefreshGridView.onRefreshComplete();
			// On success with no albums, only a toast appears and the grid keeps its old contents.
			// With albums, the retry view is hidden and the list is bound. On failure, an error
			// toast is shown.
			if (result) {
				if (list == null | list.size() == 0) {
					Toast.makeText(MyCollectActivity.this, "收藏库里空空哒，快去收藏几部作品吧",
							Toast.LENGTH_SHORT).show();
				} else {
					retry_container.setVisibility(View.GONE);
					show();
				}

			} else {
				Toast.makeText(MyCollectActivity.this, "我要挂了，正在抢救...",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Converts dp to pixels with rounding; 7.5dp at density 2.0 gives (int)(15 + 0.5) = 15.
	 */
	private int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event, with repeat count 0, closes the screen with a slide
		// animation. Repeats from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
		 R.anim.slide_out_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches by view id: back closes this screen and retry opens the album search; other ids
	 * do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;

		case R.id.retry_btn:
			Intent in = new Intent(MyCollectActivity.this,
					SearchAlbumActivity.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		
		}
	}

	/**
	 * Caches a cell's child views as the view's tag so recycled cells skip findViewById.
	 */
	private class Holder {
		ImageView cover_iv;
		TextView book_name_tv;
		TextView cartoon_tv;
	}

	/**
	 * Its list is separate from the activity's field and stays null until setData, so getCount
	 * returns 0 before the first bind.
	 */
	private class GvAdapter extends BaseAdapter {
		private int img_width;
		private int img_height;
		List<AlbumEntity> list;

		public GvAdapter() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Three columns share the screen width minus four 7.5dp gaps. At 1080px and density 3,
			// a gap is 23px, so the width is (1080 - 92) / 3 = 329 and the height is (int)(329 *
			// 1.1) = 361.
			img_width = (wm.getDefaultDisplay().getWidth() - Dp2Px(
					MyCollectActivity.this, 7.5f) * 4) / 3;
			img_height = (int) (img_width * 1.1);
		}

		public void setData(List<AlbumEntity> list) {
			this.list = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int tposition = position;
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(MyCollectActivity.this,
						R.layout.my_collect_item_layout, null);
				holder = new Holder();
				holder.cover_iv = (ImageView) convertView
						.findViewById(R.id.cover_iv);
				holder.book_name_tv = (TextView) convertView
						.findViewById(R.id.book_name);
				holder.cartoon_tv = (TextView) convertView
						.findViewById(R.id.cartoon);
				// 设置封面的宽和高
				ViewGroup.LayoutParams para = holder.cover_iv.getLayoutParams();
				// The cover size is set only when a cell is inflated; recycled cells keep it.
				para.height = img_height;
				para.width = img_width;
				holder.cover_iv.setLayoutParams(para);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The shared options supply the placeholder until the cover arrives.
			ImageLoader.getInstance().displayImage(
					list.get(position).coverPic, holder.cover_iv, options);
			
			// Names longer than five characters show their first five followed by "...", so a
			// seven-character name loses its last two.
			if (list.get(position).name.length() > 5) {
				holder.book_name_tv.setText(list.get(position).name
						.substring(0, 5) + "...");
			} else {
				holder.book_name_tv.setText(list.get(position).name);
			}

			holder.cartoon_tv.setText(list.get(position).updateSize + "话");
			// A new listener is attached on every bind, so a recycled cell opens the album now at
			// its position and passes that album's id and name.
			holder.cover_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyCollectActivity.this,
							AlbumDetailActivity.class);
					intent.putExtra("extra_albumid", list.get(tposition).albumId);
					intent.putExtra("extra_albumname", list.get(tposition).name);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			return convertView;

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only the current user's rows through a bound argument, newest update_time first.
		return new CursorLoader(this, UserCollectContentProvider.CONTENT_URI,
				null, "custom_id =?",
				new String[] { UserData.requestUserData(MyCollectActivity.this) },
				"update_time  desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Cleared in place before refilling, so stale entries never mix with the cursor rows.
		list.clear();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Copies each row into a new entity, reading columns by name.
				while (!cursor.isAfterLast()) {
					AlbumEntity albumEntity = new AlbumEntity();

					albumEntity.albumId = cursor.getInt(cursor
							.getColumnIndex("album_id"));

					albumEntity.name = cursor.getString(cursor
							.getColumnIndex("_name"));

					albumEntity.updateSize = cursor.getInt(cursor
							.getColumnIndex("update_size"));

					albumEntity.coverPic = cursor
							.getString(cursor
									.getColumnIndex("cover_url"));

					Log.e(TAG, albumEntity.name + "====" + albumEntity.updateSize + "====="
							+ albumEntity.coverPic);
					list.add(albumEntity);

					cursor.moveToNext();
				}
			}

		}
		// Hides the progress view once local data arrives, and shows the retry view when the user
		// has no saved collection.
		pb.setVisibility(View.INVISIBLE);
		if(list == null | list.size() == 0){
			retry_container.setVisibility(View.VISIBLE);
		}else {
			retry_container.setVisibility(View.GONE);
		}
	
		show();
	}

	/**
	 * Nothing to release here, because onLoadFinished copies values out of the cursor rather than
	 * keeping it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
