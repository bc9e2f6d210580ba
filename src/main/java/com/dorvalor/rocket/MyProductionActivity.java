/*
 * Shows the signed-in author's own albums in a pull-to-refresh grid, one page at a time. When the
 * user is an author, a URL for page 1 is built from the stored author id and a GetCollectTask is
 * started. Pulling down reloads page 1, and pulling up asks for the next page. The task parses the
 * page on a worker thread through getCollectList, which leaves it in loaded. On the UI thread the
 * task then either replaces or extends list and rebinds or refreshes GvAdapter. The fields url,
 * page, judge, list and loaded are shared by the refresh listener, the task and the adapter, so
 * url and judge must be set before each task starts.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MyProductionActivity extends Activity {
	private static final String TAG = DebugUtil.makeTag(MyProductionActivity.class);
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	/**
	 * Number of the last requested page, counting from 1: pull-down resets it to 1 and pull-up
	 * increments it before building url.
	 */
	private int page = 1;
	/**
	 * Request URL read on the worker thread by getCollectList; it is rebuilt before every task is
	 * started.
	 */
	private String url;
	/**
	 * retry_container is shown when no albums are loaded, retry_btn is hidden from the start, and
	 * pb is hidden after the first result or when the user is not an author.
	 */
	private View retry_container, retry_btn, pb;
	private TextView title;
	private DisplayImageOptions options;
	/**
	 * Rows backing the adapter; it stays null until the first successful load.
	 */
	private ArrayList<AlbumEntity> list;
	/**
	 * True means the next load replaces list and rebinds the adapter, false means it appends and
	 * only notifies. It must be set before the task starts, because onPostExecute reads it when it
	 * applies the loaded page.
	 */
	private boolean judge = true;
	/** Page parsed by getCollectList on the worker thread, taken over by the running task. */
	private ArrayList<AlbumEntity> loaded;
	private TextView net_error_tip;

	private GetCollectTask get_collect_task;
	private GvAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
			// A window feature has to be requested before setContentView adds the content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.my_collect_layout);
			retry_container=findViewById(R.id.retry_container);
			pb=findViewById(R.id.pb);
			net_error_tip=(TextView)findViewById(R.id.net_error_tip);
			net_error_tip.setText(R.string.my_production_error);
			retry_btn=findViewById(R.id.retry_btn);
			retry_btn.setVisibility(View.GONE);
			title=(TextView)findViewById(R.id.title);
			title.setText(getString(R.string.my_production_text));
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.bookrack_gv);
			mGridView = mPullRefreshGridView.getRefreshableView();
			// The adapter is created before any data exists; its getCount returns 0 while list is
			// null.
			adapter=new GvAdapter();
			initPTRGrideView();
			initOptions();
			// Starts the first load, or shows the not-an-author message.
			IsAuthor();
			
		

	}
	/**
	 * Starts the first load only for an author; judge keeps its initial true, so that result
	 * replaces list. Otherwise it shows a message and hides the spinner, leaving the grid empty.
	 */
	private void IsAuthor() {
		String AuthorId=UserData.getUserAuthorId(this);
		DebugUtil.logVerbose(TAG, "AuthorId:"+AuthorId);
		// The stored id can be the literal text "null" or, with no user, empty; both count as a
		// missing id.
		if(UserData.IsAuthor(this))
		{
			// The template's author id is swapped for the stored one, for example id 37 gives
			// "...authorId=37&page=1&size=20", so each page holds up to 20 albums.
			url = "http://api.comics.example/mhapi/api/album/author/list?authorId=4&page=1&size=20"
					.replace("authorId=4", "authorId=" + UserData.getUserAuthorId(this));
			get_collect_task=new GetCollectTask();
			get_collect_task.execute();
			
		}
		else
		{
			
			Toast.makeText(this, "你未登录或未申请成为作者", 1000).show();
			pb.setVisibility(View.INVISIBLE);
		}
		
		
	}
	private void initOptions() {
		// Uses one placeholder for loading, empty URI and failure, and caches covers in memory and
		// on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	private void initPTRGrideView() {
		// The proxy for (true, false) sets the header labels shown on pull-down; the one for
		// (false, true) below sets the footer labels shown on pull-up.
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

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// 下载最新数据
						if(!UserData.IsAuthor(MyProductionActivity.this))
						{
							
							
							// Ends the refresh indicator without loading, so it does not stay
							// spinning for a non-author.
							mPullRefreshGridView.onRefreshComplete();
							
						}
						else
						{
							
							url="http://api.comics.example/mhapi/api/album/author/list?authorId=4&page=1&size=20"
								.replace("authorId=4", "authorId=" + UserData.getUserAuthorId(MyProductionActivity.this));
						// With judge true, the result replaces list and the adapter is bound
						// again.
						judge = true;
						page = 1;
						new GetCollectTask().execute();
						}
						
						
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// 加载下一页数据
						if(!UserData.IsAuthor(MyProductionActivity.this))
						{
							
							
							mPullRefreshGridView.onRefreshComplete();
							
						}
						else
						{
							
						// page is raised before the URL is built, so going from 1 to 2 turns
						// "page=1" into "page=2" in the fresh template.
						page++;
						url = "http://api.comics.example/mhapi/api/album/author/list?authorId=4&page=1&size=20"
								.replace("authorId=4", "authorId=" + UserData.getUserAuthorId(MyProductionActivity.this))
								.replace("page=1", "page=" + page);
						// With judge false, the page is appended and the grid is only notified.
						judge = false;
						new GetCollectTask().execute();
						}
											}
				});
	}

	/**
	 * Rebinding with setAdapter resets the grid for a fresh first page, while notifyDataSetChanged
	 * keeps the current scroll position for appended pages.
	 */
	private void show() {
		
		if (judge) {
			
			mGridView.setAdapter(adapter);
		} else
			
			adapter.notifyDataSetChanged();
	}

	/**
	 * Loads one page; the result is true when it was parsed, and false on a JSON error.
	 */
	private class GetCollectTask extends AsyncTask<String, Intent, Boolean> {
		/**
		 * This task's own page, copied from the shared loaded field.
		 */
		private ArrayList<AlbumEntity> data;
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// This runs on the worker thread and only loads the page. list, which the adapter
				// reads, is changed on the UI thread in onPostExecute.
				getCollectList();
				// The shared field is copied right after parsing, so onPostExecute applies this
				// task's page.
				data = loaded;
			} catch (JSONException e) {
				e.printStackTrace();
				// On failure list is left unchanged, and onPostExecute only shows a toast.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {// 在ui线程中执行

			// Stops the pull indicator and the first-load spinner whatever the outcome.
			mPullRefreshGridView.onRefreshComplete();
			pb.setVisibility(View.INVISIBLE);
			if (result) {
				// Also replaces when no list exists yet. For example, if the first load failed and
				// a pull-up then succeeds, list is null, so data becomes list and judge turns
				// true, which makes show() bind the adapter.
				if (judge || list == null) {
					list = data;
					judge = true;
				} else
					list.addAll(data);
				// An empty page appended to a non-empty list still reaches show(); the empty
				// message appears only when the whole list is empty.
				if (list==null||list.size()==0) {
					Toast.makeText(MyProductionActivity.this, "作品库里空空哒，快来发几部作品吧", Toast.LENGTH_SHORT).show();
					retry_container.setVisibility(View.VISIBLE);
				} else {
					show();
				}
			} else {
				Toast.makeText(MyProductionActivity.this, "没有任何数据", Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Runs on the worker thread: it fetches and parses the page at url, and a JSONException
	 * propagates to the task.
	 */
	private void getCollectList() throws JSONException {
		JSONArray mArray = JsonAnalysisHelp.getListJson(url);
		// The parsed page is handed to the task, which replaces or appends to list on the UI
		// thread.
		loaded = AlbumEntity.LoadData(mArray);

	}
	/**
	 * Binds list to three-column cells sized from the screen width.
	 */
	private class GvAdapter extends BaseAdapter {
		private int img_width;
		private int img_height;
		public GvAdapter() {
			WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Screen width minus four 7.5dp gaps, split into three columns. On a 1080px screen at
			// density 3, one gap is (int)(22.5+0.5)=23, so (1080-92)/3=329 wide and
			// (int)(329*1.1)=361 high.
			img_width=(wm.getDefaultDisplay().getWidth()-Dp2Px(MyProductionActivity.this, 7.5f)*4)/3;
			img_height=(int) (img_width*1.1);
		}
		@Override
		public int getCount() {
			// Returns 0 while no page has loaded, so the grid shows nothing.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final copy for the click listener below.
			final int tposition=position;
			Holder holder = null;
			// A new cell is inflated and sized once; a recycled cell brings back its Holder
			// through the tag.
			if (convertView == null) {
				convertView = View.inflate(
						MyProductionActivity.this,
						R.layout.my_collect_item_layout, null);
				holder = new Holder();
				holder.cover_iv = (ImageView) convertView
						.findViewById(R.id.cover_iv);
				holder.book_name_tv = (TextView) convertView
						.findViewById(R.id.book_name);
				holder.cartoon_tv = (TextView) convertView
						.findViewById(R.id.cartoon);
				ViewGroup.LayoutParams para=holder.cover_iv.getLayoutParams();
				
				para.height=img_height;
				para.width=img_width;
				
				holder.cover_iv.setLayoutParams(para);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// 显示图片
			ImageLoader.getInstance().displayImage(
					list.get(position).coverPic, holder.cover_iv, options);
			// Names longer than 5 chars show their first 5 followed by "...", so a 7-char name
			// becomes 5 chars plus the dots.
			if (list.get(position).name.length() > 5)
				holder.book_name_tv.setText(list.get(position).name.substring(0, 5)+"...");
			else
				holder.book_name_tv.setText(list.get(position).name);
			holder.cartoon_tv.setText(list.get(position).updateSize + "话");
			// A new listener is set on each bind, replacing the one a recycled cell had, so
			// tposition always matches the row shown.
			holder.cover_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyProductionActivity.this,AlbumDetailActivity.class);
					// Passes the album's id and name to the detail screen under these extra keys.
					intent.putExtra("extra_albumid", list.get(tposition).albumId);
					intent.putExtra("extra_albumname", list.get(tposition).name);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
			return convertView;
		}

	}

	private class Holder {
		ImageView cover_iv;
		TextView book_name_tv;
		TextView cartoon_tv;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds a positive dp value to the nearest pixel.
	 */
	private int Dp2Px(Context context, float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dp*scale+0.5f);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press finishes with the slide-right animation; repeats of a held key
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Public click handler picked by view id; only the back view has an action.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is resumed here and paused in onPause, so the two calls stay
		// paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
}
