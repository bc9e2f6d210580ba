/*
 * Shows a recommendation page: a header carousel of top albums that advances on its own, above a
 * list of bottom albums laid out three per row, where tapping any cover opens DetailActivity with
 * that album's id and name. A loader reads a cached JSON file if it is less than an hour old, or
 * else fetches from NetApi, and parses the result into PageData; along the way it writes user and
 * product info to the database and to MyApplication statics. onLoadFinished stores the result in
 * mData, which both adapters and the click handlers read directly, and then showContents builds
 * the header and list. showLoading, showRetry and showContents switch between the loading, retry
 * and content views, and the refresh menu item restarts the loader with a force flag.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.activity.DetailActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.vpi.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRecommendFragment extends SherlockFragment implements
		View.OnClickListener, ViewPager.OnPageChangeListener,
		LoaderManager.LoaderCallbacks<NewRecommendFragment.PageData>,
		TopPageFragment.ImageClickListener {
	/**
	 * Also used for logging by the nested loader and adapter, which are static and share it.
	 */
	public static final String TAG = "NewRecommendFragment";
	/**
	 * Bundle key that onOptionsItemSelected passes to restartLoader; onCreateLoader reads it into
	 * forceRefresh.
	 */
	private static final String FORCEREFRESH = "forcerefresh";

	/**
	 * Drives the carousel auto-switch loop; it is replaced on each showContents that has more than
	 * one page and cleared in onDestroy.
	 */
	private Handler handler;
	/**
	 * Delay between carousel pages, 6000 ms.
	 */
	private static final long SWITCH_DELAY_IN_MILLONS = 6000;
	/**
	 * Static so the static BottomAdapter can read them; set in onCreate from the screen width on a
	 * 720-pixel baseline.
	 */
	private static int BIGPADDING, PADDING;
	/**
	 * Cover cell size; for a 1080-pixel-wide screen, width = 1080*220/720 = 330 and height =
	 * 1080*293/720 = 439 after integer division.
	 */
	private static int width, height; // image width, height
	private ListView mLv;
	private ViewPager viewPager;
	private BottomAdapter mAdapter2;
	private CirclePageIndicator indicator;
	private View mLoadingView, mRetryView;
	private MenuItem mRefresh;
	/**
	 * Last page delivered; it is kept when a later load returns null, so existing content stays on
	 * screen.
	 */
	private PageData mData;
	/**
	 * True from showLoading until onLoadFinished, so a menu created in the middle of a load still
	 * gets the spinner.
	 */
	private boolean mLoading = false;
	/**
	 * Set from loader args in onCreateLoader, makes showContents show a toast, and is reset in
	 * onLoadFinished.
	 */
	boolean forceRefresh = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removing every callback and message ends the auto-switch loop, which otherwise keeps
			// reposting itself and moving viewPager after the fragment is gone.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// -1 means the screen has not been measured yet; whichever instance gets here first
		// records the size and only then calls initImageWorker.
		if (MyApplication.sScreenWidth == -1) {
			DisplayMetrics matrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(matrics);

			MyApplication.sScreenWidth = matrics.widthPixels;
			MyApplication.sScreenHeight = matrics.heightPixels;
			MyApplication.INSTANCE.initImageWorker();
		}

		// imageview size
		width = MyApplication.sScreenWidth * 220 / 720;
		height = MyApplication.sScreenWidth * 293 / 720;
		// With a width of 1080, PADDING = 1080*15/720 = 22 and BIGPADDING = 30.
		PADDING = MyApplication.sScreenWidth * 15 / 720;
		BIGPADDING = MyApplication.sScreenWidth * 20 / 720;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recommend_page_menu, menu);
		// Kept so the loading states can swap its action view; it stays null until the menu
		// exists, hence the null checks elsewhere.
		mRefresh = menu.findItem(R.id.menu_refresh);
		// If the load began before the menu was inflated, showLoading could not set the spinner,
		// so it is set here.
		if (mLoading) {
			mRefresh.setActionView(R.layout.refresh_inprogress);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_refresh) {
			// restartLoader drops the current loader and calls onCreateLoader with the force flag,
			// so the cache file is bypassed.
			mRefresh.setActionView(R.layout.refresh_inprogress);
			Bundle args = new Bundle();
			args.putBoolean(FORCEREFRESH, true);
			getLoaderManager().restartLoader(0, args, this);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab1_layout, container, false);
		mLv = (ListView) view.findViewById(R.id.recommend_list);
		mLoadingView = view.findViewById(R.id.loading);
		mRetryView = view.findViewById(R.id.retry_container);
		// The fragment is the click listener for the retry button and for every cover; onClick
		// tells them apart by view id.
		view.findViewById(R.id.retry_btn).setOnClickListener(this);
		// mAdapter2 is still null here, so the loading view becomes visible.
		showLoading();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0; onContentChanged then makes it load
		// again even if it already holds data, either at once if started or through
		// takeContentChanged in onStartLoading.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().getLoader(0).onContentChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugUtil.verbose(TAG, "onResume");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_iv_id) {
			// The position is fixed at 0, so this path opens the first top album; the size check
			// makes an empty list do nothing.
			int pos = 0;
			if (pos < mData.topList.size()) {
				Album album = mData.topList.get(0);
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtra("extra_albumid", album.albumId);
				intent.putExtra("extra_albumname", album.name);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.retry_btn) {
			showLoading();
			// Passing null args leaves forceRefresh as it is (false after any finished load), so
			// the cache may be used.
			getLoaderManager().restartLoader(0, null, this);
		} else {
			// The cover's tag is its bottomList index, set in getView; the size check covers tags
			// of the second or third cell in a short last row, which point past the list.
			Integer pos = (Integer) v.getTag();
			if (pos != null && pos < mData.bottomList.size()) {
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				Album album = mData.bottomList.get(pos);
				intent.putExtra("extra_albumid", album.albumId);
				intent.putExtra("extra_albumname", album.name);
				startActivity(intent);
			}
		}
	}

	/**
	 * Loads PageData off the main thread and keeps the last result in mData, so onStartLoading can
	 * skip work when it already has data and nothing changed.
	 */
	private static class RecommendListLoader extends
			AsyncTaskLoader<PageData> {
		/**
		 * Fixed for the loader's lifetime; a different value needs restartLoader.
		 */
		private boolean mForceRefresh;
		/**
		 * Overwritten only by a successful parse, so a failed parse leaves the earlier value in
		 * place.
		 */
		private PageData mData;

		public RecommendListLoader(Context ctx, boolean forceRefresh) {
			super(ctx);
			mForceRefresh = forceRefresh;
		}

		@Override
		public PageData loadInBackground() {
			File jsonFile = FileUtils.getHomeJsonFile(getContext(), 1);
			// use the cached json when it is less than an hour old
			if (!mForceRefresh && jsonFile != null && jsonFile.exists()
					&& jsonFile.length() > 0
					&& System.currentTimeMillis() - jsonFile.lastModified() < 3600000L) {
				// The cache is used only when not forced and the file exists, is non-empty and was
				// modified less than 3600000 ms ago; a file 59 minutes old is parsed, while one 61
				// minutes old falls through to the network.
				parseJson(jsonFile);
				// If the file failed to parse, mData may still hold an earlier result from this
				// loader, and that is returned instead.
				if (mData != null) {
					return mData;
				}
			}

			String jsonStr = null;
			// The third argument is true only when UID is 0.
			if (MyApplication.UID == 0)
				jsonStr = NetApi.getRecommendData(MyApplication.UID,
						MyApplication.UUID, true);
			else
				jsonStr = NetApi.getRecommendData(MyApplication.UID,
						MyApplication.UUID, false);

			// The cache is written only on a successful parse, so a bad response never replaces a
			// good file; on failure the return is null or the previous result.
			boolean success = parseJson(jsonStr);
			if (success) {
				FileUtils.writeToFile(jsonStr, jsonFile);
			}
			return mData;
		}

		/**
		 * parseJson(String) catches its own errors, so this delete runs only when reading the file
		 * throws; content that reads but does not parse stays on disk and falls through to the
		 * network.
		 */
		private void parseJson(File jsonFile) {
			try {
				String content = FileUtils.getFileContent(jsonFile);
				parseJson(content);
			} catch (Exception e) {
				jsonFile.delete();
			}
		}

		/**
		 * Returns true only when the whole document parses; any missing required key (data,
		 * slides, albums, albumId, pic, name) throws and returns false with mData unchanged,
		 * though database writes made before the throw remain.
		 */
		private boolean parseJson(String jsonStr) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject dataJson = jsonObject.getJSONObject("data");
				JSONArray topArray = dataJson.getJSONArray("slides");
				JSONArray bottomArray = dataJson.getJSONArray("albums");
				JSONObject userInfo = dataJson.optJSONObject("customer");
				// update local db for user info,if user exist; otherwise ,
				// insert new user.
				if (userInfo != null) {
					// Customer info is saved only while no uid is known; once UID is set, later
					// customer objects are ignored.
					if (MyApplication.UID == 0) {
						ContentValues cv = new ContentValues();
						int customerId = userInfo.getInt("customerId");
						String nickName = userInfo.optString("nickName");
						String phoneNumber = userInfo.optString("phoneNumber");
						// org.json optString returns the text "null" for a JSON null, so that
						// value is treated as absent and not stored.
						if (nickName != null && nickName.trim().equals("null"))
							nickName = null;
						if (phoneNumber != null
								&& phoneNumber.trim().equals("null"))
							phoneNumber = null;

						cv.put("uuid", MyApplication.INSTANCE
								.getLocalMacAddress());
						cv.put("uid", customerId);
						cv.put("qubi", userInfo.getInt("qubi"));
						if (!TextUtils.isEmpty(nickName))
							cv.put("nickname", nickName);
						if (!TextUtils.isEmpty(phoneNumber))
							cv.put("phone_num", phoneNumber);
						DbService.save("user", cv);

						// parse time remain
						if (userInfo.optJSONArray("setMeals") != null) {
							JSONArray setMealsJsonArray = dataJson
									.getJSONArray("setMeals");
							// Only the first setMeals entry is read.
							JSONObject productJson = setMealsJsonArray
									.getJSONObject(0);
							MyApplication.remainQuantity = productJson
									.getInt("reserveQuantity");
							MyApplication.expireDate = productJson
									.getLong("expireTime");

							cv.clear();
							cv.put("remain_quantity",
									MyApplication.remainQuantity);
							cv.put("expire_time", MyApplication.expireDate);
							// Update-then-insert: the row with pid=1 is updated, and if none
							// matched it is inserted with pid 1, which is also recorded in
							// MyApplication.pid.
							int count = DbService.update("product", cv,
									"pid=1", null);
							if (count == 0) {
								MyApplication.pid = 1;
								cv.put("pid", 1);
								DbService.save("product", cv);
							}
						}

						// These statics are set after the database writes, so a throw earlier
						// leaves UID at 0 and the next response tries the save again.
						MyApplication.UID = userInfo.getInt("customerId");
						MyApplication.qubi = userInfo.getInt("qubi");
						if (!TextUtils.isEmpty(nickName))
							MyApplication.nickName = nickName;
						if (!TextUtils.isEmpty(phoneNumber))
							MyApplication.PHONENUM = phoneNumber;
					}
				}

				// 首页最新活动的title
				MyApplication.activity = dataJson.optString("activityTip");

				// Built into locals and assigned to mData at the end, so mData is only replaced by
				// a complete page.
				PageData pageData = new PageData();

				Album album;
				ArrayList<Album> topList = new ArrayList<Album>();
				ArrayList<Album> bottomList = new ArrayList<Album>();
				JSONObject albumJson;
				// slides fill topList for the carousel and albums fill bottomList for the rows;
				// name goes into both title and name, and a missing title gives an empty
				// description.
				for (int i = 0; i < topArray.length(); i++) {
					albumJson = topArray.getJSONObject(i);
					album = new Album();
					album.albumId = albumJson.getLong("albumId");
					album.recommandCoverUrl = albumJson.getString("pic");
					album.title = albumJson.getString("name");
					album.name = album.title;
					album.description = albumJson.optString("title");
					topList.add(album);
				}
				pageData.topList = topList;
				for (int i = 0; i < bottomArray.length(); i++) {
					albumJson = bottomArray.getJSONObject(i);
					album = new Album();
					album.albumId = albumJson.getLong("albumId");
					album.recommandCoverUrl = albumJson.getString("pic");
					album.title = albumJson.getString("name");
					album.name = album.title;
					album.description = albumJson.optString("title");
					bottomList.add(album);
				}
				pageData.bottomList = bottomList;
				mData = pageData;
				return true;
			} catch (Exception e) {

			}
			return false;
		}

		@Override
		protected void onStartLoading() {
			// Loads when content was marked changed or no data is held yet; otherwise no
			// background load starts.
			if (takeContentChanged() || mData == null) {
				DebugUtil.verbose(TAG, "onStartLoading() force refresh");
				forceLoad();
			}
		}
	}

	private void showRetry() {
		// The retry view replaces the loading view.
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.VISIBLE) {
			mRetryView.setVisibility(View.VISIBLE);
		}
		// 第一次进入时加载这条数据失败，显示提示
		boolean showTip = PrefsUtil.showTip();
		// The cast assumes the host is MainActivity.
		if (showTip) {
			((MainActivity) getActivity()).showFirstGuideTip();
		}
	}

	private void showLoading() {
		// The full-body loading view appears only while there are no rows; during a refresh with
		// content, the list stays and only the menu spinner shows.
		if (mAdapter2 == null || mAdapter2.getCount() == 0) {
			if (mLoadingView.getVisibility() != View.VISIBLE) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}
		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}
		mLoading = true;
		// A null action view means the spinner has not been set yet.
		if (mRefresh != null && mRefresh.getActionView() == null) {
			mRefresh.setActionView(R.layout.refresh_inprogress);
			mRefresh.expandActionView();
		}
	}

	private void showContents() {
		// The toast appears only for a refresh the user asked for.
		if (forceRefresh) {
			CommonUtils.showToastAtBottom(getActivity(), getActivity()
					.getString(R.string.load_finish));
		}
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}

		// The header is added once; later calls reuse the viewPager and indicator fields set here.
		if (mLv.getHeaderViewsCount() == 0) {
			View headerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.recommend_imageview_header_layout, mLv, false);
			viewPager = (ViewPager) headerView.findViewById(R.id.pager);
			// Pager height is 330/720 of the screen width, so 1080 gives 495.
			viewPager.getLayoutParams().height = MyApplication.sScreenWidth * 330 / 720;
			indicator = (CirclePageIndicator) headerView
					.findViewById(R.id.indicator);
			mLv.addHeaderView(headerView);
		}
		// A new adapter on each call makes getCount reflect the new topList; the indicator reports
		// page changes to this fragment, whose page callbacks are empty.
		viewPager.setAdapter(new TopPageAdapter(getChildFragmentManager(), this));
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(this);
		// Keeps up to five pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(5);

		// Auto-switching runs only with more than one page.
		if (viewPager != null
				&& viewPager.getAdapter() != null
				&& viewPager.getAdapter().getCount() > 1) {
			// stop the previous auto-switch loop before starting a new one
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			// Each message moves one page forward and wraps with the modulo, so with 4 pages index
			// 3 goes to (3+1)%4 = 0; it then posts the next message after the delay, so the loop
			// runs until its callbacks are removed.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					viewPager
							.setCurrentItem((viewPager.getCurrentItem() + 1)
									% viewPager.getAdapter().getCount());
					postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(0);
						}
					}, SWITCH_DELAY_IN_MILLONS);
				}
			};
			// Starts the loop; the first advance comes after six seconds.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, SWITCH_DELAY_IN_MILLONS);
		}

		// One adapter is kept for the fragment's life; it reads mData live, so calling setAdapter
		// again refreshes the rows.
		if (mAdapter2 == null) {
			mAdapter2 = new BottomAdapter(this);
		}
		mLv.setAdapter(mAdapter2);
	}

	@Override
	public Loader<PageData> onCreateLoader(int id, Bundle args) {
		// Runs on every loader creation, including restarts and retries.
		showLoading();
		if (args != null) {
			// Null args keep the previous forceRefresh.
			forceRefresh = args.getBoolean(FORCEREFRESH, false);
		}
		return new RecommendListLoader(getActivity(), forceRefresh);
	}

	@Override
	public void onLoadFinished(Loader<PageData> loader, PageData data) {
		mLoading = false;
		// A null result with content already shown is ignored; the retry view appears only if
		// nothing has ever loaded.
		if (data == null) {
			if (mData == null) {
				showRetry();
			}
		} else {
			mData = data;
			showContents();
		}
		if (mRefresh != null) {
			mRefresh.setActionView(null);
		}
		// Reset so the next load that is not forced neither shows the toast nor bypasses the
		// cache.
		forceRefresh = false;
	}

	@Override
	public void onLoaderReset(Loader<PageData> loader) {
	}

	/**
	 * Holds both lists filled by parseJson; the fields are package-private and read directly by
	 * the adapters and click handlers.
	 */
	public static class PageData {
		ArrayList<Album> topList;
		ArrayList<Album> bottomList;
	}

	private static class BottomAdapter extends BaseAdapter {
		private NewRecommendFragment mFragment;

		public BottomAdapter(NewRecommendFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mFragment.mData != null && mFragment.mData.bottomList != null) {
				boolean divisibleBy3 = mFragment.mData.bottomList.size() % 3 == 0 ? true
						: false;
				count = mFragment.mData.bottomList.size() / 3;
				if (!divisibleBy3) {
					count++;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item object; the position is enough for getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Sizing and listeners are set only on newly inflated views; recycled views keep them.
			if (convertView == null) {
				convertView = LayoutInflater.from(mFragment.getActivity())
						.inflate(R.layout.tab1_list_item, parent, false);
				ViewHolder holder = new ViewHolder();
				convertView.setTag(holder);
				// Top and side padding only, no bottom padding.
				convertView.setPadding(BIGPADDING, BIGPADDING, BIGPADDING, 0);
				holder.mfv1 = (FrameLayout) convertView
						.findViewById(R.id.first_category);
				holder.mfv2 = (FrameLayout) convertView
						.findViewById(R.id.sec_category);
				holder.mfv3 = (FrameLayout) convertView
						.findViewById(R.id.third_category);
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.mfv1
						.getLayoutParams();
				llp.height = height;
				holder.mfv1.setLayoutParams(llp);

				llp = (LinearLayout.LayoutParams) holder.mfv2.getLayoutParams();
				llp.height = height;
				holder.mfv2.setLayoutParams(llp);

				llp = (LinearLayout.LayoutParams) holder.mfv3.getLayoutParams();
				llp.height = height;
				holder.mfv3.setLayoutParams(llp);

				holder.mIv1 = (ImageView) convertView
						.findViewById(R.id.item1_cover);
				holder.mIv2 = (ImageView) convertView
						.findViewById(R.id.item2_cover);
				holder.mIv3 = (ImageView) convertView
						.findViewById(R.id.item3_cover);

				holder.mTv1 = (TextView) convertView
						.findViewById(R.id.item1_title);
				holder.mTv2 = (TextView) convertView
						.findViewById(R.id.item2_title);
				holder.mTv3 = (TextView) convertView
						.findViewById(R.id.item3_title);

				// each image view's size
				int padding = (int) mFragment.getResources().getDimension(
						R.dimen.imagebtn_padding);
				DebugUtil.verbose(TAG, "padding=" + padding);
				// Each cover is set to the width and height computed in onCreate.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.mIv1
						.getLayoutParams();
				lp.width = width;
				lp.height = height;
				holder.mIv1.setLayoutParams(lp);
				lp = (FrameLayout.LayoutParams) holder.mIv2.getLayoutParams();
				lp.width = width;
				lp.height = height;
				holder.mIv2.setLayoutParams(lp);
				lp = (FrameLayout.LayoutParams) holder.mIv3.getLayoutParams();
				lp.width = width;
				lp.height = height;
				holder.mIv3.setLayoutParams(lp);

				FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) holder.mTv1
						.getLayoutParams();
				// Titles are inset by padding on each side and are 40/720 of the screen width tall
				// (60 for 1080); only the first gets a left margin and only the third a right
				// margin.
				lp1.width = width - 2 * padding;
				lp1.height = MyApplication.sScreenWidth * 40 / 720;
				lp1.leftMargin = padding;
				lp1.bottomMargin = padding;
				holder.mTv1.setLayoutParams(lp1);

				lp1 = (FrameLayout.LayoutParams) holder.mTv2.getLayoutParams();
				lp1.width = width - 2 * padding;
				lp1.height = MyApplication.sScreenWidth * 40 / 720;
				lp1.bottomMargin = padding;
				holder.mTv2.setLayoutParams(lp1);

				lp1 = (FrameLayout.LayoutParams) holder.mTv3.getLayoutParams();
				lp1.width = width - 2 * padding;
				lp1.height = MyApplication.sScreenWidth * 40 / 720;
				lp1.rightMargin = padding;
				lp1.bottomMargin = padding;
				holder.mTv3.setLayoutParams(lp1);

				// Clicks go to the fragment's onClick, which reads the tag set below.
				holder.mIv1.setOnClickListener(mFragment);
				holder.mIv2.setOnClickListener(mFragment);
				holder.mIv3.setOnClickListener(mFragment);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Album album;
			// The first cell is always filled, because position < getCount implies position*3 <
			// size.
			final int listLength = mFragment.mData.bottomList.size();
			album = mFragment.mData.bottomList.get(position * 3);
			MyApplication.INSTANCE.imageWorker
					.setLoadingImage(R.drawable.cover_loading);
			MyApplication.INSTANCE.imageWorker.loadImage(album.recommandCoverUrl, holder.mIv1);
			holder.mTv1.setText(album.title);
			// Tags hold bottomList indices for onClick; the second and third tags are set even
			// when those cells are hidden.
			holder.mIv1.setTag(position * 3);

			// With 7 albums, row 2 holds only index 6, so indices 7 and 8 are hidden; INVISIBLE
			// keeps their space, so the first cell keeps its place.
			if (position * 3 + 1 < listLength) {
				album = mFragment.mData.bottomList.get(position * 3 + 1);
				if (holder.mIv2.getVisibility() != View.VISIBLE) {
					holder.mIv2.setVisibility(View.VISIBLE);
				}
				MyApplication.INSTANCE.imageWorker.loadImage(album.recommandCoverUrl, holder.mIv2);
				if (holder.mTv2.getVisibility() != View.VISIBLE) {
					holder.mTv2.setVisibility(View.VISIBLE);
				}
				holder.mTv2.setText(album.title);
				holder.mfv2.setVisibility(View.VISIBLE);
			} else {
				holder.mfv2.setVisibility(View.INVISIBLE);
			}
			holder.mIv2.setTag(position * 3 + 1);

			if (position * 3 + 2 < listLength) {
				album = mFragment.mData.bottomList.get(position * 3 + 2);
				if (holder.mIv3.getVisibility() != View.VISIBLE) {
					holder.mIv3.setVisibility(View.VISIBLE);
				}
				MyApplication.INSTANCE.imageWorker.loadImage(album.recommandCoverUrl, holder.mIv3);
				if (holder.mTv3.getVisibility() != View.VISIBLE) {
					holder.mTv3.setVisibility(View.VISIBLE);
				}
				holder.mTv3.setText(album.title);
				holder.mfv3.setVisibility(View.VISIBLE);
			} else {
				holder.mfv3.setVisibility(View.INVISIBLE);
			}
			holder.mIv3.setTag(position * 3 + 2);
			return convertView;
		}

		/**
		 * Cached in convertView's tag so recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			ImageView mIv1, mIv2, mIv3;
			FrameLayout mfv1, mfv2, mfv3;
			TextView mTv1, mTv2, mTv3;
		}
	}

	// ViewPager Adapter
	private static class TopPageAdapter extends FragmentPagerAdapter {
		/**
		 * Used to read mData live on each call.
		 */
		private NewRecommendFragment fragment;

		public TopPageAdapter(FragmentManager fm, NewRecommendFragment fragment) {
			super(fm);
			this.fragment = fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a TopPageFragment built from a cover URL and its position, which comes
			// back through the ImageClickListener onClick(int).
			return TopPageFragment.getInstance(fragment.mData.topList.get(
					position).recommandCoverUrl, position);
		}

		@Override
		public int getCount() {
			// This adapter is created only in showContents, after mData is set.
			return fragment.mData.topList.size();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onClick(int position) {
		// Called by carousel pages; out-of-range positions or missing data are ignored.
		if (position < 0 || mData == null || mData.topList == null
				|| position >= mData.topList.size()) {
			return;
		}
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		Album album = mData.topList.get(position);
		intent.putExtra("extra_albumid", album.albumId);
		intent.putExtra("extra_albumname", album.name);
		startActivity(intent);
	}
}
