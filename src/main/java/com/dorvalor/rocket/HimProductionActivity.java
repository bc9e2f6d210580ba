/*
 * Loads an author's albums page by page on GetProductionTask and shows them in a pull-to-refresh
 * grid through GvAdapter, which reads the shared list field. Pulling down reloads page 1 and
 * pulling up asks for page + 1. Each result is merged into list on the main thread before the grid
 * is told to redraw. page holds the last page that returned albums.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

/**
 * TA的作品：作者 "authorId" 的专辑格子，下拉重新加载第一页，上拉加载下一页，点封面进入专辑详情。
 */
public class HimProductionActivity extends Activity {
	private static final String TAG = DebugUtil.makeTag(HimProductionActivity.class);
	/**
	 * The author id fills the first slot and the page number the second; each request asks for 20
	 * albums.
	 */
	private static final String AUTHOR_LIST_URL = "http://api.comics.example/mhapi/api/album/author/list?authorId=%1$s&page=%2$d&size=20";
	private PullToRefreshGridView mPullRefreshGridView;
	private View pb, retry_container;
	private String authorId;
	private int page = 1;
	private ArrayList<AlbumEntity> list = new ArrayList<AlbumEntity>();
	private GvAdapter adapter = new GvAdapter();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect_layout);
		((TextView) findViewById(R.id.title)).setText(R.string.his_production);
		pb = findViewById(R.id.pb);
		retry_container = findViewById(R.id.retry_container);
		((TextView) findViewById(R.id.net_error_tip)).setText(R.string.his_production_empty);
		findViewById(R.id.retry_btn).setVisibility(View.GONE);
		// One placeholder covers loading, a missing url and a failed load; covers are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading).showImageOnFail(R.drawable.cover_loading)
				.cacheInMemory(true).cacheOnDisc(true).build();
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.bookrack_gv);
		// BOTH turns on pulling down as well as pulling up.
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		GridView gridView = mPullRefreshGridView.getRefreshableView();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HimProductionActivity.this, AlbumDetailActivity.class);
				intent.putExtra("extra_albumid", list.get(position).albumId);
				intent.putExtra("extra_albumname", list.get(position).name);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				new GetProductionTask().execute(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Example: with page 2 shown, this asks for page 3.
				new GetProductionTask().execute(page + 1);
			}
		});
		authorId = getIntent().getStringExtra("authorId");
		// authorId is set before the first load, which formats it into the url.
		new GetProductionTask().execute(1);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	/** 加载第 params[0] 页；第一页替换列表，其后各页追加 */
	private class GetProductionTask extends AsyncTask<Integer, Void, ArrayList<AlbumEntity>> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
		 * the main thread.
		 */
		private int loadPage;

		@Override
		protected ArrayList<AlbumEntity> doInBackground(Integer... params) {
			loadPage = params[0];
			try {
				return AlbumEntity.LoadData(JsonAnalysisHelp.getListJson(String.format(AUTHOR_LIST_URL, authorId, loadPage)));
			} catch (Exception e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<AlbumEntity> result) {
			// Ends the pull animation on every outcome, including failure.
			mPullRefreshGridView.onRefreshComplete();
			pb.setVisibility(View.GONE);
			// On failure the grid keeps what it already had.
			if (result == null) {
				Toast.makeText(HimProductionActivity.this, R.string.http_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (loadPage == 1) {
				list.clear();
			}
			// An empty page leaves page unchanged, so the next pull retries it. With page 2 shown
			// and an empty page 3, the next pull up asks for page 3 again.
			if (!result.isEmpty()) {
				page = loadPage;
			}
			list.addAll(result);
			adapter.notifyDataSetChanged();
			// The empty message shows only when no album is listed.
			retry_container.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class GvAdapter extends BaseAdapter {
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
			// A row is reused when the grid offers one, and its views are looked up again each
			// time.
			if (convertView == null) {
				convertView = View.inflate(HimProductionActivity.this, R.layout.my_collect_item_layout, null);
			}
			AlbumEntity album = list.get(position);
			ImageLoader.getInstance().displayImage(album.coverPic, (ImageView) convertView.findViewById(R.id.cover_iv), options);
			((TextView) convertView.findViewById(R.id.book_name)).setText(album.name);
			((TextView) convertView.findViewById(R.id.cartoon)).setText(album.updateSize + "话");
			return convertView;
		}
	}
}
