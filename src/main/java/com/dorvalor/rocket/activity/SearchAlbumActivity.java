/*
 * Shows album search results as a list that grows one page at a time as the user scrolls. doSearch
 * starts a SearchAsyncTask whose offset is the number of albums already loaded, and
 * newSearchDataAvailable appends each page to mData, which SearchAdapter reads directly.
 * mSearchFetching, mSearchHasMore and forbideOnScrollSearch together decide when onScroll may
 * request another page. Submitting a new query or clearing the search field cancels the running
 * task, empties the list and restarts from offset 0. A blank query falls back to the keyword and
 * category the activity was started with.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.SearchAsyncTask;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchAlbumActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SearchView.OnQueryTextListener {

    private static final String TAG = "SearchAlbumActivity";

    /**
     * Intent extra holding the category to search in; when it is absent, the category is -1, the
     * same value a typed query uses.
     */
    public static final String EXTRA_CATEGARYID = "categaryId";

    public static final String EXTRA_KEYWORD = "keyword";

    private ListView mLv;

    private SearchAdapter mAdapter;

    /**
     * Albums loaded so far, shared with SearchAdapter; it stays null until the first successful
     * page, and its size is the offset of the next request.
     */
    private CopyOnWriteArrayList<Album> mData;

    /**
     * True from doSearch until newSearchDataAvailable runs, so scrolling cannot start a second
     * request for the same page.
     */
    private boolean mSearchFetching = false;

    /**
     * Whether the last page said more results exist; it drives both the footer row and scroll
     * paging.
     */
    private boolean mSearchHasMore = false;

    private SearchAsyncTask mTask;

    private SearchView mSearchView;

    private View mLoadingView;

    private View mRetryView;

    private View mEmptyView;

    private View mViewFooter;

    private String mSearchWord;

    /**
     * Category sent with each request; a typed query resets it to -1, and a blank query restores
     * orignalCategory.
     */
    private int mCategoryId;

    /**
     * Category and keyword from the starting intent, restored when the user submits or clears to
     * an empty query.
     */
    private int orignalCategory;

    private String orignalText;

    private boolean mNetError = false;

    /**
     * Set when a query is replaced, so scroll events over the emptied list cannot trigger paging;
     * showContents clears it once new results arrive.
     */
    private boolean forbideOnScrollSearch = false;

    /**
     * The first onQueryTextChange call only clears this flag and is otherwise ignored.
     */
    private boolean isFirst = true;

    /**
     * Number of album rows up to the bottom of the visible area, computed in onScroll.
     */
    private int mSearchItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed on every create; it finishes this activity if it is still alive, then passes
        // the crash on to the handler that was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));
        setContentView(R.layout.search_layout);
        initActionBar(true, R.drawable.icon);
        mLv = (ListView) findViewById(R.id.search_list);
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        findViewById(R.id.retry_btn).setOnClickListener(this);
        mLv.setOnScrollListener(this);
        // The footer is inflated once and reused; newSearchDataAvailable adds and removes it as
        // mSearchHasMore changes.
        mViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        mEmptyView = findViewById(R.id.empty_tv);
        mLv.setEmptyView(mEmptyView);
        // The loading and retry views start hidden; without a keyword nothing is fetched, and the
        // list's empty view shows until the user submits a query.
        hideLoading();
        String keyWord = getIntent().getStringExtra(EXTRA_KEYWORD);
        // orignalCategory keeps the starting category for later restores, while mCategoryId
        // changes with each query.
        orignalCategory = mCategoryId = getIntent().getIntExtra(EXTRA_CATEGARYID, -1);
        if (keyWord != null) {
            mSearchWord = keyWord;
            orignalText = keyWord;
            showLoading();
            doSearch();
        }
        TCAgent.setReportUncaughtExceptions(true);
    }

    /**
     * Hides the retry and empty views so only the spinner shows while a request runs; the
     * visibility checks skip needless set calls.
     */
    private void showLoading() {
        if (mLoadingView.getVisibility() != View.VISIBLE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
        if (mEmptyView.getVisibility() != View.GONE) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        DebugUtil.verbose(TAG, "hideLoading()");
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.GONE) {
            mRetryView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after each successful page and re-enables scroll paging; only the first call builds the
     * adapter.
     */
    private void showContents() {
        DebugUtil.verbose(TAG, "showContents()");
        forbideOnScrollSearch = false;
        hideLoading();
        if (mAdapter == null) {
            DebugUtil.verbose(TAG, "mAdapter == null");
            mAdapter = new SearchAdapter(this);
            // The footer is added before setAdapter, which older ListView versions require.
            mLv.addFooterView(mViewFooter);
            mLv.setAdapter(mAdapter);
            mLv.setOnItemClickListener(this);
        }
    }

    private void showRetry() {
        DebugUtil.verbose(TAG, "showRetry()");
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mEmptyView.getVisibility() != View.GONE) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mRetryView.getVisibility() != View.VISIBLE) {
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry_btn:
                showLoading();
                doSearch();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the footer view sits past the last album
        if (position >= mData.size()) {
            return;
        }
        // There are no header views, so a list position is also an index into mData.
        Album album = mData.get(position);
        Intent detailIntent = new Intent(this, DetailActivity.class);
        detailIntent.putExtra("extra_albumid", album.albumId);
        detailIntent.putExtra("extra_albumname", album.name);
        startActivity(detailIntent);
    }

    /**
     * A null value means the request failed, and non-null value and hasMore carry one page of
     * results.
     */
    public void newSearchDataAvailable(ArrayList<Album> value, boolean hasMore) {
        mSearchFetching = false;
        if (value == null) {
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
            DebugUtil.verbose(TAG, "mData==null is" + (mData == null));
            if (mData != null) {
                DebugUtil.verbose(TAG, "mData.isEmpty() is" + mData.isEmpty());
            }
            // On failure with albums already shown, only the toast appears and the list stays; the
            // retry view shows only when nothing is loaded.
            if (mData == null || mData.isEmpty()) {
                showRetry();
            }
        } else {
            if (mData == null) {
                mData = new CopyOnWriteArrayList<Album>();
            }
            mSearchHasMore = hasMore;
            mData.addAll(value);
            showContents();
            // The footer tracks hasMore: for example, 20 albums with hasMore true keep the footer,
            // and a later page of 5 with hasMore false brings mData to 25 and removes it.
            if (mSearchHasMore == false && mLv.getFooterViewsCount() > 0) {
                Log.i(TAG, "removefootview");
                mLv.removeFooterView(mViewFooter);
            } else if (mSearchHasMore == true && mLv.getFooterViewsCount() == 0) {
                Log.i(TAG, "addfooter");
                mLv.addFooterView(mViewFooter);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // hideSoftKeyboard reads getCurrentFocus without a null check, so it is only called while
        // some view has focus.
        if (getCurrentFocus() != null) {
            hideSoftKeyboard();
        }
    }

    private void doSearch() {
        mSearchFetching = true;
        // The offset counts albums already held: for example, 20 loaded albums request from offset
        // 20, and a null or cleared list requests from 0.
        int offset = mData == null ? 0 : mData.size();
        mTask = new SearchAsyncTask(this, offset, mCategoryId);
        mTask.execute(mSearchWord);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // The footer row is subtracted so the count reaches the album total only at the true end:
        // for example, 20 albums plus a footer, first=15 and visible=6 gives 15+6-1=20, which
        // equals getCount and loads the next page.
        mSearchItemCount = firstVisibleItem - mLv.getFooterViewsCount() + visibleItemCount;
        if (!forbideOnScrollSearch && !mSearchFetching && mAdapter != null
                && mSearchItemCount == mAdapter.getCount() && mSearchHasMore) {
            DebugUtil.verbose(TAG, "onScroll search");
            doSearch();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Blocks scroll paging until showContents runs for the new results.
        forbideOnScrollSearch = true;
        hideSoftKeyboard();
        // Resubmitting the word already shown starts no new search.
        if (query != null && (!query.equals(mSearchWord) || mNetError)) {
            // Stops the request for the old query before the list is cleared and restarted.
            if (mTask != null && !mTask.isCancelled()) {
                mTask.cancel(true);
                mTask = null;
            }
            // A typed query searches all categories; a blank one restores the starting keyword and
            // category.
            mCategoryId = -1;
            mSearchWord = query;
            if (query.trim().length() == 0) {
                mCategoryId = orignalCategory;
                mSearchWord = orignalText;
            }
            mSearchItemCount = 0;
            // Old rows are cleared and the adapter notified so they vanish while loading; doSearch
            // then sees an empty list and uses offset 0.
            if (mData != null) {
                mData.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            showLoading();
            doSearch();
        }
        return true;
    }

    /**
     * Reads the activity's mData directly instead of holding its own copy, so every change to
     * mData must be followed by notifyDataSetChanged.
     */
    private static class SearchAdapter extends BaseAdapter {
        private SearchAlbumActivity mActivity;

        public SearchAdapter(SearchAlbumActivity activity) {
            mActivity = activity;
        }

        @Override
        public int getCount() {
            return mActivity.mData == null ? 0 : mActivity.mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the album; onItemClick reads albums from mData instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Sizes are set only on newly inflated rows; recycled rows keep them.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_layout,
                        null);
                ViewHolder holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.cover);
                holder.tv1 = (TextView) convertView.findViewById(R.id.title);
                holder.tv2 = (TextView) convertView.findViewById(R.id.author);
                holder.tv4 = (TextView) convertView.findViewById(R.id.popular);
                holder.tv5 = (TextView) convertView.findViewById(R.id.recently_episode_tv);
                convertView.setTag(holder);
                // The row height scales with screen width: for example, a 720px screen gives a
                // 243px row, and a 1080px screen gives 1080*243/720 = 364 after integer division.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        MyApplication.sScreenWidth * 243 / 720);
                convertView.setLayoutParams(lp);
                // The cover is 160x213 on a 720px screen, or 240x319 on a 1080px one, with the
                // same truncation.
                LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(
                        MyApplication.sScreenWidth * 160 / 720, MyApplication.sScreenWidth * 213
                                / 720);
                ivLp.leftMargin = (int) mActivity.getResources().getDimension(
                        R.dimen.application_margin);
                holder.iv.setLayoutParams(ivLp);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Album album = mActivity.mData.get(position);
            MyApplication.INSTANCE.imageWorker.loadImage(album.recommandCoverUrl, holder.iv);
            holder.tv1.setText(album.name);
            holder.tv2.setText(mActivity.getString(R.string.author, album.author));
            holder.tv4.setText(String.valueOf(album.popular));
            holder.tv5.setText(mActivity.getString(R.string.update_to_info,
                    album.recentlyUpdateEpisode));
            // Both branches set the drawable, so a recycled row never keeps the previous album's
            // icon.
            if (DateFormatUtil.isWithInToday(album.updateTime)) {
                holder.tv5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.today_update, 0, 0, 0);
            } else {
                holder.tv5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Status 0 shows the unfinished icon after the title, and any other status shows the
            // finished one.
            if (album.status == 0) {
                holder.tv1
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unfinished, 0);
            } else {
                holder.tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.finished, 0);
            }
            return convertView;
        }

    }

    /**
     * Caches each row's child views in its tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView iv;

        TextView tv1;

        TextView tv2;

        TextView tv4;

        TextView tv5;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.search_menu_item, menu);
        // The SearchView is built with the action bar's themed context and installed as the search
        // item's collapsible action view.
        mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setIconifiedByDefault(true);
        menu.findItem(R.id.menu_search).setActionView(mSearchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    /**
     * Requires a focused view, since the window token comes from getCurrentFocus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text that is not blank returns false and starts no search; only submitting does that.
        if (isFirst) {
            isFirst = false;
        } else if (newText.trim().length() == 0) {
            // cleared query: go back to the original search
            forbideOnScrollSearch = true;
            if (newText != null && (!newText.equals(mSearchWord) || mNetError)) {
                if (mTask != null && !mTask.isCancelled()) {
                    mTask.cancel(true);
                    mTask = null;
                }
                // Restores the starting keyword and category and reloads from offset 0.
                mCategoryId = orignalCategory;
                mSearchWord = orignalText;
                mSearchItemCount = 0;
                if (mData != null) {
                    mData.clear();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                showLoading();
                doSearch();
            }
            return true;
        }
        return false;
    }

}
