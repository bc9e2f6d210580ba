/*
 * Shows a paged ranking list of albums, with a full-screen loading or retry view while the list is
 * empty and a footer that loads more. Loads run through one background loader under two ids: one
 * for the first page, which may come from a one-hour file cache, and one for later pages, each
 * starting at the count of rows already shown. Scrolling to the last row or tapping the footer
 * button starts the next page, and the refresh menu item forces a network reload of the first
 * page. The adapter reads mData from the fragment directly, so every change to that list must be
 * followed by a rebuild or a notify.
 */
package com.dorvalor.rocket.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.dorvalor.rocket.widget.RankingImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<ArrayList<Album>>,
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = RankingFragment.class.getSimpleName();
    private MenuItem mRefresh;
    private ListView mLv;
    private RankingAdapter mAdapter;
    /**
     * Shared with RankingAdapter, which reads it for both its count and its rows; it is replaced
     * by the first page and appended to by each later page.
     */
    private ArrayList<Album> mData;

    private static final int INITIAL_DATA_LOADERID = 0;
    private static final int MORE_DATA_LOADERID = 1;

    private View mLoadingView;
    private View mRetryView;
    private Button mReloadBtn;
    private static final String FORCEREFRESH = "forcerefresh";
    private static final String STARTINDEX = "startIndex";
    /**
     * Index of the next album to request; onScroll recomputes it on every scroll event, and the
     * footer button reuses the last value.
     */
    private int mStartIndex;
    private View mFooterView;
    /**
     * True from the moment a loader is created until its result arrives; it stops onScroll from
     * starting a second page request.
     */
    private boolean mLoading = false;
    /**
     * Set from the size of the latest page: the code treats a page of exactly 10 albums as a sign
     * that more may follow.
     */
    private boolean mHasMore = true;

    // 在第一次创建的时候
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab2_layout, container, false);
        mLv = (ListView) view.findViewById(R.id.newest_list);
        mLoadingView = view.findViewById(R.id.loading);
        mRetryView = view.findViewById(R.id.retry_container);

        view.findViewById(R.id.retry_btn).setOnClickListener(this);

        // Inflated once and reused, so addFooterView and removeFooterView always work on the same
        // view.
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
        mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
        mReloadBtn.setOnClickListener(this);

        mLv.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first load when no loader survives; an existing loader is bound to this
        // fragment and re-delivers its result instead of refetching.
        getLoaderManager().initLoader(INITIAL_DATA_LOADERID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shown again only after a failed page load, so a tap retries from the last index that
            // onScroll computed.
            case R.id.loading_more_btn:
                mReloadBtn.setVisibility(View.GONE);
                Bundle args = new Bundle();
                args.putInt(STARTINDEX, mStartIndex);
                getLoaderManager().restartLoader(MORE_DATA_LOADERID, args, this);
                break;
            case R.id.retry_btn:
                showLoading();
                // Restarting with null args clears any force flag, so this retry may be served
                // from the file cache.
                getLoaderManager().restartLoader(INITIAL_DATA_LOADERID, null, this);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recommend_page_menu, menu);
        mRefresh = menu.findItem(R.id.menu_refresh);
        // Restores the progress spinner if a load was already running when the menu was built.
        if (mLoading) {
            mRefresh.setActionView(R.layout.refresh_inprogress);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dealed = true;

        if (item.getItemId() == R.id.menu_refresh) {
            mRefresh.setActionView(R.layout.refresh_inprogress);

            Bundle args = new Bundle();
            args.putBoolean(FORCEREFRESH, true);
            getLoaderManager().restartLoader(INITIAL_DATA_LOADERID, args, this);
        } else {
            dealed = super.onOptionsItemSelected(item);
        }

        return dealed;
    }

    @Override
    public Loader<ArrayList<Album>> onCreateLoader(int id, Bundle args) {
        // Runs for each created loader, so every first-page and later-page request passes through
        // showLoading.
        showLoading();

        int startIndex = 0;
        if (args != null) {
            // The flag goes into the fragment field so that showContents can show the "finished"
            // toast after a forced reload; onLoadFinished resets it.
            forceRefresh = args.getBoolean(FORCEREFRESH, false);
            startIndex = args.getInt(STARTINDEX, 0);
        }

        return new RankingListLoader(getActivity(), forceRefresh, startIndex);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Album>> loader, ArrayList<Album> data) {
        mLoading = false;
        if (loader.getId() == INITIAL_DATA_LOADERID) {
            // A failed first page keeps any albums already shown and only switches to the retry
            // view when there is nothing to show.
            if (data == null) {
                if (mData == null || mData.size() == 0) {
                    showRetry();
                }
            } else {
                mData = data;
                // Only a page of exactly 10 keeps the footer; for example, a first page of 7
                // albums hides it.
                mHasMore = (data.size() != 10 ? false : true);
                showContents();
            }
        } else if (loader.getId() == MORE_DATA_LOADERID) {
            if (data == null) {
                // A failed page stops automatic loading from onScroll and leaves only the footer
                // button as a way to try again.
                mHasMore = false;
                mReloadBtn.setVisibility(View.VISIBLE);
            } else {
                // A short page is taken as the end of the list, so the footer is removed and
                // onScroll stops asking for more.
                if (data.size() < 10) {
                    mHasMore = false;
                    if (mLv.getFooterViewsCount() > 0) {
                        mLv.removeFooterView(mFooterView);
                    }
                } else {
                    mHasMore = true;
                }
                mData.addAll(data);
                mAdapter.notifyDataSetChanged();
            }

        }

        if (mRefresh != null) {
            mRefresh.setActionView(null);
        }
        
        forceRefresh = false;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Album>> loader) {
    }
    
    /**
     * Swaps the loading view for the retry view; both checks only avoid redundant visibility
     * changes.
     */
    private void showRetry() {
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.VISIBLE) {
            mRetryView.setVisibility(View.VISIBLE);
        }
    }
    
    private void showLoading() {
        // The full-screen loading view appears only while the list has no rows; with rows present,
        // only the menu spinner shows progress.
        if ((mAdapter == null || mAdapter.getCount() == 0) && mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
        
        mLoading = true;
        
        if (mRefresh != null && mRefresh.getActionView() == null) {
            mRefresh.setActionView(R.layout.refresh_inprogress);
            mRefresh.expandActionView();
        }
    }
    
    /**
     * Hides the status views and (re)binds the list after a successful first page.
     */
    private void showContents() {
        if (forceRefresh) {
            CommonUtils.showToastAtBottom(getActivity(), getActivity().getString(R.string.load_finish));
        }
        
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
        
        if (mAdapter == null) {
            mAdapter = new RankingAdapter(this);
            mLv.setOnItemClickListener(this);
        } 
        // The adapter is detached while the footer is added and then attached again, which also
        // makes the list rebuild every row from the new mData.
        mLv.setAdapter(null);
        if (mHasMore && mLv.getFooterViewsCount() == 0) {
            mLv.addFooterView(mFooterView);
        }
        mLv.setAdapter(mAdapter);
    }

    private static class RankingAdapter extends BaseAdapter {
        private RankingFragment mFragment;

        public RankingAdapter(RankingFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the adapter can exist before any data arrives.
            return mFragment.mData == null ? 0 : mFragment.mData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.ranking_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.iv = (RankingImageView) convertView.findViewById(R.id.cover);
                holder.tv1 = (TextView) convertView.findViewById(R.id.title);
                holder.tv2 = (TextView) convertView.findViewById(R.id.author);
                holder.tv4 = (TextView) convertView.findViewById(R.id.popular);
                holder.tv5 = (TextView) convertView.findViewById(R.id.recently_episode_tv);

                convertView.setTag(holder);

                // Row height scales with screen width at a 243:720 ratio; for example, a
                // 1080-pixel-wide screen gives 1080 * 243 / 720 = 364 pixels.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        MyApplication.sScreenWidth * 243 / 720);
                convertView.setLayoutParams(lp);

                // The cover keeps the same 160:213 proportion at every width; a 720-pixel screen
                // gives 160 by 213 pixels.
                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(MyApplication.sScreenWidth * 160 / 720,
                        MyApplication.sScreenWidth * 213 / 720);
                ivLp.leftMargin = (int) mFragment.getActivity().getResources().getDimension(R.dimen.application_margin);
                holder.iv.setLayoutParams(ivLp);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Album album = mFragment.mData.get(position);

            MyApplication.INSTANCE.imageWorker.setLoadingImage(R.drawable.cover_loading);
            MyApplication.INSTANCE.imageWorker.loadImage(album.recommandCoverUrl, holder.iv);
            holder.tv1.setText(album.name);
            holder.tv2.setText(album.title);
            holder.tv4.setText(String.valueOf(album.popular));
            holder.tv5.setText(mFragment.getActivity().getString(R.string.update_to_info, album.recentlyUpdateEpisode));

            if (DateFormatUtil.isWithInToday(album.updateTime)) {
                holder.tv5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.today_update, 0, 0, 0);
            } else {
                holder.tv5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Any status other than 0 shows the finished icon.
            if (album.status == 0) { // 未完结
                holder.tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unfinished, 0);
            } else {
                holder.tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.finished, 0);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        RankingImageView iv;
        TextView tv1;
        TextView tv2;
        TextView tv4;
        TextView tv5;
    }

    /**
     * Fetches one page of albums off the main thread and returns null when the page could not be
     * parsed.
     */
    private static class RankingListLoader extends AsyncTaskLoader<ArrayList<Album>> {
        private boolean mForceRefresh;
        private int mStartIndex;
        /**
         * Makes onStartLoading force the first load; after that, starting again only reloads when
         * content has changed.
         */
        private boolean mFirstFetch = true;

        public RankingListLoader(Context context, boolean forceRefresh, int startIndex) {
            super(context);
            mForceRefresh = forceRefresh;
            mStartIndex = startIndex;
        }

        @Override
        public ArrayList<Album> loadInBackground() {
            ArrayList<Album> list = new ArrayList<Album>();

            // The cache file holds only the first page; later pages and forced refreshes always go
            // to the network.
            File jsonFile = FileUtils.getHomeJsonFile(getContext(), 3);
            // 缓存文件一小时内有效
            if (!mForceRefresh && mStartIndex == 0 && jsonFile != null && jsonFile.exists() && jsonFile.length() > 0
                    && System.currentTimeMillis() - jsonFile.lastModified() < 3600000L && parseJson(jsonFile, list)) {
                mFirstFetch = false;
            } else { // 缓存没有发生，向网络发送请求
                String jsonStr = NetApi.getRankingData(MyApplication.UID, MyApplication.UUID, mStartIndex);
                boolean success = parseJson(jsonStr, list);
                // Only a first page that parsed successfully is written to the cache, so a bad
                // response never replaces good cached data.
                if (mStartIndex == 0 && success) { // 第一次加载，将缓存写到文件中
                    FileUtils.writeToFile(jsonStr, jsonFile);
                }
                mFirstFetch = false;

                if (!success) {
                    list = null;
                }
            }

            return list;

        }

        /**
         * If reading the file throws, the file is deleted so the next first-page load goes to the
         * network.
         */
        private boolean parseJson(File jsonFile, ArrayList<Album> list) {
            boolean success = false;
            try {
                String jsonStr = FileUtils.getFileContent(jsonFile);
                success = parseJson(jsonStr, list);

            } catch (Exception e) {
                jsonFile.delete();
            }

            return success;
        }

        /**
         * Any missing required key or malformed JSON makes this return false, but albums parsed
         * before the failure stay in the list.
         */
        private boolean parseJson(String jsonStr, ArrayList<Album> list) {
            boolean ret = false;

            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONArray dataJson = json.getJSONObject("data").getJSONArray("album");
                for (int i = 0; i < dataJson.length(); i++) {
                    JSONObject albumJson = dataJson.getJSONObject(i);
                    Album album = new Album();
                    album.albumId = albumJson.getLong("albumId");
                    album.title = albumJson.getString("title");
                    album.name = albumJson.getString("name");
                    album.recommandCoverUrl = albumJson.getString("coverPic");
                    // Optional fields default to 0 when absent; the other fields are required.
                    album.recentlyUpdateEpisode = albumJson.optInt("updateSize", 0);
                    album.updateTime = albumJson.optLong("updateTime", 0);

                    // Keeps only the text before the first comma; for example, "a.jpg,b.jpg"
                    // becomes "a.jpg".
                    int index = album.recommandCoverUrl.indexOf(",");
                    if (index != -1) {
                        album.recommandCoverUrl = album.recommandCoverUrl.substring(0, index);
                    }
                    
                    album.cp = albumJson.getString("operator");
                    album.popular = albumJson.getInt("popular");
                    album.status = albumJson.getInt("status");
                    list.add(album);
                }

                ret = true;
            } catch (Exception e) {

            }

            return ret;
        }

        @Override
        protected void onStartLoading() {
            // A loader that has already delivered does not fetch again when the fragment restarts;
            // the LoaderManager re-delivers its last result instead.
            if (takeContentChanged() || mFirstFetch) {
                DebugUtil.verbose(TAG, "onStartLoading() force refresh mFirstFetch==" + mFirstFetch);
                forceLoad();
            }

        }
    }

    /**
     * Set by onCreateLoader and cleared at the end of onLoadFinished; read by showContents to
     * decide whether to show the toast.
     */
    boolean forceRefresh = false;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond the list size belong to the footer and are ignored.
        if (position < mData.size()) {
            Album album = mData.get(position);
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("extra_albumid", album.albumId);
            intent.putExtra("extra_albumname", album.name);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the items shown so far, minus the footer; for example, first visible 5, visible 6
        // and one footer give 10, which equals a count of 10 rows, so the next page is asked for
        // at index 10.
        mStartIndex = firstVisibleItem - mLv.getFooterViewsCount() + visibleItemCount;
        // Starts the next page only when the last real row is visible, no load is running and the
        // previous page was full.
        if (!mLoading && mAdapter != null && mStartIndex == mAdapter.getCount() && mHasMore) {
            mReloadBtn.setVisibility(View.GONE);
            mLoading = true;
            Bundle args = new Bundle();
            args.putInt(STARTINDEX, mStartIndex);
            getLoaderManager().restartLoader(MORE_DATA_LOADERID, args, this);
        }
    }
}
