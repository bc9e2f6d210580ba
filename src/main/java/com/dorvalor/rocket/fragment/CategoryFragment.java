/*
 * Shows categories as a grid of three cells per row inside a pull-to-refresh list, with a header
 * that holds a search box and hot-keyword buttons. GetCategoryTask reads JSON from a cache file
 * and, when the refresh is forced, the cache fails or the cache is stale, from NetApi as well.
 * parseJson turns that JSON into CategoryEntity items, hot keywords and BASE_URL. Results are
 * posted to refreshHandler so that mDataList is swapped and the adapter redrawn on the UI thread.
 * Tapping a cell, a keyword or the search button opens SearchAlbumActivity. The static sizes
 * computed in onActivityCreated must be set before the adapter lays out rows.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.entity.CategoryEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.FixGridLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CategoryFragment extends RetryFragment implements
        PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = DebugUtil.makeTag(CategoryFragment.class);
    /**
     * Cell edge in pixels, set to 220/720 of the screen width; for example, a 1080 px screen gives
     * 330. It is static, so every instance shares it.
     */
    private static int width;
    /**
     * Outer cell margin, set to 15/720 of the screen width with integer division: 1080 * 15 / 720
     * = 22.
     */
    private static int PADDING;
    private static int mScreenWidth; // 屏幕宽度
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Categories in display order, which the adapter reads by index. The list is only cleared and
     * refilled inside runnables posted to refreshHandler.
     */
    private CopyOnWriteArrayList<CategoryEntity> mDataList = new CopyOnWriteArrayList<CategoryEntity>();
    private CategoryAdapter mAdapter;
    private ListView categoryListView;
    /**
     * Set by onRefresh so that doInBackground skips the cache, and cleared in onPostExecute. It is
     * volatile because it is written on the UI thread and read on the task's thread.
     */
    private volatile boolean isForceRefresh = false;
    /**
     * Current load. doRetry and onRefresh start a new task only when this is null or FINISHED, so
     * at most one load runs at a time.
     */
    private GetCategoryTask mTask;
    /**
     * Cache file assigned in doInBackground. The failure handlers check it and show the retry
     * screen only when it is missing or empty, because only then is there no data to fall back on.
     */
    private File jsonFile;
    private Button search_btn;
    private FixGridLayout the_first_column;
    /**
     * Hot keywords from the last successful parse; Hot_Search builds its buttons from this list.
     */
    private List<String> KeywordsList = new ArrayList<String>();
    /**
     * Prefix from the server response that is put in front of picture paths not starting with
     * "http:". It is static and stays unchanged when a parse fails.
     */
    private static String BASE_URL;
    /**
     * Image options: the default background shows while loading, for an empty URI and on failure,
     * and images are cached in memory and on disk.
     */
    DisplayImageOptions options;
    View headerView;
    private ImageButton backbtn;
    private TextView mEditText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onActivityCreated");
        mScreenWidth = ViewUtils.getScreenWidth(getActivity());
        width = (mScreenWidth * 220) / 720;
        PADDING = (mScreenWidth * 15) / 720;
        // When mDataList already holds items, they are shown again and the keyword buttons are
        // rebuilt without a new request.
        if (mDataList.size() == 0) {
            DebugUtil.logVerbose(TAG, "dataList size 0 request data");
            mTask = new GetCategoryTask();
            mTask.execute();
        } else {
            refreshView();
            Hot_Search();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DebugUtil.logVerbose(TAG, "onAttach");
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.category_default_background)
                .showImageForEmptyUri(R.drawable.category_default_background)
                .showImageOnFail(R.drawable.category_default_background)
                .cacheInMemory(true).cacheOnDisc(true).build();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Category cells register this fragment as their listener next to the retry button. Each
        // cell's tag is its index in mDataList, and that index picks the entity whose name and id
        // are sent; for example, the middle cell of row 2 has tag 7.
        if (v != retryButton) {
            Intent intent = new Intent(getActivity(),
                    SearchAlbumActivity.class);
            intent.putExtra("keyword",
                    mDataList.get(((Integer) v.getTag()).intValue()).name);
            intent.putExtra("categaryId",
                    mDataList.get(((Integer) v.getTag()).intValue()).id);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugUtil.logVerbose(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugUtil.logVerbose(TAG, "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtil.logVerbose(TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        DebugUtil.logVerbose(TAG, "onPause");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.category_tab_layout, container,
                false);

        mPullRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        categoryListView = mPullRefreshListView.getRefreshableView();
        // Inflated with the list as parent so it gets list layout params, but it is not attached
        // here; addHeaderView below makes it the list's first row.
        headerView = inflater.inflate(R.layout.category_listview_header,
                categoryListView, false);
        search_btn = (Button) headerView.findViewById(R.id.search_btn);
        backbtn = (ImageButton) headerView.findViewById(R.id.back);
        mEditText = (TextView) headerView.findViewById(R.id.search_edit);
        the_first_column = (FixGridLayout) headerView.findViewById(R.id.search_hot_layout);
        // the search screen's parts of the shared header: its history and its shortcuts
        headerView.findViewById(R.id.rl1).setVisibility(View.GONE);
        headerView.findViewById(R.id.shortcuts).setVisibility(View.GONE);
        // Added before setAdapter, which older Android versions require for header views.
        categoryListView.addHeaderView(headerView);
        mAdapter = new CategoryAdapter();
        categoryListView.setAdapter(mAdapter);
        // Needs search_btn, backbtn and mEditText, which are looked up above.
        setClick();
        setUpRetryView(view);
        return view;
    }

    private void setClick() {
        search_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String KeyWords = mEditText.getText().toString();
                // Empty text shows a toast instead of searching; text made only of whitespace
                // still starts a search.
                if (!"".equals(KeyWords)) {
                    performSearch(KeyWords);
                } else {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getActivity(), "先输入些关键字吧", 0).show();
                }
            }

        });
        
        backbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
            
        });
    }

    protected void performSearch(String KeyWords) {
        // Sends the typed or tapped keyword with a "mark" extra and no category id, unlike
        // onClick, which sends the category's name and "categaryId".
        Intent intent = new Intent(getActivity(), SearchAlbumActivity.class);
        intent.putExtra("keyword", KeyWords);
        intent.putExtra("mark","mark");
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_left);
    }

    /**
     * Reads the whole file through FileUtils and hands the text to the string parser, so it keeps
     * the same null-on-failure rule.
     */
    public List<CategoryEntity> parseJson(File jsonFile) {
        String content = FileUtils.getFileContent(jsonFile);
        return parseJson(content);
    }

    /**
     * Returns null on any non-101 code or JSON error, and callers treat null as failure.
     * KeywordsList is replaced only after a successful parse, so a failed parse keeps the previous keywords.
     */
    private List<CategoryEntity> parseJson(String content) {
        try {
            List<CategoryEntity> list = new LinkedList<CategoryEntity>();
            List<String> keywords = new ArrayList<String>(); // 解析出热搜词

            // The content is parsed twice: dataJson supplies "code" and "baseUrl", while rootJson
            // only supplies "data".
            JSONObject dataJson = new JSONObject(content);
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject rootJson = (JSONObject) jsonParser.nextValue();
            // getString yields the text of the "data" member, which is then parsed again as an
            // object; "category" and "keywords" are read the same way below. Because "data" is
            // read before the code check, a response without it ends in the JSONException branch
            // rather than the server-error branch.
            JSONTokener dataParser = new JSONTokener(
                    rootJson.getString("data"));
            JSONObject dataObj = (JSONObject) dataParser.nextValue();
            if (dataJson.getInt("code") == 101) {
                // optString gives an empty prefix when "baseUrl" is absent.
                BASE_URL = dataJson.optString("baseUrl");
                JSONArray contentData = new JSONArray(
                        dataObj.getString("category"));
                for (int i = 0; i < contentData.length(); i++) {
                    CategoryEntity categoryEntity = CategoryEntity
                            .parseCategoryObject(contentData.getJSONObject(i));
                    list.add(categoryEntity);
                }

                JSONArray contentKeywords = new JSONArray(
                        dataObj.getString("keywords"));
                for (int i = 0; i < contentKeywords.length(); i++) {
                    keywords.add(contentKeywords.getString(i));
                }
                // Assigned only after both loops complete, so a failure inside either loop leaves
                // the previous keywords.
                KeywordsList = keywords;
                return list;
            } else {
                // This parse runs on the task's thread, so the toast is posted to the UI thread
                // and checks that the fragment is still attached. The retry screen appears only
                // when no cache content exists.
                refreshHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Toast.makeText(
                                    getActivity(),
                                    getActivity().getString(
                                            R.string.server_error),
                                    Toast.LENGTH_SHORT).show();
                            if (jsonFile == null || !jsonFile.exists()
                                    || jsonFile.length() == 0) {
                                showRetry();
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed JSON is handled like a non-101 code, but with the data_error message.
            DebugUtil.logWarn(TAG, e.toString(), e);
            refreshHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.data_error),
                                Toast.LENGTH_SHORT).show();
                        if (jsonFile == null || !jsonFile.exists()
                                || jsonFile.length() == 0) {
                            showRetry();
                        }
                    }
                }
            });
        }
        return null;

    }

    @Override
    public void refreshView() {
        // Swaps the loading or retry state for the content, then makes sure the list itself is
        // visible.
        showContent();
        categoryListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void doRetry() {
        // Does nothing while a load is still running, so repeated taps do not start parallel
        // tasks.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new GetCategoryTask();
            mTask.execute();
            showLoading();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new GetCategoryTask();
            // The loading view replaces the retry screen only when that screen is showing;
            // otherwise the pull-to-refresh indicator already shows progress.
            if (retryContainer.getVisibility() == View.VISIBLE) {
                showLoading();
            }
            mTask.execute();
            // Makes the task skip the cache and fetch from the network.
            isForceRefresh = true;
        }
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rounds up to whole rows of three: 7 items give 3 rows, 6 give 2, and 0 give 0.
            return mDataList == null ? 0
                    : ((mDataList.size() % 3) == 0 ? mDataList.size() / 3
                            : (mDataList.size() / 3 + 1));
        }

        @Override
        public Object getItem(int position) {
            // Returns the row position, not an entity; cells read entities through their own tags.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row gives all three cells the computed width. The first cell gets PADDING on
            // both sides and the third gets it on the right, so on a 1080 px screen the row spans
            // 3 * 330 + 3 * 22 = 1056 px. Click listeners are set once here because a recycled row
            // keeps its cells.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.category_tab_list_item_layout, parent, false);
                TextView first = (TextView) convertView
                        .findViewById(R.id.first_category_tv);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) first
                        .getLayoutParams();
                param.width = width;
                param.leftMargin = PADDING;
                param.rightMargin = PADDING;
                first.setLayoutParams(param);

                TextView sec = (TextView) convertView
                        .findViewById(R.id.sec_category_tv);
                LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) sec
                        .getLayoutParams();
                param1.width = width;
                sec.setLayoutParams(param1);

                TextView third = (TextView) convertView
                        .findViewById(R.id.third_category_tv);
                LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) third
                        .getLayoutParams();
                param2.width = width;
                param2.rightMargin = PADDING;
                third.setLayoutParams(param2);

                ViewHolder tag = new ViewHolder();
                tag.mTv1 = first;
                tag.mTv2 = sec;
                tag.mTv3 = third;
                convertView.setTag(tag);
                tag.mTv1.setOnClickListener(CategoryFragment.this);
                tag.mTv2.setOnClickListener(CategoryFragment.this);
                tag.mTv3.setOnClickListener(CategoryFragment.this);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // A new default drawable is set on every bind, so a recycled row shows the placeholder
            // rather than a previous category's picture until the new bitmap arrives.
            Drawable defaultImage = getActivity()
                    .getResources()
                    .getDrawable(R.drawable.category_default_background);
            defaultImage.setBounds(0, 0, width, width);
            holder.mTv1
                    .setCompoundDrawables(null, defaultImage, null, null);
            holder.mTv2
                    .setCompoundDrawables(null, defaultImage, null, null);
            holder.mTv3
                    .setCompoundDrawables(null, defaultImage, null, null);
            // Tags hold indexes in mDataList; row 2 gets 6, 7 and 8. onClick and the image
            // callbacks read them.
            holder.mTv1.setTag(position * 3);
            holder.mTv1.setVisibility(View.VISIBLE);
            // The first cell always has an entity, because getCount only adds a row when at least
            // one item remains for it.
            final CategoryEntity entity1 = mDataList.get(position * 3);
            holder.mTv1.setText(entity1.name);
            String picFirstUrl;
            // Only a pic starting with "http:" is used as it is; any other value is appended to
            // BASE_URL.
            if (entity1.pic != null && entity1.pic.startsWith("http:")) {
                picFirstUrl = entity1.pic;
            } else {
               picFirstUrl = BASE_URL + entity1.pic;
            }
            // Images load through loadImage with no target view, and the callback writes to the
            // captured holder only while the cell's tag still matches the position it was bound to.
            ImageLoader.getInstance().loadImage(picFirstUrl, options,
                    new SimpleImageLoadingListener() {
                        private View mView;

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            mView = view;
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            BitmapDrawable background = new BitmapDrawable(
                                    getResources(), loadedImage);
                            background.setBounds(0, 0, width, width);
                            // For example, a row recycled from position 2 to position 5 has tag 15
                            // on this cell, so a late bitmap for item 6 is dropped.
                            if (Integer.valueOf(position * 3).equals(holder.mTv1.getTag()))
                                holder.mTv1.setCompoundDrawables(null,
                                        background, null, null);
                        }

                    });
            holder.mTv2.setTag(position * 3 + 1);
            // Items that fall past the end leave the cell INVISIBLE rather than GONE, so it keeps
            // its width and the other cells stay in their columns.
            if (position * 3 + 1 < mDataList.size()) {
                final CategoryEntity entity2 = mDataList
                        .get(position * 3 + 1);
                holder.mTv2.setVisibility(View.VISIBLE);
                holder.mTv2.setText(entity2.name);
                String picSecUrl;
                if (entity2.pic != null && entity2.pic.startsWith("http:")) {
                    picSecUrl = entity2.pic;
                } else {
                   picSecUrl = BASE_URL + entity2.pic;
                }
                ImageLoader.getInstance().loadImage(picSecUrl, options,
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
                                BitmapDrawable background = new BitmapDrawable(
                                        getResources(), loadedImage);
                                background.setBounds(0, 0, width, width);
                                if (Integer.valueOf(position * 3 + 1).equals(holder.mTv2.getTag()))
                                    holder.mTv2.setCompoundDrawables(null,
                                            background, null, null);

                            }
                        });
            } else {
                holder.mTv2.setVisibility(View.INVISIBLE);
            }
            holder.mTv2.setTag(position * 3 + 1);

            holder.mTv3.setTag(position * 3 + 2);
            // With 7 items, the last row, position 2, covers indexes 6 to 8; only index 6 exists,
            // so this cell and the middle one are hidden.
            if (position * 3 + 2 < mDataList.size()) {
                holder.mTv3.setVisibility(View.VISIBLE);
                final CategoryEntity entity3 = mDataList
                        .get(position * 3 + 2);
                holder.mTv3.setText(entity3.name);
                String picThirdUrl;
                if (entity3.pic != null && entity3.pic.startsWith("http:")) {
                    picThirdUrl = entity3.pic;
                } else {
                   picThirdUrl = BASE_URL + entity3.pic;
                }
                ImageLoader.getInstance().loadImage(picThirdUrl, options,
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
                                BitmapDrawable background = new BitmapDrawable(
                                        getResources(), loadedImage);
                                background.setBounds(0, 0, width, width);
                                if (Integer.valueOf(position * 3 + 2).equals(holder.mTv3.getTag()))
                                    holder.mTv3.setCompoundDrawables(null,
                                            background, null, null);

                            }
                        });
            } else {
                holder.mTv3.setVisibility(View.INVISIBLE);
            }
            holder.mTv3.setTag(position * 3 + 2);

            return convertView;
        }

    }

    /**
     * Holds the three cells of one row and is stored as that row view's tag.
     */
    static class ViewHolder {
        TextView mTv1, mTv2, mTv3;
    }

    private class GetCategoryTask extends AsyncTask<Void, Void, Void> {
        /**
         * True only when the cache parse produced data. It stays false when the cache is skipped,
         * which forces the network load below.
         */
        private boolean parseResult = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, whether or not either load succeeded.
            isForceRefresh = false;
            mPullRefreshListView.onRefreshComplete();
            // Rebuilds the keyword buttons from KeywordsList, which the last successful parseJson
            // call filled.
            if (getActivity() != null) {
                Hot_Search();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The file is looked up again on every run from the task's thread.
            jsonFile = FileUtils.getHomeJsonFile(getActivity(),
                    "hot_category");
            // The cache is read only when the refresh is not forced and the file exists with
            // content.
            if (!isForceRefresh && jsonFile != null && jsonFile.exists()
                    && jsonFile.length() > 0) {
                DebugUtil.logVerbose(TAG, "cache file exists");
                final List<CategoryEntity> fileData = parseJson(jsonFile);
                if (fileData != null) {
                    DebugUtil.logVerbose(TAG, "cache file refresh");
                    // The cached list is shown right away; the network branch below may replace it
                    // later in the same run.
                    refreshHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDataList.clear();
                            mDataList.addAll(fileData);
                            // fileData is local to this run, so clearing it after the copy only
                            // drops this list's references to the entities.
                            fileData.clear();
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                            refreshView();

                        }
                    });
                    parseResult = true;
                } else {
                    parseResult = false;
                }
            }
            // Reload from the network when forced, when the cache failed, or when it is older than three hours
            if (isForceRefresh || !parseResult
                    || (System.currentTimeMillis() - jsonFile.lastModified()) > (3 * 60 * 60 * 1000)) {
                DebugUtil.logVerbose(TAG, "request new data");
                final String result = NetApi.getCategoryData();
                final List<CategoryEntity> fileData = parseJson(result);
                parseResult = fileData != null;
                if (parseResult) {
                    // The cache is overwritten only after the response parses, so a bad response
                    // never replaces usable cached data.
                    FileUtils.writeToFile(result.toString(), jsonFile);
                    refreshHandler.removeCallbacks(null);
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDataList.clear();
                            mDataList.addAll(fileData);
                            fileData.clear();
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                            refreshView();
                        }
                    });
                } else {
                    // When the network load fails but cache content exists, the list already shown
                    // stays and no retry screen appears.
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonFile == null || !jsonFile.exists()
                                    || jsonFile.length() == 0) {
                                showRetry();
                            }
                        }
                    });
                }
            }
            return null;
        }
    }

    private void Hot_Search() {
        // Clears the old buttons first so that repeated calls do not duplicate keywords.
        the_first_column.removeAllViews();
        // Captures the list itself, so each button's click reads the keywords from when the
        // buttons were built, even if a later parse replaces KeywordsList.
        final List<String> keywords = KeywordsList;
        for (int i = 0; i < keywords.size(); i++) {
            TextView textView = (TextView) View.inflate(getActivity(),
                    R.layout.seek_btn_layout, null);
            textView.setText(keywords.get(i));
            // The listener needs a final copy of the loop index.
            final int j = i;
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String KeyWords = keywords.get(j);
                    performSearch(KeyWords);
                }
            });
            the_first_column.addView(textView);
        }
    }

}
