/*
 * Searches albums by keyword and, when no keyword is given, lists the user's past searches from a
 * content provider. On start, a "keyword" extra triggers a search at once; otherwise a
 * CursorLoader reads the history, newest first, into searchHistoryList for SearchHistoryAdapter.
 * search checks the text, cancels running tasks, starts SearchAllAsyncTask and records the query
 * in history, and searchResponse receives the results. An empty result clears the list and starts
 * GetNewTask, which fills the result list with a fallback album list and shows the hint line in
 * the header. Four show methods keep exactly one of the loading, retry, history or result views
 * visible.
 */
package com.dorvalor.rocket;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.adapter.AlbumListAdapter;
import com.dorvalor.rocket.asynctask.SearchAllAsyncTask;
import com.dorvalor.rocket.db.UserSearchHistoryContentProvider;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.UserSearchHistoryEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.SystemUtils;
import com.dorvalor.rocket.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 搜索Activity 调用搜索的‘全搜索’AsyncTask
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Backing list of the result adapter. Position 0 of the result ListView is the hint header, so
     * row n maps to index n - 1.
     */
    private ArrayList<AlbumEntity> resultAlbumList = new ArrayList<AlbumEntity>();
    /**
     * Filled only by onLoadFinished. SearchHistoryAdapter reads it directly, so every change must
     * be followed by notifyDataSetChanged.
     */
    List<UserSearchHistoryEntity> searchHistoryList = new ArrayList<UserSearchHistoryEntity>();
    private ListView listSearchResult;
    private TextView textSearhOrCancle;
    /**
     * At most one search task and one fallback task are kept; search cancels both before starting
     * a new one.
     */
    private SearchAllAsyncTask searchTask;
    private GetNewTask getNewTask;
    private ListView listSearchHistory;
    private View headviewOfSearchResult;
    private int categoryId;
    private String keyword;
    /**
     * Static, so all instances share it; each setUpViews resets it from the current screen.
     */
    private static int sScreenWidth;
    private View headviewOfSeachHistory;
    private View footerviewOfSeachHistory;
    private TextView textHeadview;
    private TextView textFooterview;
    private LinearLayout lineOfSearchResultHead;
    private EditText editSearchInput;
    private View loadingView;
    private View retryView;
    AlbumListAdapter albumListAdapter;
    SearchHistoryAdapter searchHistoryAdapter;
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        setUpViews();
        handIntentData();
    }

    private void setUpViews() {
        // Passed to AlbumListAdapter below, so it must be set before the adapter is created.
        sScreenWidth = ViewUtils.getScreenWidth(this);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();
        editSearchInput = (EditText) findViewById(R.id.edit_searchinput);
        editSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action starts a search; returning false lets the editor's
                // default handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(editSearchInput.getText().toString());
                }
                return false;
            }
        });

        textSearhOrCancle = (TextView) findViewById(R.id.text_searchorcancle);
        textSearhOrCancle.setOnClickListener(this);

        loadingView = findViewById(R.id.loading);
        retryView = findViewById(R.id.retry_container);

        listSearchHistory = (ListView) findViewById(R.id.list_searchhistory);
        listSearchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // This list has only a footer, and it sits at position searchHistoryList.size().
                // That row is skipped here because its own text view click clears the history.
                if (position != searchHistoryList.size()) {
                    search(searchHistoryList.get(position).keyWords);
                }
            }
        });
        searchHistoryAdapter = new SearchHistoryAdapter();
        listSearchHistory.setAdapter(searchHistoryAdapter);
        listSearchResult = (ListView) findViewById(R.id.list_searchresult);
        listSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header added in setSearchResultHead, so it opens nothing;
                // tapping row 3, for example, opens resultAlbumList.get(2).
                if (position < 1) {
                    return;
                }
                AlbumEntity album = resultAlbumList.get(position - 1);//header

                Intent detailIntent = new Intent(SearchActivity.this, AlbumDetailActivity.class);
                detailIntent.putExtra("extra_albumid", album.albumId);
                detailIntent.putExtra("extra_albumname", album.name);

                SearchActivity.this.startActivity(detailIntent);
                SearchActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        albumListAdapter = new AlbumListAdapter(this, sScreenWidth, resultAlbumList, options);
        listSearchResult.setAdapter(albumListAdapter);
        setHistoryListHeadAndFooter();
        setSearchResultHead();
        listSearchHistory.addFooterView(footerviewOfSeachHistory);
    }

    private void setSearchResultHead(){
        headviewOfSearchResult = LayoutInflater.from(this).inflate(R.layout.search_hint_layout,null);
        // Kept so the hint line can be hidden for real results and shown again when GetNewTask
        // supplies the fallback list.
        lineOfSearchResultHead = (LinearLayout) headviewOfSearchResult.findViewById(R.id.llayout);
        listSearchResult.addHeaderView(headviewOfSearchResult);
    }

    /**
     * 初始化历史列表的头和脚
     */
    private void setHistoryListHeadAndFooter() {
        headviewOfSeachHistory = View.inflate(this,
                R.layout.item_searchhistory, null);
        textHeadview = (TextView) headviewOfSeachHistory
                .findViewById(R.id.text_item_searchhistory);
        textHeadview.setText("最近搜索");
        footerviewOfSeachHistory = View.inflate(this,
                R.layout.item_searchhistory, null);
        textFooterview = (TextView) footerviewOfSeachHistory
                .findViewById(R.id.text_item_searchhistory);
        textFooterview.setText("清空搜索记录");
        // Footer clicks reach onClick, which deletes all history rows.
        textFooterview.setOnClickListener(this);
        textHeadview.setTextColor(getResources().getColor(R.color.album_info_color));
        textFooterview.setTextColor(getResources().getColor(R.color.album_info_color));
        textFooterview.setGravity(Gravity.CENTER);
    }

    private void handIntentData() {
        keyword = getIntent().getStringExtra("keyword");
        // An empty or missing keyword shows the history list; loader id 0 is the only loader this
        // screen uses.
        if (TextUtils.isEmpty(keyword)) {
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            search(keyword);
        }
    }

    public void search(String query) {

        SystemUtils.hideSoftKeyboard(SearchActivity.this);
        // Spaces and newlines are removed only for this check, so "  \n " only shows a toast. The
        // unstripped query is what gets searched and saved.
        if (("").equals(query.replace(" ", "").replace("\n", ""))) {
            Toast.makeText(this,"搜索框空空哒！",Toast.LENGTH_SHORT).show();
        } else {
        showLoading();
        // Running tasks are cancelled with interruption; AsyncTask then calls onCancelled instead
        // of onPostExecute, so GetNewTask from an older query does not replace the list.
        if (null != searchTask && !searchTask.isCancelled()) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (null != getNewTask) {
            getNewTask.cancel(true);
            getNewTask = null;
        }
        // 在搜索时 不做分类判断 显示所有的类型
        categoryId = -1;
        // The activity is held through a WeakReference so the task does not keep a finished
        // activity alive. It asks for the first page (from index 0), and category -1 means all
        // categories.
        searchTask = new SearchAllAsyncTask(
                new WeakReference<SearchActivity>(this), 0, categoryId);
        searchTask.execute(query);
        // Puts the searched text in the field, which matters when the search came from a history
        // row or the intent extra.
        editSearchInput.setText(query);
        // The history record holds the query as typed and the current time in milliseconds as
        // addTime, the column the history loader sorts on. It is handed to saveUserHistory along
        // with an empty ContentValues.
        ContentValues cv = new ContentValues();
        UserSearchHistoryEntity userSearchHistoryEntity = new UserSearchHistoryEntity();
        userSearchHistoryEntity.keyWords = query;
        userSearchHistoryEntity.addTime = System.currentTimeMillis();
        UserSearchHistoryEntity.saveUserHistory(this, userSearchHistoryEntity, cv);
        }
    }

    /**
     * Receives a result list. A null or empty list clears and shows the result list, then starts
     * GetNewTask for a fallback list. Otherwise the hint line is hidden and the list is replaced
     * by the new entries.
     */
    public void searchResponse(ArrayList<AlbumEntity> entityList,
                               boolean isReachEnd) {
        Log.e("tag", "===========" + entityList);
        if (entityList == null || entityList.size() == 0) {

            Log.e("tag","===========");
            resultAlbumList.clear();
            albumListAdapter.setDatalist(resultAlbumList);
            showResutContents();
            // Stored so that the next search can cancel it.
            getNewTask = new GetNewTask();
            getNewTask.execute();

        } else if (entityList != null) {

            // Real results hide the hint line that GetNewTask shows above the fallback list.
            lineOfSearchResultHead.setVisibility(View.GONE);
            showResutContents();
            resultAlbumList.clear();
            resultAlbumList.addAll(entityList);
            albumListAdapter.setDatalist(resultAlbumList);
        }
    }

    /**
     * Each of the four show methods makes exactly one of the retry, loading, history and result
     * views visible and hides the other three.
     */
    protected void showHistoryContents() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        listSearchHistory.setVisibility(View.VISIBLE);
        listSearchResult.setVisibility(View.GONE);
    }
    protected void showResutContents() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        listSearchHistory.setVisibility(View.GONE);
        listSearchResult.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        listSearchHistory.setVisibility(View.GONE);
        listSearchResult.setVisibility(View.GONE);
    }

    protected void showRetry() {
        retryView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        listSearchHistory.setVisibility(View.GONE);
        listSearchResult.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            overridePendingTransition(R.anim.roll, R.anim.roll_down);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the cancel text closes the screen with the same roll animation as the back key.
        if (view == textSearhOrCancle) {
            finish();
            overridePendingTransition(R.anim.roll, R.anim.roll_down);
        } else if (view == textFooterview) {
            // Deletes every history row through the provider, with no selection. The rows on
            // screen change only when onLoadFinished receives a new cursor.
            getContentResolver().delete(UserSearchHistoryContentProvider.CONTENT_URI, null, null);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows loading until onLoadFinished swaps in the history list.
        showLoading();
        // Null projection and selection return all columns of all rows, sorted by addTime
        // descending, so the newest search comes first.
        return new CursorLoader(this, UserSearchHistoryContentProvider.CONTENT_URI,
                null, null, null, "addTime desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Rebuilds the history list from scratch on every delivered cursor.
        showHistoryContents();
        searchHistoryList.clear();
        // moveToFirst returns false for an empty cursor, so a null or empty result leaves the list
        // empty.
        if (data != null && data.moveToFirst()) {
            while (!data.isAfterLast()) {
                UserSearchHistoryEntity userSearchHistoryEntity = new UserSearchHistoryEntity();
                userSearchHistoryEntity.id = data.getInt(data.getColumnIndex("id"));
                userSearchHistoryEntity.keyWords = data.getString(data.getColumnIndex("keyWords"));
                userSearchHistoryEntity.addTime = data.getInt(data.getColumnIndex("addTime"));
                searchHistoryList.add(userSearchHistoryEntity);
                data.moveToNext();
            }
        }
        // With no history, the "clear" footer is hidden so the list shows nothing at all.
        if (searchHistoryList.size() == 0) {
            footerviewOfSeachHistory.setVisibility(View.GONE);
        } else {
            footerviewOfSeachHistory.setVisibility(View.VISIBLE);
        }
        searchHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Adapter over searchHistoryList that shows each keyword in one text view per row; getItemId
     * returns the position.
     */
    class SearchHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHoleder viewHoleder;
            // Rows are inflated once and then reused; the holder caches the text view so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchActivity.this).inflate(
                        R.layout.item_searchhistory, parent, false);
                viewHoleder = new ViewHoleder();
                viewHoleder.textView = (TextView) convertView
                        .findViewById(R.id.text_item_searchhistory);
                convertView.setTag(viewHoleder);
            } else {
                viewHoleder = (ViewHoleder) convertView.getTag();
            }
            UserSearchHistoryEntity userSearchHistoryEntity = searchHistoryList.get(position);
            viewHoleder.textView.setText(userSearchHistoryEntity.keyWords);
            return convertView;
        }

    }

    class ViewHoleder {
        TextView textView;
    }

    /**
     * Fetches a fallback album list after a search finds nothing. The network call and JSON
     * parsing run off the main thread, and the views change only in onPostExecute.
     */
    private class GetNewTask extends AsyncTask<Void,Void,Boolean> {

        private ArrayList<AlbumEntity> newAlbumList;

        public GetNewTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String s;
            try {
                s = NetApi.getNewData(String.valueOf(6), String.valueOf(1), String.valueOf(20));
                // Expected shape: a top-level object whose "data" value holds another object,
                // whose "list" value holds the album array. getString gives the JSON text of a
                // nested value, which is then parsed again.
                JSONTokener jsonParser = new JSONTokener(s);
                JSONObject content = (JSONObject) jsonParser.nextValue();
                JSONTokener subTokener = new JSONTokener(content.getString("data"));
                JSONObject subContent = (JSONObject) subTokener.nextValue();
                JSONArray jsonArray = new JSONArray(subContent.getString("list"));
                // The new list is kept in the task and replaces resultAlbumList only in
                // onPostExecute, where the adapter is given it; any parse or network
                // failure returns false and leaves the screen as it is.
                newAlbumList = AlbumEntity.LoadData(jsonArray);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            // aVoid is the success flag from doInBackground. On false nothing changes, so the
            // empty result list stays on screen.
            if (aVoid) {
                resultAlbumList = newAlbumList;
                Log.e("tag",resultAlbumList.size()+"===========");
                // searchResponse hides this line again when a later search returns results.
                lineOfSearchResultHead.setVisibility(View.VISIBLE);
                albumListAdapter.setDatalist(resultAlbumList);
            }
        }
    }
}
