/*
 * Shows recommended apps as a two-column list under a sliding header, loading pages through one
 * loader with id 0. The loader reads paging state (page, flag, nextPage, forceRefresh, totalSize)
 * from the fragment through a weak reference. A first, non-refresh load may come from a cached
 * JSON file; otherwise it comes from the network, and a successful page 1 is written back to that
 * file. onLoadFinished adopts, appends or replaces mData and feeds both adapters. Each
 * restartLoader call is followed by onContentChanged, so the new loader's onStartLoading sees the
 * pending change and forces a load.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.RecommendAppActivity;
import com.dorvalor.android.rocket.widget.RecyclingBitmapDrawable;
import com.dorvalor.rocket.entity.RecommendApp;
import com.dorvalor.rocket.entity.RecommendAppSlideItem;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.vpi.CirclePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppFragment extends SherlockFragment implements
		AbsListView.OnScrollListener, View.OnClickListener, TopPageFragment.ImageClickListener,
		LoaderManager.LoaderCallbacks<RecommendAppFragment.PageData> {

	private static final String TAG = RecommendAppFragment.class
			.getSimpleName();

	/**
	 * Number of apps requested per page from NetApi.getRecommendApp.
	 */
	private static final int PAGE_SIZE = 20;

	Resources resources;
	private MenuItem mRefresh;

	
	/**
	 * Page index starting at 1; onScroll increments it and resetData puts it back to 1.
	 */
	private int page = 1;
	/**
	 * Sent with each request; 1 for a first load or refresh, 0 once onScroll asks for a later
	 * page.
	 */
	private int flag = 1;

	/**
	 * Set by onScroll; while true, loadInBackground skips the cache file and goes to the network.
	 */
	private boolean nextPage = false;
	/**
	 * Keeps onScroll from starting a second load while one is pending; cleared at the start of
	 * onLoadFinished.
	 */
	private boolean isLoading = false;
	/**
	 * Set by the refresh menu item; makes the loader skip the cache, and makes onLoadFinished
	 * replace the shown data instead of appending to it.
	 */
	private boolean forceRefresh = false;

	/**
	 * Server-reported total item count, written by parseJson only while it is 0; onScroll loads
	 * more only while it exceeds the number of items loaded.
	 */
	private int totalSize;

	private ListView mLv;
	private View mFooterView;
	private Button mReloadBtn;
	private View mLoadingView;
	private View mRetryView;
	private ViewPager viewPager;

	/**
	 * Data on screen; later pages are appended into its bottomList, which the list adapter shares.
	 */
	private PageData mData;

	SlidePageAdapter topAdapter;
	AppRecommendAdapter bottomAdapter;

	private CirclePageIndicator indicator;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loader reads this fragment's fields, so it is destroyed along with the view; a
		// recreated view then starts again from page 1 with new adapters.
		getLoaderManager().destroyLoader(0);
		mData = null;
		bottomAdapter = null;
		topAdapter = null;
		resetData();
		mLv = null;
		viewPager = null;
		mLoadingView = null;
		mRetryView = null;
		indicator = null;
		mFooterView = null;
		mReloadBtn = null;
	}

	DisplayImageOptions optionsBottom;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		optionsBottom = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_screen_default)
				.showImageForEmptyUri(R.drawable.app_screen_default)
				.showImageOnFail(R.drawable.app_screen_default)
				.cacheInMemory(true).cacheOnDisc(true).build();
		// initLoader can hand back an existing loader without loading again; onContentChanged
		// forces a load now if the loader has started, or marks it for onStartLoading.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().getLoader(0).onContentChanged();
		// Lets onCreateOptionsMenu show the progress view if the menu is built after this point.
		isLoading = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_refresh) {
			// The progress view stays until onLoadFinished clears it.
			mRefresh.setActionView(R.layout.refresh_inprogress);
			forceRefresh = true;
			// 刷新
			resetData();
			getLoaderManager().restartLoader(0, null, this);
			getLoaderManager().getLoader(0).onContentChanged();

		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void resetData() {
		page = 1;
		flag = 1;
		totalSize = 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recommend_page_menu, menu);
		mRefresh = menu.findItem(R.id.menu_refresh);
		if (isLoading) {// 正在刷新
			mRefresh.setActionView(R.layout.refresh_inprogress);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		resources = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugUtil.verbose(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.tab1_layout, container, false);
		mLv = (ListView) view.findViewById(R.id.recommend_list);
		// With both pause flags false, image loading continues while scrolling; the listener also
		// passes scroll events on to this fragment.
		mLv.setOnScrollListener(new PauseOnScrollListener(
				MyApplication.imageLoader, false, false, this));
		mFooterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.footer, null);
		mReloadBtn = ((Button) mFooterView.findViewById(R.id.loading_more_btn));
		mReloadBtn.setOnClickListener(this);
		mLoadingView = view.findViewById(R.id.loading);
		mRetryView = view.findViewById(R.id.retry_container);
		view.findViewById(R.id.retry_btn).setOnClickListener(this);

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.recommend_imageview_header_layout, mLv, false);
		viewPager = (ViewPager) headerView.findViewById(R.id.pager);
		// Height scales from a 720-pixel reference width: a 1080 px wide screen gives 1080 * 330 /
		// 720 = 495 px.
		viewPager.getLayoutParams().height = MyApplication.sScreenWidth * 330
				/ 720;
		indicator = (CirclePageIndicator) headerView
				.findViewById(R.id.indicator);
		mLv.addHeaderView(headerView);
		return view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts list rows down to the bottom of the visible area, excluding the header. With 1
		// header, first 0 and 12 visible, last is 11, which reaches an adapter holding 10 rows.
		int last = firstVisibleItem + visibleItemCount;
		last = last - mLv.getHeaderViewsCount();
		if (bottomAdapter != null && last >= (bottomAdapter.getCount())) {
			// A footer that is already added marks a page request in flight. Example: total 45
			// with 20 loaded requests page 2.
			if (!isLoading && mLv.getFooterViewsCount() == 0
					&& totalSize > mData.bottomList.size()) {
				mLv.addFooterView(mFooterView);
				// load more data
				page++;
				flag = 0;
				nextPage = true;
				isLoading = true;
				getLoaderManager().restartLoader(0, null, this);
				getLoaderManager().getLoader(0).onContentChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The retry view's button reloads with the current page and flag.
		if (v.getId() == R.id.retry_btn) {
			showLoading();
			isLoading = true;
			getLoaderManager().restartLoader(0, null, this);
			getLoaderManager().getLoader(0).onContentChanged();
		} else if (v == mReloadBtn) {
			// The footer button retries the page that failed; page was already incremented, so the
			// same page is requested again.
			getLoaderManager().restartLoader(0, null, this);
			getLoaderManager().getLoader(0).onContentChanged();
			isLoading = true;
			mReloadBtn.setVisibility(View.GONE);
			mFooterView.findViewById(R.id.list_footer_progress).setVisibility(
					View.VISIBLE);
		} else {
			// 跳转RecommendAppActivity
			Intent intent = new Intent(getActivity(),
					RecommendAppActivity.class);

			// getView tags each item with its index in bottomList.
			int position = (Integer) v.getTag();
			if (mData != null && mData.bottomList.size() > 0) {
				intent.putExtra("extra_data", mData.bottomList.get(position));
				startActivity(intent);
			}
		}

	}

	private void showLoading() {
		mLv.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mRetryView.setVisibility(View.GONE);
	}

	@Override
	public Loader<PageData> onCreateLoader(int id, Bundle args) {
		return new AppRecommendLoader(getActivity(), new WeakReference<RecommendAppFragment>(this));
	}

	@Override
	public void onLoadFinished(Loader<PageData> loader, PageData data) {
		isLoading = false;
		DebugUtil.verbose(TAG, "onLoadFinished data" + data);
		if (data == null || data.bottomList == null
				|| data.bottomList.size() <= 0) {
			// 无数据
			if (forceRefresh) {
				CommonUtils.showToastAtBottom(getActivity(), getActivity()
						.getString(R.string.refresh_failure));
			}
			// With nothing shown yet, the retry view replaces the list; otherwise the footer swaps
			// its progress bar back to the reload button.
			if (mData == null) {
				showRetryView();
			} else {
				mReloadBtn.setVisibility(View.VISIBLE);
				mFooterView.findViewById(R.id.list_footer_progress)
						.setVisibility(View.GONE);
			}
		} else {
			// 有数据
			mLv.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
			mRetryView.setVisibility(View.GONE);
			
			if(forceRefresh) {
				// Drops the old data so the refreshed result is adopted as new, not appended.
				resetPageData();
				CommonUtils.showToastAtBottom(getActivity(), getActivity().getString(R.string.load_finish));
			}
			
			if (mData == null) {
				mData = data;
			} else {
				// bottomAdapter holds this same list, so appending is enough for
				// notifyDataSetChanged to show the new rows.
				mData.bottomList.addAll(data.bottomList);
			}

			if (bottomAdapter == null) {
				bottomAdapter = new AppRecommendAdapter(mData.bottomList, new WeakReference<RecommendAppFragment>(this));
				mLv.setAdapter(bottomAdapter);
			} else {
				// After a refresh the adapter still points at the old list, which resetPageData
				// emptied, so it is given the new one.
				if (!forceRefresh || mData.bottomList == null) {
					bottomAdapter.notifyDataSetChanged();
				} else {
					bottomAdapter.setDataList(mData.bottomList);
				}
				
				if (mLv.getFooterViewsCount() > 0) {
					// Removing the footer is what allows onScroll to request the next page.
					mLv.removeFooterView(mFooterView);
				}

			}

			// Only the topList of the adopted result is shown; pages appended afterwards add
			// bottom items only.
			if (topAdapter == null) {
				topAdapter = new SlidePageAdapter(getChildFragmentManager(), mData.topList);
				viewPager.setAdapter(topAdapter);
				indicator.setViewPager(viewPager);
			} else {
				if (!forceRefresh || mData.topList == null) {
					topAdapter.notifyDataSetChanged();
				} else {
					topAdapter.setDataList(mData.topList);
				}
			}
		}

		// The refresh spinner is cleared whether or not data arrived.
		if (forceRefresh) {
			forceRefresh = false;
			if(mRefresh != null) {
				mRefresh.setActionView(null);
			}
		}
	}
	
	
	/**
	 * Empties the old lists in place, which also empties them in adapters that still hold them
	 * until setDataList, then drops mData so the next result is adopted whole.
	 */
	private void resetPageData() {
		if(mData != null) {
			if(mData.bottomList != null) {
				mData.bottomList.clear();
				mData.bottomList = null;
			}
			if(mData.topList != null) {
				mData.topList.clear();
				mData.bottomList = null;
			}
			
			mData = null;
		}
	}

	/**
	 * Shows the retry view above the list when no data has been shown yet.
	 */
	private void showRetryView() {
		mRetryView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		mLv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<PageData> loader) {
	}

	/**
	 * Holds the fragment weakly; if it has been collected, loadInBackground returns a PageData
	 * with null lists, which onLoadFinished treats as no data.
	 */
	static class AppRecommendLoader extends AsyncTaskLoader<PageData> {
		private WeakReference<RecommendAppFragment> fragmentRef;

		public AppRecommendLoader(Context context, WeakReference<RecommendAppFragment> fragmentRef) {
			super(context);
			this.fragmentRef = fragmentRef;
		}

		@Override
		public PageData loadInBackground() {
			PageData mData = new PageData();

			// 优先从json文件获取
			File jsonFile = FileUtils.getHomeJsonFile(getContext(), 5);
			RecommendAppFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// 缓存文件一小时内有效
				if (!fragment.nextPage && !fragment.forceRefresh
						&& jsonFile != null && jsonFile.exists()
						&& jsonFile.length() > 0
						&& ((System.currentTimeMillis() - jsonFile
								.lastModified()) < 3600000L)) {
					parseJson(jsonFile, mData);
					if (mData != null && mData.bottomList != null && mData.bottomList.size() > 0) {
						return mData;
					}
				}

				// Uses the fragment's page and flag as they are at load time.
				String jsonStr = NetApi.getRecommendApp(fragment.page, PAGE_SIZE,
						fragment.flag);
				boolean success = parseJson(jsonStr, mData);
				// Only page 1 is written, so the cache always holds a first page.
				if (success && fragment.page == 1) {
					// 写json文件
					FileUtils.writeToFile(jsonStr, jsonFile);
				}
			}

			return mData;
		}

		/**
		 * The default onStartLoading does nothing, so without this check a restarted loader would
		 * not load; the pending change comes from onContentChanged.
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			
			if (takeContentChanged()) {
				DebugUtil.verbose(TAG, "forceLoad");
				forceLoad();
			}
		}

		/**
		 * Only exceptions that escape, such as a failed read, delete the file; a JSON error is
		 * caught inside the string overload and leaves the file in place.
		 */
		private void parseJson(File jsonFile, PageData mData) {
			try {
				String jsonStr = FileUtils.getFileContent(jsonFile);
				parseJson(jsonStr, mData);
			} catch (Exception e) {
				jsonFile.delete();
			}
		}

		/**
		 * Appends parsed items into the lists of mData, creating them when they are null. It
		 * returns true once "data.list" parses, and false on a JSONException, keeping any items
		 * already added.
		 */
		private boolean parseJson(String jsonStr, PageData mData) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				jsonObject = jsonObject.getJSONObject("data");
				RecommendAppFragment fragment = fragmentRef.get();
				// Only the first response after resetData sets the total.
				if (fragment != null && fragment.totalSize == 0) {
					fragment.totalSize = jsonObject.optInt("total", 0);
				}
				if (mData == null) {
					mData = new PageData();
				}
				if (mData.topList == null) {
					mData.topList = new ArrayList<RecommendAppSlideItem>();
				}

				if (mData.bottomList == null) {
					mData.bottomList = new ArrayList<RecommendApp>();
				}

				// 底部列表
				JSONArray bottomJsonArr = jsonObject.getJSONArray("list");
				for (int i = 0; i < bottomJsonArr.length(); i++) {
					RecommendApp tmpDate = new RecommendApp();
					JSONObject obj = bottomJsonArr.getJSONObject(i);
					RecommendApp.parseJsonObject(obj, tmpDate);
					mData.bottomList.add(tmpDate);
				}

				// 顶部幻灯片
				JSONArray topJsonArr = jsonObject.optJSONArray("recommend");
				// A missing or empty "recommend" array still counts as success and leaves topList
				// empty.
				if (topJsonArr == null || topJsonArr.length() <= 0) {
					return true;
				}
				for (int i = 0; i < topJsonArr.length(); i++) {
					RecommendAppSlideItem tmpDate = new RecommendAppSlideItem();
					JSONObject obj = topJsonArr.getJSONObject(i);
					RecommendAppSlideItem.parseJsonObject(obj, tmpDate);
					mData.topList.add(tmpDate);
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * Each row shows two apps: row p shows dataList items 2p and 2p+1.
	 */
	static class AppRecommendAdapter extends BaseAdapter {
		private WeakReference<RecommendAppFragment> weakRef;

		private ArrayList<RecommendApp> dataList;

		public AppRecommendAdapter(ArrayList<RecommendApp> dataList,
				WeakReference<RecommendAppFragment> fragmentRef) {
			this.dataList = dataList;
			this.weakRef = fragmentRef;
		}

		// 每行显示两个应用
		@Override
		public int getCount() {
			if (dataList == null) {
				return 0;
			}
			// Rounds up, so 5 apps give 3 rows, the last with only a left item.
			return dataList.size() % 2 == 0 ? dataList.size() / 2 : dataList
					.size() / 2 + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns only the left app of the row.
			return dataList.get(position * 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setDataList(ArrayList<RecommendApp> dataList) {
			this.dataList = dataList;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = null;
			final RecommendAppFragment fragment = weakRef.get();
			if (fragment != null) {
				if (convertView == null) {
					convertView = LayoutInflater
							.from(fragment.getActivity()).inflate(
									R.layout.app_recommend_item, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.leftTv = (TextView) convertView
							.findViewById(R.id.first_recommend);
					viewHolder.rightTv = (TextView) convertView
							.findViewById(R.id.sec_recommend);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				final ViewHolder holder = viewHolder;

				RecommendApp dataItem = dataList.get(position * 2);
				viewHolder.leftTv.setText(dataItem.name);
				viewHolder.leftTv.setOnClickListener(fragment);
				// Clicks reach the fragment's onClick, which reads this index back to pick the
				// app.
				viewHolder.leftTv.setTag(position * 2);

				// Both sides start with the same placeholder sized from the 720 reference: on a
				// 1080 px screen, 1080 * 338 / 720 = 507 by 1080 * 196 / 720 = 294.
				Drawable defaultDrawable = fragment.resources
						.getDrawable(R.drawable.app_default_bg);
				int width = MyApplication.sScreenWidth * 338 / 720;
				int height = MyApplication.sScreenWidth * 196 / 720;
				defaultDrawable.setBounds(0, 0, width, height);
				viewHolder.leftTv.setCompoundDrawables(null, defaultDrawable,
						null, null);
				viewHolder.rightTv.setCompoundDrawables(null, defaultDrawable,
						null, null);
				
				final int width2 = width;
				final int height2 = height;
				// The listener writes to the holder captured here, but only while the row still
				// shows the app whose cover was requested.
				final String leftUrl = dataItem.coverUrl;
				holder.leftUrl = leftUrl;
				MyApplication.imageLoader.loadImage(dataItem.coverUrl,
						fragment.optionsBottom,
						new SimpleImageLoadingListener() {
							private View mView;

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								super.onLoadingStarted(imageUri, view);
								mView = view;
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (!TextUtils.equals(leftUrl, holder.leftUrl)) {
									return;
								}
								Drawable drawable = new RecyclingBitmapDrawable(
										fragment.resources, loadedImage);
								drawable.setBounds(0, 0, width2, height2);
								holder.leftTv.setCompoundDrawables(null,
										drawable, null, null);
							}

						});

				// True when a right item exists: with 5 apps and row 2, 5 >= 6 fails, so the right
				// side is hidden.
				if (dataList.size() >= (position + 1) * 2) {
					RecommendApp dataSecItem = dataList.get(position * 2 + 1);
					viewHolder.rightTv.setVisibility(View.VISIBLE);
					viewHolder.rightTv.setText(dataSecItem.name);
					viewHolder.rightTv.setOnClickListener(fragment);
					viewHolder.rightTv.setTag(position * 2 + 1);
					final int width3 = width;
					final int height3 = height;
					final String rightUrl = dataSecItem.coverUrl;
					// As on the left, a right-side image is applied only if the row still shows
					// this URL.
					holder.rightUrl = rightUrl;
					MyApplication.imageLoader.loadImage(dataSecItem.coverUrl,
							fragment.optionsBottom,
							new SimpleImageLoadingListener() {
								private View mView;

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									super.onLoadingStarted(imageUri, view);
									mView = view;
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (!TextUtils.equals(rightUrl, holder.rightUrl)) {
										return;
									}
									Drawable drawable = new RecyclingBitmapDrawable(
											fragment.resources, loadedImage);
									drawable.setBounds(0, 0, width3, height3);
									holder.rightTv.setCompoundDrawables(
											null, drawable, null, null);
								}

							});
				} else {
					// Clearing the URL makes pending right-side callbacks for earlier data do
					// nothing; INVISIBLE keeps the left item's width.
					holder.rightUrl = null;
					viewHolder.rightTv.setVisibility(View.INVISIBLE);
				}

				// Side padding is 9/720 of the screen width, e.g. 1080 * 9 / 720 = 13 px after
				// integer division.
				convertView.setPadding(
						MyApplication.sScreenWidth * 9 / 720,
						convertView.getPaddingTop(),
						MyApplication.sScreenWidth * 9 / 720,
						convertView.getPaddingBottom());

				view = convertView;
			}

			return view;
		}

		/**
		 * The URL fields record the cover each side currently expects.
		 */
		static class ViewHolder {
			public TextView leftTv;
			public TextView rightTv;
			public String leftUrl;
			public String rightUrl;
		}

	}

	/**
	 * Receives a slide index from the header pages and opens the details for that slide item.
	 */
	@Override
	public void onClick(int index) {
		Intent intent = new Intent(getActivity(), RecommendAppActivity.class);
		if (mData != null && mData.topList.size() > 0) {
			intent.putExtra("extra_data", mData.topList.get(index));
			startActivity(intent);
		}
	}

	/**
	 * One load result; both lists stay null until parseJson fills them.
	 */
	static class PageData {
		ArrayList<RecommendAppSlideItem> topList;
		ArrayList<RecommendApp> bottomList;
	}

	private static class SlidePageAdapter extends FragmentPagerAdapter {

		private ArrayList<RecommendAppSlideItem> dataList;

		public SlidePageAdapter(FragmentManager fm, ArrayList<RecommendAppSlideItem> dataList) {
			super(fm);
			this.dataList = dataList;
		}

		@Override
		public Fragment getItem(int position) {
			return TopPageFragment.getInstance(
					dataList.get(position).coverUrl, position);
		}

		/**
		 * Increased by each setDataList and placed in the high 32 bits of getItemId.
		 * FragmentPagerAdapter builds fragment tags from the item id, so pages from a new list
		 * never reuse fragments from the old one; generation 1, position 2 gives id 4294967298.
		 */
		private int generation;

		public void setDataList(ArrayList<RecommendAppSlideItem> dataList) {
			this.dataList = dataList;
			generation++;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return ((long) generation << 32) | position;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as gone, so ViewPager recreates all pages on each
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

	}

}
