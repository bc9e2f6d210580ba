/*
 * Shows a category screen: a header with a search box, three buttons that open other activities
 * and a grid of hot keywords, above a list whose rows each show three category tiles with remote
 * images. When the activity is created, a background task reads category JSON from a cache file.
 * It fetches from the network when the cache is unusable or stale, writes good network results
 * back to the cache, and posts list updates to the main thread through refreshHandler. parseJson
 * fills both the categories and the keywords and sets the base URL used for relative picture
 * paths. Taps on tiles, keywords or the search box all go to doSearch.
 */
package com.dorvalor.rocket.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.rocket.HotActivity;
import com.dorvalor.rocket.NewActivity;
import com.dorvalor.rocket.OverActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchActivity;
import com.dorvalor.rocket.entity.CategoryEntity;
import com.dorvalor.rocket.network.NetApi;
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

/**
 * 分类Fragment
 */
public class SearchFragemnt extends BaseFragment implements
        View.OnClickListener {
    private ListView listSearchCategroy;
    private View headView;
    private FixGridLayout hotSearchGrid;
    private Button btnHot, btnMostNew, btnFinished;
    private EditText editSearchEntry;
    private CategoryAdapter categoryAdapter;
    /**
     * Category entries in display order, three per list row. It is changed only inside runnables
     * posted to refreshHandler, and the adapter reads it on the main thread.
     */
    private CopyOnWriteArrayList<CategoryEntity> categoryDataList = new CopyOnWriteArrayList<CategoryEntity>();
    /**
     * Hot keywords from the last successful parse. parseJson assigns it on the task's worker
     * thread, and addHotSearchList reads it after the task finishes.
     */
    private List<String> KeywordsList = new ArrayList<>();
    private GetCategoryTask getCategoryTask;
    /**
     * Cache file for the category JSON. The task sets it, and posted runnables also read it to
     * decide whether the retry view is needed.
     */
    private File jsonFile;
    /**
     * Written by the task's background step and read in onPostExecute to choose between the retry
     * view and the content.
     */
    private boolean isShowContent = false;
    /**
     * These are static, so every instance shares the values computed by the most recently created
     * view.
     */
    private static int width;
    private static int padding;
    private static int mScreenWidth;
    /**
     * Prefix for picture paths that do not start with http:, taken from the last response whose
     * code was 101.
     */
    private static String base_url;
    DisplayImageOptions options;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mScreenWidth = ViewUtils.getScreenWidth(getActivity());
        // Sizes scale from a 720-pixel-wide layout. On a 1080-pixel screen, width = 1080*220/720 =
        // 330 and padding = 1080*15/720 = 22 after integer truncation. They must be set before
        // setUpViews, which reads them for the header buttons and search box margins.
        width = mScreenWidth * 220 / 720;
        padding = mScreenWidth * 15 / 720;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();
        // Created here on the main thread, before onActivityCreated starts the task, so the task's
        // posted runnables have a handler and run on the main thread.
        refreshHandler = new Handler();
        View view = inflater.inflate(R.layout.search_main_layout, container,
                false);
        setUpViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only after onCreateView has bound the views, because onPostExecute and the
        // posted runnables call the show methods that use them.
        getCategoryTask = new GetCategoryTask();
        getCategoryTask.execute();

    }

    private void setUpViews(View view) {
        listSearchCategroy = (ListView) view
                .findViewById(R.id.list_search_category);
        mLoadingView = view.findViewById(R.id.loading);
        mRetryView = view.findViewById(R.id.retry_container);
        mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);
        setUpHeadViews();
        // The header is added before setAdapter, because older platform versions of ListView
        // reject a header added after the adapter is set.
        listSearchCategroy.addHeaderView(headView);
        categoryAdapter = new CategoryAdapter();
        listSearchCategroy.setAdapter(categoryAdapter);
    }

    /**
     * The middle button gets no side margins, and the outer two get padding on both sides. With
     * the 330 and 22 example, the three buttons span 3*330 + 4*22 = 1078 pixels.
     */
    private void setUpHeadViews() {
        headView = View.inflate(getActivity(), R.layout.search_main_headlayout,
                null);
        editSearchEntry = (EditText) headView
                .findViewById(R.id.edit_searchentry);
        RelativeLayout.LayoutParams editLp = (RelativeLayout.LayoutParams) editSearchEntry
                .getLayoutParams();
        editLp.leftMargin = padding;
        editLp.rightMargin = padding;
        editSearchEntry.setLayoutParams(editLp);
        editSearchEntry.setOnClickListener(this);
        hotSearchGrid = (FixGridLayout) headView
                .findViewById(R.id.search_hot_layout);
        btnHot = (Button) headView.findViewById(R.id.hot_bt);
        RelativeLayout.LayoutParams hotLp = (RelativeLayout.LayoutParams) btnHot
                .getLayoutParams();
        hotLp.width = width;
        hotLp.leftMargin = padding;
        hotLp.rightMargin = padding;
        btnHot.setLayoutParams(hotLp);
        btnMostNew = (Button) headView.findViewById(R.id.newest_btn);
        RelativeLayout.LayoutParams mostNewLp = (RelativeLayout.LayoutParams) btnMostNew
                .getLayoutParams();
        mostNewLp.width = width;
        btnMostNew.setLayoutParams(mostNewLp);
        btnFinished = (Button) headView.findViewById(R.id.over_bt);
        RelativeLayout.LayoutParams finishedLp = (RelativeLayout.LayoutParams) btnFinished
                .getLayoutParams();
        finishedLp.width = width;
        finishedLp.leftMargin = padding;
        finishedLp.rightMargin = padding;
        btnFinished.setLayoutParams(finishedLp);
        btnHot.setOnClickListener(this);
        btnMostNew.setOnClickListener(this);
        btnFinished.setOnClickListener(this);
    }

    // 切换状态类
    protected View mLoadingView;
    protected View mRetryView;
    protected Handler refreshHandler;

    /**
     * After any of these three methods, exactly one of the retry view, loading view and list is
     * visible.
     */
    protected void showContents() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        listSearchCategroy.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        listSearchCategroy.setVisibility(View.GONE);
    }

    protected void showRetry() {
        mRetryView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        listSearchCategroy.setVisibility(View.GONE);
    }

    /**
     * One listener serves the header buttons, search box, retry button and every category tile.
     * The three buttons each open their own activity with a left slide. Other views fall through
     * to three separate checks rather than an if-else chain, so each check that matches runs.
     */
    @Override
    public void onClick(View v) {
        if (v == btnFinished) {

            Intent intent = new Intent();
            intent.setClass(getActivity(), OverActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        } else if (v == btnHot) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), HotActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        } else if (v == btnMostNew) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
        } else {
            if (v == editSearchEntry) {
                doSearch("");
            }
            // Retry shows the loading view and creates a fresh task, since an AsyncTask instance
            // can be executed only once.
            if (v.getId() == R.id.retry_btn) {
                showLoading();
                getCategoryTask = new GetCategoryTask();
                getCategoryTask.execute();
            }
            // Category tiles carry their CategoryEntity as a tag set in getView, so tapping a tile
            // searches for that category's name.
            Object tag = v.getTag();
            if (tag != null && tag instanceof CategoryEntity) {
                CategoryEntity categoryEntity = (CategoryEntity) tag;
                doSearch(categoryEntity.name);
            }
        }

    }

    /**
     * Opens SearchActivity with the query under the "keyword" extra. The search box passes an
     * empty string, a hot keyword passes its text, and a tile passes its category name.
     */
    public void doSearch(String query) {
        Log.e("tag", "query===" + query);
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);
        intent.putExtra("keyword", query);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.roll_up, R.anim.roll);
    }

    /**
     * Lays categoryDataList out three entries per row. getItem and getItemId both return the row
     * position, not an entry.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // The row count is the entry count divided by three, rounded up. For example, 7
            // entries give 7/3 + 1 = 3 rows, and the last row holds only entry 6.
            return categoryDataList == null ? 0
                    : (categoryDataList.size() % 3 == 0 ? categoryDataList
                    .size() / 3 : (categoryDataList.size() / 3 + 1));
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Each inflated row keeps its three text views in a ViewHolder tag. A new row gets
            // tile widths and margins once; a recycled row reuses them.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.category_tab_list_item_layout, parent, false);
                TextView firstTv = (TextView) convertView
                        .findViewById(R.id.first_category_tv);

                LinearLayout.LayoutParams firstLp = (LinearLayout.LayoutParams) firstTv
                        .getLayoutParams();
                firstLp.width = width;
                firstLp.leftMargin = padding;
                firstLp.rightMargin = padding;
                firstTv.setLayoutParams(firstLp);
                TextView secTv = (TextView) convertView
                        .findViewById(R.id.sec_category_tv);
                LinearLayout.LayoutParams secLp = (LinearLayout.LayoutParams) secTv
                        .getLayoutParams();
                secLp.width = width;
                secTv.setLayoutParams(secLp);
                TextView thirdTv = (TextView) convertView
                        .findViewById(R.id.third_category_tv);

                LinearLayout.LayoutParams thirdLp = (LinearLayout.LayoutParams) thirdTv
                        .getLayoutParams();
                thirdLp.width = width;
                thirdLp.rightMargin = padding;
                thirdTv.setLayoutParams(thirdLp);
                holder = new ViewHolder();
                holder.mTv1 = firstTv;
                holder.mTv2 = secTv;
                holder.mTv3 = thirdTv;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row n shows entries 3n, 3n+1 and 3n+2; row 2 shows entries 6, 7 and 8. Because
            // getCount rounds up, every row has at least its first entry.
            int tposition = position;

            holder.mTv1.setTag(categoryDataList.get(tposition * 3));
            holder.mTv1.setOnClickListener(SearchFragemnt.this);
            if (tposition * 3 + 1 < categoryDataList.size()) {
                holder.mTv2.setTag(categoryDataList.get(tposition * 3 + 1));
            }
            holder.mTv2.setOnClickListener(SearchFragemnt.this);
            if (tposition * 3 + 2 < categoryDataList.size()) {
                holder.mTv3.setTag(categoryDataList.get(tposition * 3 + 2));
            }
            holder.mTv3.setOnClickListener(SearchFragemnt.this);
            // Each tile first gets the default background, so a recycled row does not keep an
            // earlier image while the new one loads.
            Drawable defaultDrawable = getActivity().getResources().getDrawable(
                    R.drawable.category_default_background);
            // setCompoundDrawables draws using the drawable's own bounds, so the tile image is
            // sized to width by width here and again for each loaded bitmap.
            defaultDrawable.setBounds(0, 0, width, width);
            holder.mTv1.setCompoundDrawables(null, defaultDrawable, null, null);
            holder.mTv2.setCompoundDrawables(null, defaultDrawable, null, null);
            holder.mTv3.setCompoundDrawables(null, defaultDrawable, null, null);
            holder.mTv1.setVisibility(View.VISIBLE);
            CategoryEntity firstEntity = categoryDataList
                    .get(tposition * 3);
            holder.mTv1.setText(firstEntity.name);
            String picFirstUrl;
            // A picture value starting with http: is used as is; anything else is appended to
            // base_url from the last response.
            if (firstEntity.pic != null
                    && firstEntity.pic.startsWith("http:")) {
                picFirstUrl = firstEntity.pic;
            } else {
                picFirstUrl = base_url + firstEntity.pic;
            }
            // loadImage has no target view, so the listener places the result itself as the top
            // drawable of the holder's first text view.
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
                            BitmapDrawable drawable = new BitmapDrawable(
                                    getResources(), loadedImage);

                            drawable.setBounds(0, 0, width, width);
                            holder.mTv1.setCompoundDrawables(null, drawable, null,
                                    null);
                        }

                    });
            // The second and third cells are filled only when their entry exists; for 7 entries,
            // row 2 has neither.
            if (tposition * 3 + 1 < categoryDataList.size()) {
                CategoryEntity secEntity = categoryDataList
                        .get(tposition * 3 + 1);
                holder.mTv2.setVisibility(View.VISIBLE);
                holder.mTv2.setText(secEntity.name);
                String picSecUrl;
                if (secEntity.pic != null
                        && secEntity.pic.startsWith("http:")) {
                    picSecUrl = secEntity.pic;
                } else {
                    picSecUrl = base_url + secEntity.pic;
                }
                ImageLoader.getInstance().loadImage(picSecUrl, options,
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
                                BitmapDrawable drawable = new BitmapDrawable(
                                        getResources(), loadedImage);
                                drawable.setBounds(0, 0, width, width);
                                holder.mTv2.setCompoundDrawables(null, drawable, null,
                                        null);
                            }

                        });
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so a short last row
                // stays aligned with the columns above.
                holder.mTv2.setVisibility(View.INVISIBLE);
            }
            if (tposition * 3 + 2 < categoryDataList.size()) {
                holder.mTv3.setVisibility(View.VISIBLE);
                CategoryEntity thirdEntity = categoryDataList
                        .get(tposition * 3 + 2);
                holder.mTv3.setText(thirdEntity.name);
                String picThirdUrl;
                if (thirdEntity.pic != null
                        && thirdEntity.pic.startsWith("http:")) {
                    picThirdUrl = thirdEntity.pic;
                } else {
                    picThirdUrl = base_url + thirdEntity.pic;
                }
                ImageLoader.getInstance().loadImage(picThirdUrl, options,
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
                                BitmapDrawable drawable = new BitmapDrawable(
                                        getResources(), loadedImage);
                                drawable.setBounds(0, 0, width, width);
                                holder.mTv3.setCompoundDrawables(null, drawable, null,
                                        null);
                            }

                        });
            } else {
                holder.mTv3.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * The background step first posts cached data, then refetches from the network when needed.
     * The main-thread step picks the retry view or shows the content after rebuilding the keyword
     * grid.
     */
    private class GetCategoryTask extends AsyncTask<Void, Void, Void> {
        private boolean parseResult = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isShowContent is false only when nothing was loaded and no cached file exists; the
            // retry view is shown then, otherwise the content is shown.
            if (!isShowContent) {
                showRetry();
            } else {
                addHotSearchList();
                showContents();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set true at the start; it is recomputed at the end of this method from the parse
            // result and the cache file.
            isShowContent = true;
            jsonFile = FileUtils.getHomeJsonFile(getActivity(), "hot_category");
            // An existing but empty cache file is treated like a missing one: the cache step is
            // skipped and parseResult stays false.
            if (jsonFile != null && jsonFile.exists() && jsonFile.length() > 0) {
                final List<CategoryEntity> fileData = parseJson(jsonFile);
                if (fileData != null) {
                    // The list is changed on the main thread through the handler. The parsed list
                    // is cleared after copying, since only categoryDataList keeps its entries.
                    refreshHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            categoryDataList.clear();
                            categoryDataList.addAll(fileData);
                            fileData.clear();
                            if (categoryAdapter != null) {
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // A good cache parse leaves the network step to the staleness check below.
                    parseResult = true;
                } else {
                    parseResult = false;
                }
            }
            // refresh from the network when the cache is unusable or older than 3 hours
            if (!parseResult
                    || (System.currentTimeMillis() - jsonFile.lastModified() > 10800000L)) {
                // Only a response that parses with code 101 replaces the cache file and the
                // displayed list.
                String result = NetApi.getCategoryData();
                final List<CategoryEntity> fileData = parseJson(result);

                parseResult = fileData != null ? true : false;
                if (parseResult) {
                    FileUtils.writeToFile(result, jsonFile);
                    refreshHandler.removeCallbacks(null);
                    refreshHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            categoryDataList.clear();
                            categoryDataList.addAll(fileData);
                            fileData.clear();
                            if (categoryAdapter != null) {
                                categoryAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // When the fetch fails, the retry view is shown only if there is no non-empty
                    // cache file to fall back on.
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
            // True when this run parsed data, from the cache or the network, or when a non-empty
            // cache file exists.
            isShowContent = parseResult
                    || (jsonFile != null && jsonFile.exists() && jsonFile.length() > 0);
            return null;
        }

    }

    /**
     * Reads the whole cache file and passes its text to the string parser, so both sources go
     * through the same checks.
     */
    public List<CategoryEntity> parseJson(File jsonFile) {
        String content = FileUtils.getFileContent(jsonFile);
        return parseJson(content);
    }

    /**
     * Returns null on a non-101 code or a JSON error, after posting a toast. KeywordsList is
     * replaced only after a successful parse, so a failed parse keeps the previous keywords.
     */
    private List<CategoryEntity> parseJson(String content) {
        try {
            List<CategoryEntity> list = new LinkedList<CategoryEntity>();
            List<String> keywords = new ArrayList<>();
            JSONObject responseObject = new JSONObject(content);
            // The same text is parsed again as the wrapper. Its "data" value is read as a string
            // and parsed once more to get the object holding "category" and "keywords".
            JSONTokener jsonParser = new JSONTokener(content);
            JSONObject wrapper = (JSONObject) jsonParser.nextValue();
            JSONTokener dataParser = new JSONTokener(wrapper.getString("data"));
            JSONObject dataObject = (JSONObject) dataParser.nextValue();
            // Only code 101 counts as success. Any other code posts a server error toast and
            // returns null.
            if (responseObject.getInt("code") == 101) {
                base_url = responseObject.optString("baseUrl");
                // Each category object is turned into an entity in array order, which becomes the
                // tile order: three per row, left to right.
                JSONArray contentData = new JSONArray(
                        dataObject.getString("category"));
                for (int i = 0; i < contentData.length(); i++) {
                    CategoryEntity categoryEntity = CategoryEntity
                            .parseCategoryObject(contentData.getJSONObject(i));
                    list.add(categoryEntity);
                }
                JSONArray contentKeywords = new JSONArray(
                        dataObject.getString("keywords"));
                for (int i = 0; i < contentKeywords.length(); i++) {
                    keywords.add(contentKeywords.getString(i));
                }
                KeywordsList = keywords;
                return list;
            } else {
                // Parsing runs on the task's worker thread, so the toast and view changes are
                // posted to the main thread. getActivity is checked because the fragment may have
                // been detached by then.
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
            // Malformed JSON posts a data error toast instead. The retry view follows only when no
            // non-empty cache file exists.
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

    /**
     * Holds the three tile text views of one list row, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView mTv1;
        TextView mTv2;
        TextView mTv3;
    }

    /**
     * Runs from onPostExecute on the main thread. It clears the grid and adds one inflated text
     * view per keyword, so repeated loads do not stack duplicate keywords.
     */
    private void addHotSearchList() {
        hotSearchGrid.removeAllViews();
        final List<String> keywords = KeywordsList;
        for (int i = 0; i < keywords.size(); i++) {
            // A final copy of the loop index is needed to capture it in the listener. The click
            // reads the same keywords snapshot, so it still holds this entry at that point.
            final int index = i;
            TextView tv = (TextView) View.inflate(getActivity(), R.layout.seek_btn_layout, null);
            tv.setText(keywords.get(i));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSearch(keywords.get(index));
                }
            });
            hotSearchGrid.addView(tv);
        }

    }
}
