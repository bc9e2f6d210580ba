/*
 * Shows a paged list of albums in a pull-to-refresh list and opens AlbumDetailActivity for a
 * tapped row. GetHotTask serves page 1 from a cached JSON file when it is under three hours old
 * and the load is not forced; otherwise it fetches 20 items per page through NetApi and caches
 * page 1. parseJson runs on the task's thread, fills tempList, then posts to refreshHandler so
 * dataList is changed on the main thread, replacing it for page 1 and appending for later pages.
 * Scrolling to the last row requests the next page, and a footer switches between a progress view
 * and a reload button. isLoading and isForceRefresh are shared with the background thread and
 * cleared in onPostExecute.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotFragment extends RetryFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>
{

    private static final String TAG = DebugUtil.makeTag(HotFragment.class);

    private ListView hotListView;

    /**
     * A fragment field, so it outlives onDestroyView; only changed inside posted runnables, and
     * the adapter holds this same list.
     */
    private ArrayList<AlbumEntity> dataList = new ArrayList<AlbumEntity>();

    /**
     * 1-based page to fetch; derived from the adapter count in onScroll, reset to 1 by
     * pull-to-refresh and read on the task's thread.
     */
    private volatile int pageIndex = 1;

    /**
     * Taken from the response's "next" field; false stops auto-paging and removes the footer.
     */
    private volatile boolean hasNext = true;

    /**
     * Set when a task starts and cleared in onPostExecute; guards against starting a second page
     * load.
     */
    private volatile boolean isLoading = false;

    /**
     * Inflated once; attached only by refreshView when more pages exist and more than 5 rows are
     * loaded.
     */
    private View mFooterView;

    private Button mReloadBtn;

    private PullToRefreshListView mPullRefreshListView;

    /**
     * Scratch list filled on the task's thread during parsing, then copied before being posted.
     */
    private volatile LinkedList<AlbumEntity> tempList = new LinkedList<AlbumEntity>();

    private AlbumListAdapter mAdapter;

    private int mScreenWidth;

    /**
     * Last task started; onRefresh checks its status to avoid overlapping loads.
     */
    private GetHotTask mTask;

    private ProgressBar loading;

    /**
     * Set in doInBackground; the error paths use it to decide whether a cached copy exists before
     * showing the retry view.
     */
    private File jsonFile;

    /**
     * Makes the next page-1 load skip the cache and finish the pull-to-refresh gesture in
     * onPostExecute.
     */
    private volatile boolean isForceRefresh = false;

    /**
     * The same placeholder is used while loading, for an empty URI and on failure, with memory and
     * disk caching on.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreateView");
        View convertView = inflater.inflate(R.layout.hot_tab_layout, container, false);
        loading = (ProgressBar)convertView.findViewById(R.id.loading);
        mPullRefreshListView = (PullToRefreshListView)convertView.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);

        hotListView = mPullRefreshListView.getRefreshableView();
        hotListView.setOnScrollListener(this);
        hotListView.setOnItemClickListener(this);
        // Not attached here; refreshView adds or removes it as paging state changes.
        mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
        mReloadBtn = (Button)mFooterView.findViewById(R.id.loading_more_btn);
        // Routed to this fragment's onClick, which lets RetryFragment handle its own views first.
        mReloadBtn.setOnClickListener(this);

        setUpRetryView(convertView);
        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading).cacheInMemory(true).cacheOnDisc(true)
                .build();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        // The isLoading check keeps repeated taps from starting parallel tasks for the same page.
        if (v == mReloadBtn && !isLoading)
        {
            showLoadingProgress();
            isLoading = true;
            mTask = new GetHotTask();
            mTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        DebugUtil.logVerbose(TAG, "onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onActivityCreated");
        mScreenWidth = ViewUtils.getScreenWidth(getActivity());

        DebugUtil.logVerbose(TAG, "dataList size==" + dataList.size());
        // When the view is recreated with data already loaded, only the list is rebuilt; an empty
        // list triggers the first fetch.
        if (dataList.size() == 0)
        {
            DebugUtil.logVerbose(TAG, "dataList size 0 request data");
            mTask = new GetHotTask();
            mTask.execute();
            isLoading = true;
        }
        else
        {
            refreshView();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        DebugUtil.logVerbose(TAG, "onDestroyView");
        // Cleared so refreshView builds a fresh adapter for the new ListView; posted updates skip
        // notify while it is null.
        mAdapter = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        DebugUtil.logVerbose(TAG, "onDetach");
    }

    @Override
    protected void doRetry()
    {
        // Reuses the current pageIndex, so a retry repeats whichever page failed.
        mTask = new GetHotTask();
        mTask.execute();
        isLoading = true;
        showLoading();
        hotListView.setVisibility(View.GONE);
    }

    @Override
    public void refreshView()
    {
        DebugUtil.logVerbose(TAG, "refreshView");
        showContent();
        hotListView.setVisibility(View.VISIBLE);
        // Example: hasNext true, no footer yet and 12 rows adds it; with 5 rows it is not added;
        // once hasNext is false it is removed.
        if (hasNext && hotListView.getFooterViewsCount() == 0 && dataList.size() > 5)
        {
            hotListView.addFooterView(mFooterView);
        }
        else if (!hasNext)
        {
            hotListView.removeFooterView(mFooterView);
        }
        // One adapter per view; later updates mutate dataList in place and call
        // notifyDataSetChanged.
        if (mAdapter == null)
        {
            mAdapter = new AlbumListAdapter(getActivity(), mScreenWidth, dataList, options);
            hotListView.setAdapter(mAdapter);
        }
    }

    public boolean parseJson(File file)
    {
        return parseJson(FileUtils.getFileContent(file));
    }

    public boolean parseJson(String jsonData)
    {
        boolean result = false;
        try
        {
            JSONObject object = new JSONObject(jsonData);
            int responseCode = object.getInt("code");
            // Only code 101 fills the list; any other code takes the server-error branch and
            // returns false.
            if (responseCode == 101)
            {
                result = true;
                tempList.clear();
                JSONObject dataObject = object.getJSONObject("data");
                hasNext = dataObject.getInt("next") == 1 ? true : false;
                // "spread" is optional via optJSONArray, while a missing "list" or "next" throws
                // and lands in the JSONException branch.
                JSONArray topArray = dataObject.optJSONArray("spread");
                JSONArray dataArray = dataObject.getJSONArray("list");

                // Spread entries come first and are marked isTop, followed by the regular list
                // entries.
                if (topArray != null)
                {
                    for (int i = 0; i < topArray.length(); i++)
                    {
                        AlbumEntity entity = AlbumEntity.parseAlbumEntity(topArray.getJSONObject(i));
                        entity.isTop = true;
                        tempList.add(entity);
                    }
                }

                for (int i = 0; i < dataArray.length(); i++)
                {
                    AlbumEntity entity =AlbumEntity.parseAlbumEntity(dataArray.getJSONObject(i));
                    entity.isTop = false;
                    tempList.add(entity);
                }

                // Copied because tempList is cleared by the next parse on another thread while
                // this runnable may still be pending.
                final ArrayList<AlbumEntity> pageList = new ArrayList<AlbumEntity>(tempList);
                refreshHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // pageIndex is read when the runnable runs, not when the response was
                        // parsed.
                        if (pageIndex == 1)
                        {
                            dataList.clear();
                        }
                        dataList.addAll(pageList);
                        if (mAdapter != null)
                        {
                            mAdapter.notifyDataSetChanged();
                        }
                        refreshView();
                    }
                });
            }
            else
            {

                // For later pages the footer turns back into a reload button; the retry view
                // appears only when no non-empty cache file exists.
                refreshHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            Toast.makeText(getActivity(), getActivity()
                                    .getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            if (pageIndex > 1)
                            {
                                showLoadingMore();
                                DebugUtil.logVerbose(TAG, "show loading more");
                            }
                            if ((jsonFile == null) || !jsonFile.exists() || jsonFile.length() == 0)
                            {
                                showRetry();
                            }
                        }
                    }
                });

            }
        }
        catch (JSONException e)
        {
            result = false;
            DebugUtil.logWarn(TAG, e.toString(), e);
            // Like the server-error path, but the retry view is limited to page 1 so a failed
            // later page keeps the existing rows.
            refreshHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.data_error),
                                Toast.LENGTH_SHORT).show();
                        if (pageIndex > 1)
                        {
                            showLoadingMore();
                        }
                        if ((pageIndex == 1)
                                && ((jsonFile == null) || !jsonFile.exists() || jsonFile.length() == 0))
                        {
                            showRetry();
                        }
                    }
                }
            });
        }
        return result;
    }

    /**
     * Despite the name, hides the footer progress and shows the reload button, which also blocks
     * auto-paging in onScroll.
     */
    protected void showLoadingMore()
    {
        DebugUtil.logVerbose(TAG, "showLoadingMore");
        mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.GONE);
        mReloadBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The opposite footer state, shown while a page request is in flight.
     */
    protected void showLoadingProgress()
    {
        mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.VISIBLE);
        mReloadBtn.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        DebugUtil.logVerbose(TAG, "onScroll");
        // Index of the last visible data row; e.g. first 11, 10 visible, one footer and no header
        // gives 11 + 10 - 1 - 1 = 19, the last row of a 20-item adapter.
        int lastShowItemPosition = firstVisibleItem + visibleItemCount - 1
                - hotListView.getFooterViewsCount() - hotListView.getHeaderViewsCount();

        DebugUtil.logVerbose(TAG, "lastShowItemPosition==" + lastShowItemPosition);
        // A visible reload button means the last page load failed, so auto-paging waits for a tap.
        if (!isLoading && mAdapter != null && lastShowItemPosition == (mAdapter.getCount() - 1)
                && hasNext && mReloadBtn.getVisibility() == View.GONE)
        {
            DebugUtil.logVerbose(TAG, "mAdapter.getCount()==" + mAdapter.getCount());
            isLoading = true;
            // Assumes full pages of 20, e.g. 40 rows gives 40 / 20 + 1 = 3.
            pageIndex = mAdapter.getCount() / 20 + 1;
            DebugUtil.logVerbose(TAG, "auto fetch page index==" + pageIndex);
            mTask = new GetHotTask();
            mTask.execute();
            showLoadingProgress();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        DebugUtil.logVerbose(TAG, "position==" + position);
        // Positions include header views, so they are shifted before indexing dataList; footer
        // taps fall outside and are ignored.
        if (position - hotListView.getHeaderViewsCount() < dataList.size())
        {
            AlbumEntity albumEntity = dataList.get(position - hotListView.getHeaderViewsCount());
            Intent intent = new Intent();
            intent.putExtra("extra_albumid", albumEntity.albumId);
            intent.putExtra("extra_albumname", albumEntity.name);
            intent.setClass(getActivity(), AlbumDetailActivity.class);
            startActivity(intent);
            // Called right after startActivity so the slide animation applies to this transition.
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    private class GetHotTask extends AsyncTask<Void, Void, String>
    {
        private String result;

        @Override
        protected String doInBackground(Void... params)
        {
            jsonFile = FileUtils.getHomeJsonFile(getActivity(), "hot");

            DebugUtil.logError(TAG, String.valueOf(jsonFile), null);

            // The cache is only considered for a non-forced load of page 1 and only when the file
            // is non-empty.
            if (!isForceRefresh && pageIndex == 1 && jsonFile != null && jsonFile.length() > 0)
            {
                DebugUtil.logVerbose(TAG, "cache file exists");
                // cache is used for up to three hours
                if (parseJson(jsonFile)
                        && System.currentTimeMillis() - jsonFile.lastModified() <= 3 * 3600 * 1000)
                {
                    // Reached only when the cache parsed with code 101 and was modified within 3 *
                    // 3600 * 1000 = 10,800,000 ms.
                    result = "success";
                    DebugUtil.logVerbose(TAG, "refresh from cache");
                    return result;
                }
            }

            // An older cache has already been parsed and posted above, so its rows show first and
            // this page-1 response then replaces them; 20 matches the page size used in onScroll.
            String response = NetApi.getHotData(String.valueOf(6), String.valueOf(pageIndex),
                    String.valueOf(20));
            DebugUtil.logVerbose(TAG, "response data==" + response);

            if (parseJson(response))
            {
                result = "success";
                // Only page 1 is written, so the cache always holds the first page.
                if (pageIndex == 1)
                {
                    FileUtils.writeToFile(response, jsonFile);
                }
            }

            // Null when parsing failed; onPostExecute does not inspect it, since parseJson already
            // posted the error UI.
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Hides the initial progress bar whether the load succeeded or not.
            loading.setVisibility(View.GONE);
            isLoading = false;

            // Only a pull-to-refresh load ends the refresh gesture here.
            if (isForceRefresh)
            {
                isForceRefresh = false;
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // A task that is still pending or running is left alone, and the gesture is ended instead.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            mTask = new GetHotTask();
            // Swaps the retry view for the loading view when refreshing from an error screen.
            if (retryContainer.getVisibility() == View.VISIBLE)
            {
                showLoading();
            }
            mTask.execute();
            isForceRefresh = true;
            pageIndex = 1;
        }
        else
        {
            // Posted rather than called directly, so it runs after this callback returns.
            mPullRefreshListView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mPullRefreshListView.onRefreshComplete();
                }
            });
        }
    }


}
