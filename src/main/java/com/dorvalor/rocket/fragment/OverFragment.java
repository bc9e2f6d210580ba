/*
 * Shows a paged, pull-to-refresh list of albums that come from a search request for one fixed
 * keyword, and opens an album's detail screen when a row is tapped. GetOverTask does the work on a
 * background thread. For the first page it can load a cache file, and otherwise it requests 20
 * entries per page and hands the response to parseJson. parseJson fills tempList and then posts a
 * Runnable to refreshHandler. On the main thread, that Runnable merges the entries into dataList
 * and calls refreshView, which sets up the adapter and the footer. Scrolling to the last row loads
 * the next page, and pulling the list down reloads page 1 without using the cache.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.db.UserData;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完结tab
 * 
 */
public class OverFragment extends RetryFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	private static final String TAG = DebugUtil.makeTag(OverFragment.class);

	private ListView hotListView;
	private ArrayList<AlbumEntity> dataList = new ArrayList<AlbumEntity>();
	/**
	 * 1-based page number. Each page starts at offset (pageIndex - 1) * 20.
	 */
	private volatile int pageIndex = 1;
	/**
	 * Taken from the response's "next" field, where 1 means more pages exist. While true it keeps
	 * the footer and allows auto-loading.
	 */
	private volatile boolean hasNext = true;
	/**
	 * Blocks a second request from the reload button or from scrolling while one is running.
	 */
	private volatile boolean isLoading = false;
	/**
	 * Entries of the most recently parsed response, before they are copied into dataList on the
	 * main thread.
	 */
	private volatile LinkedList<AlbumEntity> tempList = new LinkedList<AlbumEntity>();

	private View mFooterView;
	private AlbumListAdapter mAdapter;
	private int mScreenWidth;
	private DisplayImageOptions options;

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Set by a pull-to-refresh. It skips the cache, and it makes onPostExecute end the refresh
	 * animation.
	 */
	private volatile boolean isForceRefresh = false;
	private int startIndex = 0;
	private int categoryId = -1;
	private File jsonFile;
	private GetOverTask mTask;
	private Button mReloadBtn;
	private String keyWord = "完结";
	private View loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover_loading)
				.showImageForEmptyUri(R.drawable.cover_loading)
				.showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		// The keyword is encoded once here so it can go into the request. UTF-8 is a charset every
		// Java platform must support.
		try {
			keyWord = URLEncoder.encode(keyWord,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.hot_tab_layout, container, false);
		loading = view.findViewById(R.id.loading);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(this);
		hotListView = mPullRefreshListView.getRefreshableView();
		hotListView.setOnScrollListener(this);
		hotListView.setOnItemClickListener(this);
		// The footer is inflated without a parent and is attached later by refreshView. Its reload
		// button is handled by onClick below.
		mFooterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.footer, null);
		mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
		mReloadBtn.setOnClickListener(this);
		setUpRetryView(view);
		return view;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mReloadBtn) {
			// Re-requests the current pageIndex, which is the page whose load failed.
			if (!isLoading) {
				showLoadingProgress();
				mTask = new GetOverTask();
				mTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DebugUtil.logVerbose(TAG, "onAttach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onActivityCreated");
		mScreenWidth = ViewUtils.getScreenWidth(getActivity());
		DebugUtil.logVerbose(TAG,"dataList size=="+dataList.size());
		// dataList is a field of the fragment, so it outlives the view. When the view is rebuilt
		// and data is already there, only the views are set up again.
		if (dataList.size() == 0) {
			DebugUtil.logVerbose(TAG,"dataList size 0 request data");
			mTask = new GetOverTask();
			mTask.execute();
		} else {
			refreshView();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DebugUtil.logVerbose(TAG, "onDestroyView");
		// The adapter belonged to the old ListView. Clearing it makes refreshView create one for
		// the new view.
		mAdapter = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DebugUtil.logVerbose(TAG, "onDetach");
	}

	private class GetOverTask extends AsyncTask<Void, Void, String> {
		private String result;

		@Override
		protected String doInBackground(Void... params) {
			isLoading = true;
			jsonFile = FileUtils.getHomeJsonFile(getActivity(),"over");
			// The cache is used only for the first page of a load that is not forced.
			if(pageIndex==1&&!isForceRefresh){
				if (jsonFile != null && jsonFile.length() > 0) {
					DebugUtil.logVerbose(TAG, "cache file exists");
					// Even a stale cache is shown right away, because parseJson already posts its
					// entries. The network response below then replaces them.
					boolean hasData = parseJson(jsonFile);
					if (hasData) {
						// Three hours is 10,800,000 ms. Only a cache at most that old ends the
						// task without a network request.
						if (System.currentTimeMillis() - jsonFile.lastModified() <= 3 * 60 * 60 * 1000) {
							result = "success";
							DebugUtil.logVerbose(TAG, "refresh from cache");
							return result;
						}
					}
				}
			}
			// Example: pageIndex 3 gives startIndex 40.
			startIndex = (pageIndex - 1) * 20;
			String responseData = NetApi.getSearchData(Long
					.parseLong(UserData.requestUserData(getActivity())),
					UserData.getUUId(getActivity()), keyWord, startIndex,
					categoryId);

			DebugUtil.logVerbose(TAG, "response data==" + responseData);
			boolean hasData = parseJson(responseData);
			if (hasData) {
				result = "success";
				if (pageIndex == 1) {
					// Only page 1 is written, so the cache always holds the newest first page.
					FileUtils.writeToFile(responseData, jsonFile);
				}
			}
			// Stays null when parsing failed. onPostExecute does not look at it.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			isLoading = false;
			// The pull-to-refresh animation is ended only for a forced refresh. A normal load only
			// hides the loading view.
			if (isForceRefresh) {
				isForceRefresh = false;
				mPullRefreshListView.onRefreshComplete();
			}
		}

	}

	@Override
	protected void doRetry() {
		mTask = new GetOverTask();
		mTask.execute();
		showLoading();
		hotListView.setVisibility(View.GONE);
	}

	@Override
	public void refreshView() {
		DebugUtil.logVerbose(TAG, "refreshView");
		showContent();
		hotListView.setVisibility(View.VISIBLE);
		// The footer is added only while more pages exist, it is not attached yet, and the list
		// has more than 5 entries. Example: 20 entries with next=1 adds it. next=0 removes it.
		if (hasNext && hotListView.getFooterViewsCount() == 0
				&& dataList.size() > 5) {
			hotListView.addFooterView(mFooterView);
		} else if (!hasNext) {
			hotListView.removeFooterView(mFooterView);
		}
		// The adapter is created once per view. Later changes reach it through
		// notifyDataSetChanged in parseJson's Runnable.
		if (mAdapter == null) {
			mAdapter = new AlbumListAdapter(getActivity(), mScreenWidth,
					dataList, options);
			hotListView.setAdapter(mAdapter);
		}
	}

	public boolean parseJson(File jsonFile) {
		String content = FileUtils.getFileContent(jsonFile);
		return parseJson(content);
	}

	/**
	 * Runs on the background thread and returns true only when the response code is 101. Every
	 * view change is posted to refreshHandler instead of being made here.
	 */
	public boolean parseJson(String content) {
		boolean success = false;
		try {
			JSONObject contentData = new JSONObject(content);
			int code = contentData.getInt("code");
			if (code == 101) {
				success = true;
				tempList.clear();
				JSONObject dataObject = contentData.getJSONObject("data");
				hasNext = dataObject.getInt("next") == 1 ? true : false;
				// "spread" is optional, and its entries come first with isTop set. "list" is
				// required, so without it a JSONException goes to the catch below.
				JSONArray spreadArray = dataObject.optJSONArray("spread");
				JSONArray nonSpreadArray = dataObject.getJSONArray("list");
				if (spreadArray != null) {
					for (int i = 0; i < spreadArray.length(); i++) {
						AlbumEntity entity = AlbumEntity
								.parseAlbumEntity(spreadArray.getJSONObject(i));
						entity.isTop = true;
						tempList.add(entity);
					}
				}
				for (int i = 0; i < nonSpreadArray.length(); i++) {
					AlbumEntity entity = AlbumEntity
							.parseAlbumEntity(nonSpreadArray.getJSONObject(i));
					entity.isTop = false;
					tempList.add(entity);
				}
				// A snapshot is taken because tempList is cleared by the next parse, which may run
				// before this Runnable does.
				final ArrayList<AlbumEntity> pageList = new ArrayList<AlbumEntity>(tempList);
				refreshHandler.post(new Runnable() {
					@Override
					public void run() {
						// Page 1 replaces the list (for a refresh or a cache load). Any later page
						// is appended.
						if (pageIndex == 1) {
							dataList.clear();
						}
						dataList.addAll(pageList);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						refreshView();
					}
				});
			} else {
				refreshHandler.post(new Runnable() {
					public void run() {
						// Skipped if the fragment is no longer attached when the message runs.
						if (getActivity() != null) {
							Toast.makeText(
									getActivity(),
									getActivity().getString(R.string.server_error), Toast.LENGTH_SHORT)
									.show();
							// After a failed later page, the footer switches from progress to the
							// reload button. While that button is visible, onScroll does not
							// auto-load.
							if (pageIndex > 1) {
								showLoadingMore();
							}
							// The retry screen appears only when no cached content exists to fall
							// back on.
							if (jsonFile == null || !jsonFile.exists()
									|| jsonFile.length() == 0) {
								showRetry();
							}
						}
					}
				});

			}
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			refreshHandler.post(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.data_error),
								Toast.LENGTH_SHORT).show();
						if (pageIndex > 1) {
							showLoadingMore();
						}
						if (jsonFile == null || !jsonFile.exists()
								|| jsonFile.length() == 0) {
							showRetry();
						}
					}
				}
			});
		}
		return success;
	}

	/**
	 * Despite its name, this hides the footer progress and shows the reload button.
	 */
	protected void showLoadingMore() {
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
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Position of the last visible data row, counted without the headers and footer. Example:
		// firstVisibleItem 10, visibleItemCount 11, one footer and one header give 18.
		int lastShowItemPosition = firstVisibleItem + visibleItemCount - 1- hotListView.getFooterViewsCount()- hotListView.getHeaderViewsCount();
		DebugUtil.logVerbose(TAG, "lastShowItemPosition=="+ lastShowItemPosition);
		// A load starts only when idle, when the last data row is visible, when more pages exist,
		// and when no failed page is waiting on the reload button.
		if (!isLoading && mAdapter != null
				&& lastShowItemPosition == mAdapter.getCount() - 1 && hasNext
				&& mReloadBtn.getVisibility() == View.GONE) {
			DebugUtil.logVerbose(TAG,"mAdapter.getCount()=="+mAdapter.getCount());
			isLoading = true;
			// The page is derived from the row count. Example: 40 rows give page 3. Pinned
			// "spread" rows are counted too.
			pageIndex = mAdapter.getCount() / 20 + 1;// 自动加载时才设置pageIndex
			DebugUtil.logVerbose(TAG, "auto fetch page index==" + pageIndex);
			mTask = new GetOverTask();
			mTask.execute();
			showLoadingProgress();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DebugUtil.logVerbose(TAG, "position==" + position);
		// List positions include header rows, so the header count is subtracted. A tap on the
		// footer falls past dataList and is ignored.
		if ((position - hotListView.getHeaderViewsCount()) < dataList.size()) {
			AlbumEntity entity = dataList.get(position
					- hotListView.getHeaderViewsCount());
			Intent intent = new Intent();
			intent.putExtra("extra_albumid", entity.albumId);
			intent.putExtra("extra_albumname", entity.name);
			intent.setClass(getActivity(), AlbumDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh starts only when no task exists or the last one has finished. Otherwise the
		// pull animation is ended at once.
		if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTask = new GetOverTask();
			if (retryContainer.getVisibility() == View.VISIBLE) {
				showLoading();
			}
			mTask.execute();
			// These make the task skip the cache, replace dataList, and end the animation in
			// onPostExecute.
			isForceRefresh = true;
			pageIndex = 1;
		} else {
			mPullRefreshListView.onRefreshComplete();
		}

	}


}
