/*
 * Shows a paged list of albums in a pull-to-refresh list and opens an album's detail screen when a
 * row is tapped. Each load runs a GetNewTask in the background. It reads the cached first page or
 * calls NetApi, and parseJson turns the response into entities. The UI update is then posted
 * through refreshHandler, which appends to dataList and calls refreshView. The fields pageIndex,
 * hasNext, isLoading and isForceRefresh are shared between the task and the UI callbacks.
 * Scrolling to the end fetches the next page, the footer button repeats a failed page, and a pull
 * reloads page 1 from the network.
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

public class NewFragment extends RetryFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

  private static final String TAG = DebugUtil.makeTag(NewFragment.class);
  private ListView hotListView;

  private DisplayImageOptions options;
  private View mFooterView;
  private Button mReloadBtn;
  private AlbumListAdapter mAdapter;
  private PullToRefreshListView mPullRefreshListView;

  private ArrayList<AlbumEntity> dataList = new ArrayList<AlbumEntity>();
  private int mScreenWidth;
  /**
   * 1-based page to request next. Page 1 replaces dataList and later pages append to it; onScroll
   * and onRefresh set it.
   */
  private volatile int pageIndex = 1;
  /**
   * Taken from the "next" field of the last successful parse. When false, onScroll stops
   * auto-paging and refreshView removes the footer.
   */
  private volatile boolean hasNext = true;

  /**
   * Set at task start and by onScroll, cleared in onPostExecute, so a scroll or a footer tap
   * cannot start a second load while one is running.
   */
  private volatile boolean isLoading = false;

  /**
   * Cache for page 1, reassigned by every task. The error handlers show the retry view only when
   * this file is missing or empty.
   */
  private File jsonFile;

  /**
   * Refilled on each successful parse; a copy is posted so a later parse cannot change the list
   * the UI is appending.
   */
  private volatile LinkedList<AlbumEntity> tempList = new LinkedList<AlbumEntity>();

  private GetNewTask mTask;
  
  /**
   * Set by a pull. It makes the task skip the cache and makes onPostExecute end the pull header.
   */
  private volatile boolean isForceRefresh = false;

  private View loading;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // One cover placeholder is used for loading, empty and failed images, and images are cached
    // both in memory and on disk.
    options = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.cover_loading)
      .showImageForEmptyUri(R.drawable.cover_loading)
      .showImageOnFail(R.drawable.cover_loading)
      .cacheInMemory(true)
      .cacheOnDisc(true)
      .build();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    DebugUtil.logVerbose(TAG, "onCreateView");
    View rootView = inflater.inflate(R.layout.hot_tab_layout, container, false);
    loading = rootView.findViewById(R.id.loading);
    mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
    mPullRefreshListView.setOnRefreshListener(this);

    hotListView = mPullRefreshListView.getRefreshableView();

    hotListView.setOnScrollListener(this);
    hotListView.setOnItemClickListener(this);

    // Inflated without a parent; refreshView decides whether it is attached to the list.
    mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
    mReloadBtn = (Button) mFooterView.findViewById(R.id.loading_more_btn);
    mReloadBtn.setOnClickListener(this);
    
    setUpRetryView(rootView);
    return rootView;
  }
  
  @Override
  public void onClick(View v) {
    super.onClick(v);
    // A tap only starts a load when none is running, and the footer swaps the button for its
    // spinner.
    if (v == mReloadBtn) {
      if (!isLoading) {
        showLoadingProgress();
        mTask = new GetNewTask();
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
    DebugUtil.logVerbose(TAG, "dataList size==" + dataList.size());
    // dataList is a field that survives view recreation, so when it already holds items only the
    // views are rebuilt and no request is made.
    if (dataList.size() == 0) {
      DebugUtil.logVerbose(TAG, "dataList size 0 request data");
      mTask = new GetNewTask();
      mTask.execute();
    } else {
      refreshView();
    }
  }
  
  @Override
  public void onDestroyView() {
   super.onDestroyView();
   DebugUtil.logVerbose(TAG, "onDestroyView");
   // Cleared so the next refreshView builds an adapter for the new ListView.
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
  
  @Override
  protected void doRetry() {
    mTask = new GetNewTask();
    mTask.execute();
    showLoading();
    hotListView.setVisibility(View.GONE);
  }
  
  @Override
  public void refreshView() {
    DebugUtil.logVerbose(TAG, "refreshView");
    showContent();
    hotListView.setVisibility(View.VISIBLE);
    // The footer is added once (the count check prevents duplicates), only while more pages exist
    // and after more than five items. It is removed once hasNext is false.
    if (hasNext && hotListView.getFooterViewsCount() == 0 && dataList.size() > 5) {
      hotListView.addFooterView(mFooterView);
    } else if (!hasNext) {
      hotListView.removeFooterView(mFooterView);
    }
    // The adapter is created once per view; afterwards changes reach it through
    // notifyDataSetChanged in the posted parse update.
    if (mAdapter == null) {
      mAdapter = new AlbumListAdapter(getActivity(), mScreenWidth, dataList, options);
      hotListView.setAdapter(mAdapter);
    } 
  }
  
  public boolean parseJson(File jsonFile) {
    String content = FileUtils.getFileContent(jsonFile);
    return parseJson(content);
  }
  
  /**
   * Runs on the task's background thread. Only code 101 counts as success. Optional "spread" items
   * are marked isTop and placed before the "list" items. A missing "data", "next" or "list" throws
   * JSONException and takes the data-error path. Returns false on any non-101 code or parse error.
   */
  public boolean parseJson(String content) {
    boolean success = true;
    try {
      JSONObject contentData = new JSONObject(content);
      int code = contentData.getInt("code");
      if (code == 101) {
        tempList.clear();
        JSONObject dataObject = contentData.getJSONObject("data");
        
        hasNext = dataObject.getInt("next") == 1;
        
        JSONArray spreadArray = dataObject.optJSONArray("spread");
        JSONArray nonSpreadArray = dataObject.getJSONArray("list");
        int i;
        if (spreadArray != null) {
          for (i = 0; i < spreadArray.length(); i++) {
            AlbumEntity entity = AlbumEntity.parseAlbumEntity(spreadArray.getJSONObject(i));
            entity.isTop = true;
            tempList.add(entity);
          }
        }
        
        for (i = 0; i < nonSpreadArray.length(); i++) {
          AlbumEntity entity = AlbumEntity.parseAlbumEntity(nonSpreadArray.getJSONObject(i));
          entity.isTop = false;
          tempList.add(entity);
        }
        
        //update ui;
        final ArrayList<AlbumEntity> pageList = new ArrayList<AlbumEntity>(tempList);
        refreshHandler.post(
            new Runnable() {

              @Override
              public void run() {
                // pageIndex is read when the Runnable runs, not when parsing happened. Page 1
                // replaces the list, so a pull or a fresh load does not duplicate rows.
                if (pageIndex == 1) {
                  dataList.clear();
                }
                dataList.addAll(pageList);
                if (mAdapter != null) {
                  mAdapter.notifyDataSetChanged();
                }
                
                refreshView();
              }
            }
         );
      } else {
        refreshHandler.post(new Runnable() {

          @Override
          public void run() {
            if (getActivity() != null) {
              Toast.makeText(getActivity(), getActivity().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
              // When a later page fails, the footer shows the reload button instead of the
              // spinner. onScroll will not auto-fetch while that button is visible, so the user
              // must tap it.
              if (pageIndex > 1) {
                showLoadingMore();
              }
              // The retry view appears only when there is no non-empty cache file to fall back on.
              if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
                showRetry();
              }
            }
          }
          
        });
        success = false;
      }
    } catch (JSONException ex) {
      DebugUtil.logWarn(TAG, ex.toString(), ex);
      refreshHandler.post(new Runnable() {

        @Override
        public void run() {
          if (getActivity() != null) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
            if (pageIndex > 1) {
              showLoadingMore();
            }
            if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
              showRetry();
            }
          }
        }
        
      });
      success = false;
    }
    
    return success;
  }
  
  protected void showLoadingMore() {
    mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.GONE);
    mReloadBtn.setVisibility(View.VISIBLE);
  }

  protected void showLoadingProgress() {
    mFooterView.findViewById(R.id.list_footer_progress).setVisibility(View.VISIBLE);
    mReloadBtn.setVisibility(View.GONE);
  }
  
  private class GetNewTask extends AsyncTask<Void, Void, String> {
    
    private String result;
    @Override
    protected String doInBackground(Void... params) {
      isLoading = true;
      jsonFile = FileUtils.getHomeJsonFile(getActivity(), "new");
      // The cache is parsed and its content posted before its age is checked. Example: a
      // four-hour-old file is shown first, then the network page 1 replaces it.
      if (pageIndex == 1 && !isForceRefresh && jsonFile != null && jsonFile.length() > 0) {
        DebugUtil.logVerbose(TAG, "cache file exists");
        boolean success = parseJson(jsonFile);
        // cached data is used for up to three hours
        if (success && System.currentTimeMillis() - jsonFile.lastModified() <= 10800000L) {
            result = "success";
            DebugUtil.logVerbose(TAG, "refresh from cache");
            return result;
        }
      }
      // The page size 20 matches the divisor used to compute pageIndex in onScroll.
      String responseData = NetApi.getNewData(String.valueOf(6), String.valueOf(pageIndex), String.valueOf(20));
      DebugUtil.logVerbose(TAG, "response data==" + responseData);
      if (parseJson(responseData)) {
        result = "success";
        // Only page 1 is written to the cache, so a cold start shows the first page.
        if (pageIndex == 1) {
          FileUtils.writeToFile(responseData, jsonFile);
        }
      }
      // Stays null when the fetch or parse fails; onPostExecute does not inspect it.
      return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // The full-screen loading view is hidden whatever the outcome, and the loading flag is
      // released for the next scroll.
      loading.setVisibility(View.GONE);
      isLoading = false;
      if (isForceRefresh) {
        isForceRefresh = false;
        mPullRefreshListView.onRefreshComplete();
      }
    }
    
    
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    // This is the adapter index of the last visible row, excluding footers and headers. Example:
    // first 10, 8 visible, one footer, no header gives 10+8-1-1-0 = 16, which matches an adapter
    // of 17 items.
    int lastShowItemPosition = firstVisibleItem + visibleItemCount - 1 - hotListView.getFooterViewsCount() - hotListView.getHeaderViewsCount();
    DebugUtil.logVerbose(TAG, "lastShowItemPosition==" + lastShowItemPosition);
    // A visible reload button means the previous page failed, so automatic fetching waits for a
    // tap.
    if (!isLoading && mAdapter != null && lastShowItemPosition == mAdapter.getCount() - 1 && hasNext && mReloadBtn.getVisibility() == View.GONE) {
      DebugUtil.logVerbose(TAG, "mAdapter.getCount()==" + mAdapter.getCount());
      isLoading = true;
      // The next page is derived from the item count. Example: 40 items gives 40/20+1 = 3.
      pageIndex = (mAdapter.getCount() / 20) + 1;
      DebugUtil.logVerbose(TAG, "auto fetch page index==" + pageIndex);
      mTask = new GetNewTask();
      mTask.execute();
      showLoadingProgress();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
    DebugUtil.logVerbose(TAG, "position==" + position);
    // The position is shifted by the header count, and taps on rows past the data, such as the
    // footer, are ignored.
    if (position - hotListView.getHeaderViewsCount() < dataList.size()) {
      AlbumEntity entity = dataList.get(position - hotListView.getHeaderViewsCount());
      Intent intent = new Intent();
      intent.putExtra("extra_albumid", entity.albumId);
      intent.putExtra("extra_albumname", entity.name);
      intent.setClass(getActivity(), AlbumDetailActivity.class);
      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    // A pull made while a task is still running is ignored and its header is reset.
    if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
      mTask = new GetNewTask();
      // If the retry view is showing, it is replaced by the loading view for this pull.
      if (retryContainer.getVisibility() == View.VISIBLE) {
        showLoading();
      }
      mTask.execute();
      isForceRefresh = true;
      // Resetting to page 1 makes the result replace the whole list and rewrite the cache.
      pageIndex = 1;
    } else {
      mPullRefreshListView.onRefreshComplete();
    }
  }
  
}
