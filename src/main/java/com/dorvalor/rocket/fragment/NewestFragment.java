/*
 * Shows a paged list of albums with a loading view, a retry view, a refresh menu item and a footer
 * for fetching more rows. The fragment starts an initial loader that reads a cached first page or
 * fetches it over the network, and a second loader that fetches the next page when the list is
 * scrolled to its end. Results come back through onLoadFinished, which either replaces mData or
 * appends to it. The nested adapter reads mData straight from the fragment, so mData must be
 * updated before the adapter is notified or reset.
 */
package com.dorvalor.rocket.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.activity.DetailActivity;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewestFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ArrayList<Album>>, View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private static final String TAG = NewestFragment.class.getSimpleName();
	private ListView mLv;
	private NewestListLoader.NewestAdapter mAdapter;
	/**
	 * Initial loads (first page, retry, forced refresh) and next-page loads use separate loader
	 * ids, so onLoadFinished can tell whether to replace or append.
	 */
	private static final int INITIAL_DATA_LOADERID = 0;
	private static final int MORE_DATA_LOADERID = 1;
	private ArrayList<Album> mData;
	private View mLoadingView;
	private View mRetryView;
	private Button mReloadBtn;
	private MenuItem mRefresh;
	/**
	 * Index of the first row still to fetch, recomputed on every scroll callback and passed to the
	 * next-page loader.
	 */
	private int mStartIndex;
	/**
	 * Set while a load runs so that scroll callbacks don't start another page fetch.
	 */
	private boolean mLoading = false;
	/**
	 * Whether the last page came back full; it controls both the footer and further page fetches.
	 */
	private boolean mHasMore = true;
	private View mFooterView;
	private static final String STARTINDEX = "startIndex";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab2_layout, container, false);
		mLv = (ListView) v.findViewById(R.id.newest_list);
		mLoadingView = v.findViewById(R.id.loading);
		mRetryView = v.findViewById(R.id.retry_container);
		v.findViewById(R.id.retry_btn).setOnClickListener(this);
		mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
		mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
		mReloadBtn.setOnClickListener(this);
		mLv.setOnItemClickListener(this);
		mLv.setOnScrollListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader that already exists for this id, so a recreated view gets the
		// last result instead of a new fetch.
		getLoaderManager().initLoader(INITIAL_DATA_LOADERID, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugUtil.verbose(TAG, "onResume");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_more_btn:
			// The footer button fetches the next page from the current mStartIndex, for example
			// after a page fetch has failed.
			mReloadBtn.setVisibility(View.GONE);
			Bundle b = new Bundle();
			b.putInt(STARTINDEX, mStartIndex);
			getLoaderManager().restartLoader(MORE_DATA_LOADERID, b, NewestFragment.this);
			break;
		case R.id.retry_btn:
			showLoading();
			// With no arguments, onCreateLoader starts from index 0 and does not force a refresh
			// unless forceRefresh is still set.
			getLoaderManager().restartLoader(INITIAL_DATA_LOADERID, null, this);
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recommend_page_menu, menu);
		mRefresh = menu.findItem(R.id.menu_refresh);
		// The menu can be built after a load has already begun, so the spinner is restored here.
		if (mLoading) {
			mRefresh.setActionView(R.layout.refresh_inprogress);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.menu_refresh) {
			mRefresh.setActionView(R.layout.refresh_inprogress);
			Bundle b = new Bundle();
			// Forcing the refresh makes the loader skip the one-hour file cache and go to the
			// network.
			b.putBoolean(FORCEREFRESH, true);
			getLoaderManager().restartLoader(INITIAL_DATA_LOADERID, b, this);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private static final String FORCEREFRESH = "forcerefresh";
	boolean forceRefresh = false;

	@Override
	public Loader<ArrayList<Album>> onCreateLoader(int id, Bundle args) {
		showLoading();
		int startIndex = 0;
		if (null != args) {
			// forceRefresh is kept on the fragment because showContents reads it to decide whether
			// to show the toast.
			forceRefresh = args.getBoolean(FORCEREFRESH, false);
			startIndex = args.getInt(STARTINDEX, 0);
		}
		return new NewestListLoader(getActivity(), forceRefresh, startIndex);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Album>> loader, ArrayList<Album> data) {
		mLoading = false;
		if (loader.getId() == INITIAL_DATA_LOADERID) {
			if (null == data) {
				// A failed refresh keeps any list already shown; the retry view appears only when
				// nothing has been loaded yet.
				if (null == mData || mData.size() == 0) {
					showRetry();
				}
			} else {
				Log.i("NewestFragment", "changeData,data.size()--->" + data.size());
				mData = data;
				// a full page of 10 means more may follow
				mHasMore = (data.size() == 10);
				showContents();
			}
		} else if (loader.getId() == MORE_DATA_LOADERID) {
			// A failed page fetch stops automatic fetching; the footer button becomes visible so
			// the user can try again manually.
			if (data == null) {
				mHasMore = false;
				mReloadBtn.setVisibility(View.VISIBLE);
			} else {
				mHasMore = true;
				// A page shorter than 10 rows is taken as the last one, so the footer is removed.
				// For example, 7 rows gives mHasMore false and no footer.
				if (data.size() < 10) {
					mHasMore = false;
					if (mLv.getFooterViewsCount() > 0) {
						mLv.removeFooterView(mFooterView);
					}
				}
				// Appending to mData is enough for the adapter to show the new rows, because
				// getCount and getView read this list directly.
				mData.addAll(data);
				mAdapter.notifyDataSetChanged();
			}
		}
		// Cleared after every result so that a later non-forced load does not show the toast or
		// bypass the cache.
		forceRefresh = false;
		if (null != mRefresh) {
			mRefresh.setActionView(null);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Album>> loader) {

	}

	private void showRetry() {
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mRetryView.getVisibility() != View.VISIBLE) {
			mRetryView.setVisibility(View.VISIBLE);
		}
	}

	private void showLoading() {
		// The full-screen loading view appears only when the list is empty; a refresh over
		// existing rows shows only the menu spinner.
		if (null == mAdapter || mAdapter.getCount() == 0) {
			if (mLoadingView.getVisibility() != View.VISIBLE) {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}

		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}

		mLoading = true;
		// The spinner is attached only once, even when several loads start back to back.
		if (null != mRefresh && mRefresh.getActionView() == null) {
			mRefresh.setActionView(R.layout.refresh_inprogress);
			mRefresh.expandActionView();
		}
	}

	private void showContents() {
		// The toast confirms a user-requested refresh; automatic loads finish without it.
		if (forceRefresh) {
			CommonUtils.showToastAtBottom(getActivity(), getActivity().getString(R.string.load_finish));
		}
		if (mLoadingView.getVisibility() != View.GONE) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mRetryView.getVisibility() != View.GONE) {
			mRetryView.setVisibility(View.GONE);
		}
		if (null == mAdapter) {
			mAdapter = new NewestListLoader.NewestAdapter(this);
		}
		// The adapter is detached before the footer is added, because older ListView versions
		// accept addFooterView only while no adapter is set.
		mLv.setAdapter(null);
		if (mHasMore) {
			if (mLv.getFooterViewsCount() == 0) {
				mLv.addFooterView(mFooterView);
			}
		}
		mLv.setAdapter(mAdapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or beyond mData's size belong to the footer, so clicks there are ignored.
		if (position < mData.size()) {
			Album ms = (Album) mData.get(position);
			Intent i = new Intent(getActivity(), DetailActivity.class);
			i.putExtra("extra_albumid", ms.albumId);
			i.putExtra("extra_albumname", ms.name);
			startActivity(i);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The number of visible data rows past the top gives the index after the last visible row.
		// For example, firstVisibleItem 3, visibleItemCount 8 and one footer give 10; with 10 rows
		// loaded, the next page starts at index 10.
		mStartIndex = firstVisibleItem - mLv.getFooterViewsCount() + visibleItemCount;
		// A fetch starts only when the last data row is visible, no load is running and the
		// adapter exists.
		if (!mLoading && mAdapter != null && mStartIndex == mAdapter.getCount()) {
			if (mHasMore) {
				mReloadBtn.setVisibility(View.GONE);
				mLoading = true;
				Bundle b = new Bundle();
				b.putInt(STARTINDEX, mStartIndex);
				getLoaderManager().restartLoader(MORE_DATA_LOADERID, b, NewestFragment.this);
			}
		}
	}

	/**
	 * Loads one page of albums off the main thread. It returns the parsed list, or null when
	 * neither the cache nor the network gives valid JSON.
	 */
	private static class NewestListLoader extends AsyncTaskLoader<ArrayList<Album>> {
		private boolean mForceRefresh;
		private int mStartIndex;
		private boolean mFirstFetch = true;

		public NewestListLoader(Context context, boolean forceRefresh, int startIndex) {
			super(context);
			mForceRefresh = forceRefresh;
			mStartIndex = startIndex;
		}

		@Override
		public ArrayList<Album> loadInBackground() {
			ArrayList<Album> data = new ArrayList<Album>();
			File f = FileUtils.getHomeJsonFile(getContext(), 2);
			// true while the cached first page is younger than one hour
			boolean timeExpired = false;
			// The cache applies only to the first page of a load that is not forced, and only when
			// the file exists and is not empty.
			if (!mForceRefresh && (mStartIndex == 0) && f != null && f.exists() && f.length() > 0) {
				long lastModified = f.lastModified();
				timeExpired = (System.currentTimeMillis() - lastModified) < 3600000L;
			}
			// When the cache is fresh but cannot be parsed, control falls through to a network
			// fetch.
			if ((timeExpired) && parseJson(f, data)) {
				mFirstFetch = false;
			} else {
				String fresh = NetApi.getNewestData(MyApplication.UID, MyApplication.UUID, mStartIndex);
				boolean isParsed = parseJson(fresh, data);
				// Only a parsed first page is written to the cache, so later pages never overwrite
				// it.
				if (mStartIndex == 0 && isParsed) {
					FileUtils.writeToFile(fresh, f);
				}
				mFirstFetch = false;
				// Returning null rather than an empty list tells onLoadFinished that the load
				// failed.
				if (!isParsed) {
					data = null;
				}
			}
			return data;
		}

		/**
		 * Reads the cache file and parses it. If reading the file throws, the file is deleted so
		 * that the next load fetches from the network.
		 */
		private boolean parseJson(File jsonFile, ArrayList<Album> list) {
			boolean needFetch = false;
			try {
				String content = FileUtils.getFileContent(jsonFile);
				needFetch = parseJson(content, list);
			} catch (Exception e) {
				jsonFile.delete();
				needFetch = false;
			}
			return needFetch;
		}

		/**
		 * Returns true once the whole response parses, including when the album array is absent
		 * and the list stays empty. Any missing required field throws, which is caught and
		 * reported as false.
		 */
		private boolean parseJson(String content, ArrayList<Album> list) {
			boolean needFetch = false;
			try {
				JSONObject jo = new JSONObject(content);
				JSONObject dataJson = jo.getJSONObject("data");
				JSONArray ja = dataJson.optJSONArray("album");
				if (ja != null) {
					JSONObject temp = null;
					int key = 0;
					for (int i = 0; i < ja.length(); i++) {
						temp = ja.getJSONObject(i);
						Album ms = new Album();
						key = 0;
						ms.albumId = temp.getLong("albumId");
						ms.name = temp.getString("name");
						ms.title = temp.getString("title");
						ms.recommandCoverUrl = temp.getString("coverPic");
						// updateSize and updateTime are optional and default to 0. The other
						// fields are required, and a missing one fails the whole page.
						ms.recentlyUpdateEpisode = temp.optInt("updateSize", 0);
						ms.updateTime = temp.optLong("updateTime", 0);
						// keep only the first of comma-separated cover URLs
						key = ms.recommandCoverUrl.indexOf(",");
						if (key != -1) {
							ms.recommandCoverUrl = ms.recommandCoverUrl.substring(0, key);
						}
						ms.cp = temp.getString("operator");
						ms.popular = temp.getInt("popular");
						ms.status = temp.getInt("status");
						list.add(ms);
					}
				}
				needFetch = true;
			} catch (Exception e) {
				Log.i("NewestFragment", "e", e);
				needFetch = false;
			}
			return needFetch;
		}

		@Override
		protected void onStartLoading() {
			// A loader fetches only on its first start or after a content change. Later starts,
			// for example when the fragment is shown again, keep the result already delivered.
			if (takeContentChanged() || mFirstFetch) {
				DebugUtil.verbose(TAG, "onStartLoading() force refresh mFirstFetch==" + mFirstFetch);
				forceLoad();
			}
		}

		/**
		 * Binds rows to the fragment's mData without keeping a copy, so the row count follows
		 * whatever list the fragment holds.
		 */
		private static class NewestAdapter extends BaseAdapter {
			private NewestFragment mFragment;

			public NewestAdapter(NewestFragment fragment) {
				mFragment = fragment;
			}

			@Override
			public int getCount() {
				return null == mFragment.mData ? 0 : mFragment.mData.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position rather than an album; item clicks look the album up in
				// mData instead.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.list_item_layout, null);
					ViewHolder vh = new ViewHolder();
					vh.iv = (ImageView) convertView.findViewById(R.id.cover);
					vh.tv1 = (TextView) convertView.findViewById(R.id.title);
					vh.tv2 = (TextView) convertView.findViewById(R.id.author);
					vh.tv4 = (TextView) convertView.findViewById(R.id.popular);
					vh.tv5 = (TextView) convertView.findViewById(R.id.recently_episode_tv);
					convertView.setTag(vh);
					// Sizes scale with screen width from a 720-pixel base. At 720 wide a row is
					// 243 pixels tall and the cover 160 by 213; at 1080 wide the row is 364 pixels
					// tall.
					AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MyApplication.sScreenWidth * 243 / 720);
					convertView.setLayoutParams(param);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.sScreenWidth * 160 / 720,
							MyApplication.sScreenWidth * 213 / 720);
					lp.leftMargin = (int) mFragment.getActivity().getResources().getDimension(R.dimen.application_margin);
					vh.iv.setLayoutParams(lp);
				}
				ViewHolder vh = (ViewHolder) convertView.getTag();
				Album ms = (Album) mFragment.mData.get(position);
				// The placeholder is set on the shared image worker before each load, so the cover
				// shows it until the image arrives.
				MyApplication.INSTANCE.imageWorker.setLoadingImage(R.drawable.cover_loading);
				MyApplication.INSTANCE.imageWorker.loadImage(ms.recommandCoverUrl, vh.iv);
				vh.tv1.setText(ms.name);
				vh.tv2.setText(ms.title);
				vh.tv4.setText(String.valueOf(ms.popular));
				vh.tv5.setText(mFragment.getActivity().getString(R.string.update_to_info, ms.recentlyUpdateEpisode));
				// The today badge is cleared in the else branch because recycled rows may still
				// carry it from an earlier album.
				if (DateFormatUtil.isWithInToday(ms.updateTime)) {
					vh.tv5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.today_update, 0, 0, 0);
				} else {
					vh.tv5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				// A status of 0 gets the unfinished marker and any other value gets the finished
				// one. Both branches set a drawable, so recycled rows never keep a stale marker.
				if (ms.status == 0) {
					vh.tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unfinished, 0);
				} else {
					vh.tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.finished, 0);
				}
				return convertView;
			}

			private static class ViewHolder {
				ImageView iv;
				TextView tv1;
				TextView tv2;
				TextView tv4;
				TextView tv5;
			}
		}
	}
}
