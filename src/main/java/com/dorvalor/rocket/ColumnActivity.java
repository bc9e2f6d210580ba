/*
 * Lists a column's albums in pages of 20 and opens an album's detail screen on tap. More albums
 * load automatically when the last row scrolls into view, or through a footer button after a
 * failed page. GetColumnDataTask fetches a page off the main thread and hands the JSON to
 * parseResponse, which appends to dataList, the list the adapter shows, and updates hasNext and
 * the footer. page, hasNext and isLoading are shared by the scroll listener, the click handler and
 * the task. The back key, the back text view and a rightward fling all close the screen with the
 * same slide-right animation.
 */
package com.dorvalor.rocket;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnActivity extends RetryActivity implements OnClickListener,
		OnItemClickListener, OnScrollListener {

	private static final String TAG = DebugUtil.makeTag(ColumnActivity.class);
	public static final String COLUMN_ID_EXTRA = "column_id_extra";
	public static final String COLUMN_TYPE_EXTRA = "column_type_extra";
	public static final String COLUMN_NAME_EXTRA = "column_name_extra";
	/**
	 * Grows by appending each page; the adapter is built on this same list, so it sees new rows
	 * after notifyDataSetChanged.
	 */
	private ArrayList<AlbumEntity> dataList = new ArrayList<AlbumEntity>();
	private ListView mListView;
	private AlbumListAdapter mAdapter;
	private DisplayImageOptions options;
	private View mFooterView;
	private Button mReloadBtn;
	/**
	 * 1-based page index sent with each request, derived from how many rows are already loaded.
	 */
	private int page = 1;
	/**
	 * Set from the server's next flag; controls the footer and whether scrolling triggers another
	 * fetch.
	 */
	private boolean hasNext = false;
	/**
	 * True from a request's start until its reply arrives, so scrolling and the reload button do
	 * not start overlapping requests.
	 */
	private volatile boolean isLoading = false;
	private GetColumnDataTask mTask;
	private int columnId;
	private int type;
	private String name;
	private int mScreenWidth;
	TextView textback;
	TextView textName;
	GestureDetector mGestureDetector;//监听向右滑动的手势

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first key-down of the back key is handled here, so holding it down does not
		// close the screen more than once; the event is consumed, replacing the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view_layout);
		mGestureDetector =new GestureDetector(this, new MyGestureListener()); 
		columnId = this.getIntent().getIntExtra(COLUMN_ID_EXTRA, 0);
		type = this.getIntent().getIntExtra(COLUMN_TYPE_EXTRA, 1);
		name = this.getIntent().getStringExtra(COLUMN_NAME_EXTRA);
		mScreenWidth = ViewUtils.getScreenWidth(this);
		setUpViews();
		setupRetryViews();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();

		mTask = new GetColumnDataTask();
		// The first page starts loading as soon as the screen is created; arguments are column id,
		// type, 6, page index and page size 20, in the order NetApi.getColumnData receives them.
		mTask.execute(columnId, type, 6, page, 20);
		textName.setText(name);

	}

	@Override
	protected void setupRetryViews() {
		progressBar = findViewById(R.id.loading);
		this.retryContainer = this.findViewById(R.id.retry_container);
		View btn = this.retryContainer.findViewById(R.id.retry_btn);
		btn.setOnClickListener(this);
	}

	private void setUpViews() {
		textback = (TextView) findViewById(R.id.textview_redpackage_back);
		textback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
			}
		});
		textName = (TextView) findViewById(R.id.text_columtitle);
		mListView = (ListView) this.findViewById(R.id.list_view);
		mFooterView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
		mReloadBtn.setOnClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == mReloadBtn) {
			if (isLoading == false) {
				showLoadingProgress();
				mTask = new GetColumnDataTask();
				// Derives the next page from the rows loaded: with 40 rows, 40 / 20 + 1 = 3.
				page = mAdapter.getCount() / 20 + 1;
				mTask.execute(columnId, type, 6, page, 20);
			}

		} else if (view.getId() == R.id.retry_btn) {
			this.showLoading();
			mTask = new GetColumnDataTask();
			// Retry starts again from page 1; it is shown only while dataList is empty, so nothing
			// is duplicated.
			page = 1;
			mTask.execute(columnId, type, 6, page, 20);
		}
	}

	public void parseResponse(String result) {
		try {
			JSONObject jsonData = new JSONObject(result);
			int code = jsonData.getInt("code");
			String info = jsonData.getString("info");
			// 101 is the only code treated as success; its data object holds the next flag and the
			// album list.
			if (code == 101) {
				LinkedList<AlbumEntity> tempList = new LinkedList<AlbumEntity>();
				JSONObject jsonObject = jsonData.getJSONObject("data");
				hasNext = jsonObject.getInt("next") == 1 ? true : false;
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					AlbumEntity entity = AlbumEntity
							.parseAlbumEntity(jsonArray.getJSONObject(i));
					tempList.add(entity);
				}
				dataList.addAll(tempList);
				// The footer is added only while more pages exist and removed once the last page
				// arrives, so the list ends without a loading row.
				if (hasNext && mListView.getFooterViewsCount() == 0) {
					mListView.addFooterView(mFooterView);
				} else if (!hasNext && mListView.getFooterViewsCount() > 0) {
					mListView.removeFooterView(mFooterView);

				}
				// The adapter is created on the first successful reply only; later pages reuse it
				// through the shared dataList.
				if (mAdapter == null) {
					mAdapter = new AlbumListAdapter(ColumnActivity.this,
							mScreenWidth, dataList, options);
					mListView.setAdapter(mAdapter);
				}
				showContent();
				mListView.setVisibility(View.VISIBLE);
				// Notifying only when rows were added skips a redraw for an empty page.
				if (tempList.size() > 0) {
					mAdapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this.getApplicationContext(), info,
						Toast.LENGTH_SHORT).show();
				// With nothing shown yet, a failure switches to the retry screen; after a later
				// page fails, the footer shows the reload button instead of the spinner.
				if (this.dataList.size() == 0) {
					showRetry();
				} else if (page > 1) {
					showLoadingMore();
				}
			}
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			if (this.dataList.size() == 0) {
				showRetry();
			} else if (page > 1) {
				showLoadingMore();
			}
		} catch (Exception ex) {
			DebugUtil.logWarn(TAG, ex.toString(), ex);
			if (this.dataList.size() == 0) {
				showRetry();
			} else if (page > 1) {
				showLoadingMore();
			}

		}
	}

	private class GetColumnDataTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected String doInBackground(Integer... params) {

			return NetApi.getColumnData(params[0], params[1], params[2],
					params[3], params[4]);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DebugUtil.logVerbose(TAG, "column response==" + result);
			// Cleared before parsing, so a failed reply also lets scrolling or the button start
			// the next request.
			isLoading = false;
			parseResponse(result);
		}

	}

	protected void showLoadingMore() {
		DebugUtil.logVerbose(TAG, "showLoadingMore");
		// Swaps the footer spinner for the reload button; while the button is visible, onScroll
		// stops fetching automatically.
		mFooterView.findViewById(R.id.list_footer_progress).setVisibility(
				View.GONE);
		mReloadBtn.setVisibility(View.VISIBLE);
	}

	protected void showLoadingProgress() {
		mFooterView.findViewById(R.id.list_footer_progress).setVisibility(
				View.VISIBLE);
		mReloadBtn.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView parentView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible data row, with footer and header rows excluded: first 30, 11
		// visible, 1 footer, 0 headers gives 30 + 11 - 1 - 1 = 39, the last row when 40 are
		// loaded.
		int lastShowItemPosition = firstVisibleItem + visibleItemCount - 1
				- mListView.getFooterViewsCount()
				- mListView.getHeaderViewsCount();
		if (isLoading == false && mAdapter != null
				&& lastShowItemPosition == mAdapter.getCount() - 1 && hasNext
				&& mReloadBtn.getVisibility() == View.GONE) {

			DebugUtil.logVerbose(TAG, "mAdapter.getCount()=="
					+ mAdapter.getCount());
			// Set before execute so that further scroll callbacks cannot start a second fetch for
			// the same page.
			isLoading = true;
			// With 40 rows loaded, this asks for page 40 / 20 + 1 = 3.
			page = mAdapter.getCount() / 20 + 1;
			DebugUtil.logVerbose(TAG, "auto fetch page index==" + page);
			mTask = new GetColumnDataTask();
			mTask.execute(columnId, type, 6, page, 20);
			showLoadingProgress();

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView,
			int position, long id) {
		DebugUtil.logVerbose(TAG, "position==" + position);
		// Rejects taps beyond the data rows, such as on the footer; the header count is then
		// subtracted to turn the list position into a dataList index.
		if (position < dataList.size()) {
			AlbumEntity entity = dataList.get(position
					- mListView.getHeaderViewsCount());
			Intent intent = new Intent();
			intent.putExtra("extra_albumid",
					entity.albumId);
			intent.putExtra("extra_albumname",
					entity.name);
			intent.setClass(this, AlbumDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}

	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Every touch reaches the gesture detector before normal dispatch, so a fling over the
	    // list is still seen; returning super's result keeps list scrolling and clicks working.
	    mGestureDetector.onTouchEvent(ev);
	    return super.dispatchTouchEvent(ev);
	}

	
	class MyGestureListener implements OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float xDown = e1.getX();
			float xUp = e2.getX();
			// A fling that ends more than 150 pixels to the right of where it began counts as a
			// close gesture; vertical movement is ignored.
			if (xUp - xDown > 150) {//向右滑动 finish()
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
			}
			// Returning false leaves the event for other handlers.
			return false;
		}
	}

}
