/*
 * Builds the home recommendation screen: a pull-to-refresh list whose header holds a sliding image
 * pager and four shortcut texts, followed by rows built from column data in server JSON.
 * GetRecommendDataTask loads that JSON on a worker thread, first from a cache file and then from
 * the network when the cache failed, is over three hours old or a pull forced it. parseJson fills
 * recommendData and, for network replies, saves the customer record; parseColumnList flattens the
 * columns into dataList through a post to refreshHandler. RecommendAdapter and TopPageAdapter draw
 * from dataList and recommendData, and tiles carry their data in view tags, so one onClick routes
 * the taps. ScreenHandler and ScreenSlideRunnable advance the pager every six seconds. The red
 * packet button needs a row in a second user table and otherwise starts a login whose callbacks
 * fetch and store the user.
 */
package com.dorvalor.rocket.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dorvalor.android.asyncTask.GetFlashScreenImageTask;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.rocket.AlbumDetailActivity;
import com.dorvalor.rocket.CategoryActivity;
import com.dorvalor.rocket.ColumnActivity;
import com.dorvalor.rocket.DefiniteGames;
import com.dorvalor.rocket.HotActivity;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.NewActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.RedPacketStoreActivity;
import com.dorvalor.rocket.WebActivity;
import com.dorvalor.rocket.ZoneDetailActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.ColumnEntity;
import com.dorvalor.rocket.entity.RecommendContentEntity;
import com.dorvalor.rocket.entity.RecommendObject;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.CirclePageIndicator;
import com.dorvalor.rocket.view.MyStrokeImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐Fragment
 */
public class RecommendFragment extends RetryFragment implements ViewPager.OnPageChangeListener, PullToRefreshBase.OnRefreshListener<ListView>, PassportModelService.PassportCallback, AbsListView.OnScrollListener {

    /**
     * Delay between automatic pager moves, in milliseconds: 6000, so each slide stays for six
     * seconds before ScreenHandler advances it.
     */
    private static final long SWITCH_DELAY_IN_MILLONS = 6000;
    private static final String TAG = DebugUtil.makeTag(RecommendFragment.class);
    /**
     * Written by parseJson on the worker thread and read by both adapters on the UI thread, hence
     * volatile. It is created once, then cleared and refilled in place, and it outlives
     * onDestroyView, so onActivityCreated can redraw a new view from it without another request.
     */
    private volatile RecommendData recommendData;
    private PullToRefreshListView mPullRefreshListView;
    private ListView recommendListView;
    private ViewPager mViewPager;
    private CirclePageIndicator indicator;
    /**
     * Both adapters are set to null in onDestroyView; refreshView takes null to mean create and
     * attach a new adapter, and otherwise only notifies the existing one.
     */
    TopPageAdapter topPageAdapter;
    RecommendAdapter recommedAdapter;
    /**
     * Cache file of the last response that parsed. The failure paths check it and show the retry
     * view only when it is missing or empty, since otherwise cached content is already on screen.
     */
    private File jsonFile;
    /**
     * Prefix from the baseUrl field of the latest parsed response, put in front of slide picture
     * paths that are not absolute. Because it is static, every instance of the fragment shares the
     * last value parsed.
     */
    private static String BASE_URL;
    private TextView textRecommendTitle;
    private LinearLayout lineRecommendOptionMenu;
    private TextView textRecommendMostHot;
    private TextView textRecommendMostNew;
    private TextView textRecommendClassfiy;
    private TextView textRecommendMall;
    private DisplayImageOptions optionsTop;
    /**
     * Flat row model for RecommendAdapter, with headers and entries in display order. It is only
     * cleared and refilled inside a Runnable posted to refreshHandler, never directly from the
     * worker thread that parses.
     */
    private volatile ArrayList<Item> dataList = new ArrayList<Item>();
    /**
     * True for a load started by a pull: doInBackground then skips the cache and always asks the
     * network, and onPostExecute closes the spinner and resets the flag.
     */
    private volatile boolean isForceRefresh = false;
    /**
     * Latest load task. onRefresh checks its status, so a pull never starts a second load while
     * one is still running.
     */
    private GetRecommendDataTask mTask;
    private Button btnHomeRedPackage;
    /**
     * Assigned only in redPackageClicked. The login callbacks use it to unregister mHandler, so
     * they depend on that method having run first.
     */
    private PassportModelService mPassportModelService;
    private Handler mHandler;
    private GetUserDataTask getUserDataTask;
    /**
     * Tile sizes in pixels, scaled from a 720-pixel-wide design in onActivityCreated. Being
     * static, they hold the values of the last instance that ran onActivityCreated.
     */
    private static int width, height, screenWidth, bigPicWidth, bigPicHeight,
            heightForStyleFourAndFiveSmallPic, heightForStyleFourAndFiveBigPic;
    /**
     * Spacing unit for paddings and margins. It stays 20 until onActivityCreated rescales it to
     * screenWidth * 15 / 720, for example 22 on a 1080-pixel screen.
     */
    private static int GAP=20;
    private static int oneBigPicWidth, bigGap;
    /**
     * Drives the auto-advance loop. It is created the first time a pager with two or more slides
     * is seen, then reused along with screenSlideRunnable.
     */
    private Handler screenHandler;
    private Runnable screenSlideRunnable;
    GetFlashScreenImageTask getFlashScreenImageTask;
    private DisplayImageOptions optionsTypeTwo, optionsTypeOne;
    /**
     * User id and device identifier sent with every recommendation request; both are resolved once
     * in onActivityCreated.
     */
    String requestId, requestUUID;
    /**
     * Cursor over the payment client's users table, opened again on each tap of the red packet
     * button.
     */
    Cursor openUserCursor;

    private DisplayImageOptions optionsTypeOne_StyleTwo;
    public MainActivity mainActivity;
    private DisplayImageOptions optionsTypeTHree;
    /**
     * First row of the local user table, read in onActivityCreated, or null when the table is
     * empty. parseJson compares new data with it but never reassigns it, so later comparisons
     * still use that first read.
     */
    volatile User user;
    Cursor cartoonCursor;
    Animation animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreate");
        // The cast requires the host to be MainActivity; the reference is kept because parseJson
        // and onPostExecute send their broadcasts through it.
        mainActivity = (MainActivity) getActivity();
        animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.shake_x);
        // Each option set shows one placeholder of its slot's shape while loading, for an empty
        // URI and on failure, and caches in memory and on disk. getView picks the set that matches
        // the cell being drawn.
        optionsTop = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.banner_loading)
                .showImageForEmptyUri(R.drawable.banner_loading)
                .showImageOnFail(R.drawable.banner_loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        optionsTypeOne_StyleTwo = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading_690_140)
                .showImageForEmptyUri(R.drawable.cover_loading_690_140)
                .showImageOnFail(R.drawable.cover_loading_690_140)
                .cacheInMemory(true).cacheOnDisc(true).build();

        optionsTypeOne = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();


        optionsTypeTwo = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading_140)
                .showImageForEmptyUri(R.drawable.cover_loading_140)
                .showImageOnFail(R.drawable.cover_loading_140).cacheInMemory(true)
                .cacheOnDisc(true).build();

        optionsTypeTHree = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading_295)
                .showImageForEmptyUri(R.drawable.cover_loading_295)
                .showImageOnFail(R.drawable.cover_loading_295).cacheInMemory(true)
                .cacheOnDisc(true).build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugUtil.logVerbose(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.recommend_tab_layout, container, false);
        mPullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);

        btnHomeRedPackage = (Button) rootView.findViewById(R.id.home_redpackage);
        // The fragment is the click listener for every clickable view on this screen; onClick
        // tells them apart by identity and then by the type of the view's tag.
        btnHomeRedPackage.setOnClickListener(this);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(this);
        // The inner ListView must be fetched before setUpViewPager runs, because that method
        // inflates the header against it and adds it to it.
        recommendListView = mPullRefreshListView.getRefreshableView();
        recommendListView.setOnScrollListener(this);
        setUpRetryView(rootView);
        // The header is added here, before refreshView calls setAdapter, since older ListView
        // versions reject addHeaderView once an adapter is set.
        setUpViewPager();
        return rootView;
    }

    @Override
    protected void setUpRetryView(View view) {
        super.setUpRetryView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugUtil.logVerbose(TAG, "onActivityCreated");
        // Sizes scale the 720-pixel design by screenWidth / 720 with integer division, so
        // fractions are dropped. On a 1080-pixel screen: width 330, height 439, GAP 22,
        // bigPicWidth 507, bigPicHeight 258, bigGap 21, small picture height 210, big picture
        // height 442, oneBigPicWidth 1035.
        screenWidth = ViewUtils.getScreenWidth(getActivity());
        // At exactly 720 pixels three style 1 cells fill a row: 3 * 220, plus two GAP margins and
        // two GAP paddings of 15 each, gives 720.
        width = screenWidth * 220 / 720;
        height = screenWidth * 293 / 720;
        GAP = screenWidth * 15 / 720;
        bigPicWidth = screenWidth * 338 / 720;
        bigPicHeight = screenWidth * 172 / 720;
        bigGap = screenWidth * 14 / 720;
        heightForStyleFourAndFiveSmallPic = screenWidth * 140 / 720;
        heightForStyleFourAndFiveBigPic = screenWidth * 295 / 720;
        oneBigPicWidth = screenWidth * 690 / 720;

        // Only the first row is read, and whether one exists decides between a logged-in request
        // and an anonymous one.
        cartoonCursor = DbService.query(getActivity(), "user", null, null, null, null);
        if (cartoonCursor.moveToFirst()) {
            user = User.parseCursor(cartoonCursor);
        }
        // With no stored user the request is sent with id 0 and the value from
        // NetworkUtils.getLocalMacAddress. A stored user whose uuid is null falls back to that
        // same value, but keeps its own uid.
        if (user == null) {
            requestId = "0";
            requestUUID = NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext());
        } else {
            requestId = String.valueOf(user.uid);
            if(user.uuid == null){
                requestUUID = NetworkUtils.getLocalMacAddress(getActivity().getApplicationContext());
            } else {
                requestUUID = user.uuid;
            }
        }
        // recommendData survives onDestroyView, so a recreated view is drawn from memory, and a
        // new request is made only when nothing was loaded yet.
        if (recommendData == null) {
            mTask = new GetRecommendDataTask();
            mTask.execute(requestId, requestUUID,
                    String.valueOf(6));
        } else {
            refreshView();
        }

        // mViewPager and lineRecommendOptionMenu already exist because setUpViewPager ran in
        // onCreateView. On a 1080-pixel screen the pager becomes 495 pixels tall and the menu 270.
        RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        frameLayoutParams.height = screenWidth * 330 / 720;
        mViewPager.setLayoutParams(frameLayoutParams);

        LinearLayout.LayoutParams lineLayoutParams = (LinearLayout.LayoutParams) lineRecommendOptionMenu.getLayoutParams();
        lineLayoutParams.height = screenWidth * 180 / 720;
        lineRecommendOptionMenu.setLayoutParams(lineLayoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.logVerbose(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session that onResume starts under the same page name.
        MobclickAgent.onPageEnd("首页");
        // Only a still-pending screenSlideRunnable is removed here; onResume posts it again when
        // the pager has two or more slides.
        if (screenHandler != null) {
            screenHandler.removeCallbacks(screenSlideRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugUtil.logVerbose(TAG, "onDestroyView");
        // The adapters refer to views of the destroyed layout. Dropping them makes refreshView
        // create new ones for the next view while recommendData is kept.
        recommedAdapter = null;
        topPageAdapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugUtil.logVerbose(TAG, "onDetach");
    }

    /**
     * Inflates the header with recommendListView as parent only for layout params, finds the
     * pager, dot indicator, slide title, option menu and four shortcut texts, adds the header
     * above the rows and registers the fragment as click listener on the four texts.
     */
    private void setUpViewPager() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.recommend_viewpager_layout, recommendListView, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        textRecommendTitle = (TextView) view.findViewById(R.id.text_slider_title);
        lineRecommendOptionMenu = (LinearLayout) view.findViewById(R.id.line_recommend_option_menu);
        textRecommendMostHot = (TextView) view.findViewById(R.id.recommend_mosthot_txt);
        textRecommendMostNew = (TextView) view.findViewById(R.id.recommend_mostnew_txt);
        textRecommendClassfiy = (TextView) view.findViewById(R.id.recommend_classfiy_txt);
        textRecommendMall = (TextView) view.findViewById(R.id.recommend_mall_txt);
        recommendListView.addHeaderView(view);

        textRecommendMostHot.setOnClickListener(this);
        textRecommendMostNew.setOnClickListener(this);
        textRecommendClassfiy.setOnClickListener(this);
        textRecommendMall.setOnClickListener(this);
    }

    /**
     * Fixed views are matched by identity first. Anything else is routed by its tag: slide objects
     * come from pager pages, header holders from column title bars and content entities from row
     * tiles. A view whose tag matches none of these starts nothing.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == textRecommendMostHot) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), HotActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        } else if (v == textRecommendMostNew) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (v == textRecommendClassfiy) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CategoryActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (v == btnHomeRedPackage) {
            redPackageClicked();
        } else {

            Object tag = v.getTag();
            if (tag != null && tag instanceof RecommendObject) {
                RecommendObject recommendObject = (RecommendObject) tag;
                Intent intent = new Intent();
                // Slide type 0 opens an album, type 1 a web page and type 2 a game. Any other type
                // leaves the intent without a target class, so nothing is started.
                if (recommendObject.type == 0) {
                    // The album id is narrowed to int for the extra that AlbumDetailActivity
                    // receives; name goes along as the album name.
                    intent.putExtra("extra_albumid", (int) recommendObject.albumId);
                    intent.putExtra("extra_albumname", recommendObject.name);
                    intent.setClass(getActivity(), AlbumDetailActivity.class);
                } else if (recommendObject.type == 2) {
                    intent.setClass(getActivity(), DefiniteGames.class);
                    intent.putExtra("gameId", recommendObject.appId + "");
                } else if (recommendObject.type == 1) {
                    intent.setClass(getActivity(), WebActivity.class);
                    intent.putExtra("url", recommendObject.url);
                    intent.putExtra("title", recommendObject.name);

                }
                if (intent.getComponent() != null) {
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            } else if (tag != null && tag instanceof HeaderViewHolder) {
                Log.e("tag", "头部onclick=-=======");
                // getView rebinds the holder's headerItem on every call, so for a recycled row it
                // names the column shown in it now, not the one it was first built for.
                HeaderViewHolder holder = (HeaderViewHolder) tag;
                ColumnEntity columnEntity = holder.headerItem.
                        columnEntity;
                Intent intent = new Intent();
                intent.putExtra("column_id_extra", columnEntity.id);
                intent.putExtra("column_type_extra", columnEntity.type);
                intent.putExtra("column_name_extra", columnEntity.name);
                intent.setClass(getActivity(), ColumnActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else if (tag != null && tag instanceof RecommendContentEntity) {
                RecommendContentEntity recommendContentEntity = (RecommendContentEntity) tag;
                Intent intent = new Intent();
                // Content type 2 opens an album and type 1 a zone, both by targetId and name; any
                // other content type starts nothing.
                if (recommendContentEntity.type == 2) {
                    intent.putExtra("extra_albumid", recommendContentEntity.targetId);
                    intent.putExtra("extra_albumname", recommendContentEntity.name);
                    intent.setClass(getActivity(), AlbumDetailActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else if (recommendContentEntity.type == 1) {
                    intent.putExtra("zone_id_extra", recommendContentEntity.targetId);
                    intent.putExtra("zone_name_extra", recommendContentEntity.name);
                    intent.setClass(getActivity(), ZoneDetailActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        }
    }

    /**
     * Returns true when the payment client's users table has a row and the red packet store was
     * opened, and false when a login was started instead. The login outcome arrives later through
     * loginSuccess, registerSuccess or paySuccess, which use the mPassportModelService and
     * mHandler set in this method.
     */
    public boolean redPackageClicked() {
        MobclickAgent.onEvent(getActivity(), "home_redpackage_btn");
        openUserCursor = com.dorvalor.payclient.database.DbService
                .query(PayClientSqliteHelper
                        .getSqliteHelper(getActivity()), "users", null, null, null, null, null, null);
        if (openUserCursor.moveToFirst()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), RedPacketStoreActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            openUserCursor.close();
            return true;
        } else {
            mPassportModelService = PassportModelService.getInstance();
            // The handler holds the fragment through a weak reference, so a login reply still
            // pending does not keep a destroyed fragment in memory.
            mHandler = new PassportModelService.PayClientHandler(new WeakReference<>(this));
            mPassportModelService.requestLogin(getActivity(), mHandler, requestId);
            return false;
        }
    }

    /**
     * Reads the whole cache file and parses it with isFromCache true, so the customer block is
     * skipped and the user row is not written.
     */
    public boolean parseJson(File jsonFile) {
        String content = FileUtils.getFileContent(jsonFile);
        return parseJson(content, true);
    }

    @Override
    public void refreshView() {
        DebugUtil.logVerbose(TAG, "refreshView");
        showContent();
        if (recommendData == null) {
            DebugUtil.logWarn(TAG, "data can't be null");
        } else {
            if (recommedAdapter == null) {
                recommedAdapter = new RecommendAdapter();
                recommendListView.setAdapter(recommedAdapter);
            } else {
                recommedAdapter.notifyDataSetChanged();
            }
            if (topPageAdapter == null) {
                // handleTopViewPager also links the indicator and starts auto-advance, which is
                // done once for each new pager adapter.
                handleTopViewPager();
            } else {
                topPageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches a new TopPageAdapter, links the dot indicator to the pager and registers this
     * fragment as page listener through the indicator. With two or more slides it posts
     * screenSlideRunnable after six seconds; a single slide never moves.
     */
    private void handleTopViewPager() {
        topPageAdapter = new TopPageAdapter();
        mViewPager.setAdapter(topPageAdapter);
        indicator.setViewPager(mViewPager);
        indicator.setOnPageChangeListener(this);

        //添加自动滑动
        if (mViewPager != null && mViewPager.getAdapter() != null
                && mViewPager.getAdapter().getCount() > 1) {
            // The handler and the runnable are created together and then reused. Both hold the
            // fragment weakly, so posts still queued do not keep it alive.
            if (screenHandler == null) {
                screenHandler = new ScreenHandler(new WeakReference<RecommendFragment>(
                        RecommendFragment.this));
                screenSlideRunnable = new ScreenSlideRunnable(new WeakReference<RecommendFragment>(
                        RecommendFragment.this));
            }
            screenHandler.postDelayed(screenSlideRunnable, SWITCH_DELAY_IN_MILLONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("首页");
        if (mViewPager != null && mViewPager.getAdapter() != null
                && mViewPager.getAdapter().getCount() > 1) {
            if (screenHandler == null) {
                screenHandler = new ScreenHandler(new WeakReference<RecommendFragment>(
                        RecommendFragment.this));
                screenSlideRunnable = new ScreenSlideRunnable(new WeakReference<RecommendFragment>(
                        RecommendFragment.this));
            }

            screenHandler.postDelayed(screenSlideRunnable, SWITCH_DELAY_IN_MILLONS);
        }
    }

    @Override
    public void showRetry() {
        super.showRetry();
        recommendListView.setVisibility(View.GONE);
        btnHomeRedPackage.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        super.showLoading();
        recommendListView.setVisibility(View.GONE);
        btnHomeRedPackage.setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        super.showContent();
        recommendListView.setVisibility(View.VISIBLE);
        btnHomeRedPackage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread and returns true only for a reply whose code is 101 and whose
     * sliders and columns arrays parse. Another code posts a server_error toast and a
     * JSONException posts a data_error toast; both show the retry view only when no non-empty
     * cache file exists, and both return false, so the caller does not rewrite the cache. With
     * isFromCache false the customer block is also saved and may trigger a status broadcast.
     */
    public boolean parseJson(String content, boolean isFromCache) {

        // the content carries the user's token, so only its length is logged
        Log.e("tag", "content length===="+(content == null ? 0 : content.length()));

        try {
            JSONObject dataJson = new JSONObject(content);
            // getInt throws when code is missing or not a number, which lands in the catch below
            // and returns false.
            int code = dataJson.getInt("code");
            if (code == 101) {
                // A missing baseUrl is tolerated by optString, whereas data, sliders and columns
                // are required and throw when absent.
                BASE_URL = dataJson.optString("baseUrl");
                JSONObject contentData = dataJson.getJSONObject("data");
                JSONArray slideArray = contentData.getJSONArray("sliders");
                JSONArray columnArray = contentData.getJSONArray("columns");
                // 获取到用户的Json数据，存储到本地
                JSONObject customerData = contentData.optJSONObject("customer");

                // The same RecommendData and its list objects are reused, and clear empties both
                // before the refill, so the adapters always read the current instance.
                // CopyOnWriteArrayList lets the UI thread iterate while this thread adds.
                if (recommendData == null) {
                    recommendData = new RecommendData();
                    recommendData.columnList = new CopyOnWriteArrayList<ColumnEntity>();
                    recommendData.slideList = new CopyOnWriteArrayList<RecommendObject>();
                } else {
                    recommendData.clear();
                }
                // Slides and columns keep server order: slide indexes are the pager positions, and
                // column order becomes row order in parseColumnList.
                for (int i = 0; i < slideArray.length(); i++) {
                    recommendData.slideList.add(RecommendObject.parseJsonObject(slideArray.getJSONObject(i)));
                }
                for (int i = 0; i < columnArray.length(); i++) {
                    recommendData.columnList.add(ColumnEntity.parseColumnEntity(columnArray.getJSONObject(i)));
                }
                // With an empty columns array parseColumnList is not called, so dataList keeps the
                // rows built from the previous response.
                if (recommendData.columnList.size() > 0) {
                    parseColumnList(recommendData.columnList);
                }
                // Only adapters that already exist are notified; on a first load refreshView
                // creates them later. The notify is sent to the UI thread because this method runs
                // on the worker.
                if (recommedAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recommedAdapter.notifyDataSetChanged();
                            if (topPageAdapter != null) {
                                topPageAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Cached content never rewrites the user row; only a fresh network reply does, and
                // only when it carries a customer block that User.parseJsonObject turns into a
                // user.
                if (customerData != null && !isFromCache) {
                    ContentValues cv = new ContentValues(); // 实例化ContentValues
                    User newUser = User.parseJsonObject(customerData);
                    if (newUser != null) {
                        // No stored user: the whole record is inserted, uid included. A status
                        // broadcast follows when messageStatus or sheifStatus is above zero or
                        // meStatus has a total above zero, and only this branch adds isNeedChange
                        // 0.
                        if (user == null) {
                            cv.put("uid", newUser.uid);
                            cv.put("avatar_url", newUser.avatarPic);
                            cv.put("nickname", newUser.nickName);
                            cv.put("phone_num", newUser.phoneNum);
                            cv.put("signature", newUser.signature);
                            cv.put("total_score", newUser.totalScore);
                            cv.put("uuid", newUser.uuid);
                            cv.put("vip_level", newUser.vipLevel);
                            cv.put("token", newUser.token);
                            cv.put("point", newUser.point);
                            cv.put("pointToday", newUser.pointToday);
                            cv.put("pointTotal", newUser.pointTotal);
                            cv.put("inviteCode", newUser.inviteCode);
                            cv.put("experience", newUser.experience);
                            cv.put("visit", newUser.visit);

                            cv.put("sheifStatus", newUser.sheifStatus);
                            cv.put("messageStatus", newUser.messageStatus);
                            cv.put("meStatus", newUser.meStatus);
                            cv.put("myMessageList", newUser.myMessageList);

                            cv.put("lastRequestTime", System.currentTimeMillis());
                            cv.put("authorId", newUser.authorId);
                            DbService.save(getActivity(), "user", cv);
                            // meStatus is stored as a JSON string; if it lacks a total field,
                            // getInt throws into the catch below after the row has been saved, and
                            // the method returns false.
                            JSONObject meStatus = new JSONObject(newUser.meStatus);
                            int meMessageCount = meStatus.getInt("total");
                            boolean isMessageUpdate = newUser.messageStatus > 0 ? true : false;
                            boolean isSheifUpdate = newUser.sheifStatus > 0 ? true : false;
                            if (isMessageUpdate || isSheifUpdate || meMessageCount > 0) {
                                Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeuserstatus");
                                intent.putExtra("isMessageUpdate", isMessageUpdate);
                                intent.putExtra("isShiefUpdate", isSheifUpdate);
                                intent.putExtra("meMessageCount", meMessageCount);
                                intent.putExtra("isNeedChange", 0);
                                mainActivity.sendBroadcast(intent);
                            }
                        } else {
                            // Stored user: every field except uid is updated on the row whose uid
                            // matches the stored one. The flags compare against that stored row:
                            // messageStatus counts as changed on any difference, sheifStatus only
                            // when it grows. For example a stored sheifStatus of 3 and a new one
                            // of 2 raise no shelf flag.
                            cv.put("avatar_url", newUser.avatarPic);
                            cv.put("nickname", newUser.nickName);
                            cv.put("phone_num", newUser.phoneNum);
                            cv.put("signature", newUser.signature);
                            cv.put("total_score", newUser.totalScore);
                            cv.put("uuid", newUser.uuid);
                            cv.put("vip_level", newUser.vipLevel);
                            cv.put("token", newUser.token);
                            cv.put("point", newUser.point);
                            cv.put("pointToday", newUser.pointToday);
                            cv.put("pointTotal", newUser.pointTotal);
                            cv.put("inviteCode", newUser.inviteCode);
                            cv.put("experience", newUser.experience);
                            cv.put("visit", newUser.visit);

                            cv.put("sheifStatus", newUser.sheifStatus);
                            cv.put("messageStatus", newUser.messageStatus);
                            cv.put("meStatus", newUser.meStatus);
                            cv.put("myMessageList", newUser.myMessageList);
                            cv.put("lastRequestTime", System.currentTimeMillis());
                            cv.put("authorId", newUser.authorId);
                            DbService.update(getActivity(), "user", cv, "uid=" + user.uid, null);
                            JSONObject meStatus = new JSONObject(newUser.meStatus);
                            int meMessageCount = meStatus.getInt("total");
                            boolean isMessageUpdate = newUser.messageStatus != user.messageStatus ? true : false;
                            boolean isSheifUpdate = newUser.sheifStatus > user.sheifStatus ? true : false;
                            if (isMessageUpdate || isSheifUpdate || meMessageCount > 0) {
                                Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeuserstatus");
                                intent.putExtra("isMessageUpdate", isMessageUpdate);
                                intent.putExtra("isShiefUpdate", isSheifUpdate);
                                intent.putExtra("meMessageCount", meMessageCount);
                                mainActivity.sendBroadcast(intent);
                            }
                        }
                    }
                }
                return true;
            } else {
                // The toast and retry view are posted through refreshHandler rather than handled
                // here on the worker thread, and getActivity is checked again because the fragment
                // may be detached by the time the Runnable runs.
                refreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // A non-empty cache means content is already shown, so in that case
                            // only the toast appears.
                            if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
                                showRetry();
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
            // Same handling as an unexpected code, but with the data_error message.
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.data_error), Toast.LENGTH_SHORT)
                                .show();
                        if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
                            showRetry();
                        }
                    }
                }
            });
        }

        return false;
    }

    /**
     * Turns columns into flat rows. A type 2 column gives a header plus one row of up to three
     * entries, or two for style 6; a type 1 column gives rows without a header, one entry each for
     * style 2 and two each for style 3. Other column types, and type 1 columns of other styles,
     * add nothing. The list is built locally and handed over in a single post.
     */
    private void parseColumnList(CopyOnWriteArrayList<ColumnEntity> columnList) {

        final LinkedList<Item> tempList = new LinkedList<Item>();
        for (ColumnEntity entity : columnList) {
            if (entity.type == 2) {
                HeaderItem headerItem = new HeaderItem();
                headerItem.columnEntity = entity;
                tempList.add(headerItem);
                // The body adds 2 to i and the loop adds 1 more, so i goes 0 then 3. With the
                // bound i < 3, only one row is built: entries 0..2, or 0..1 for style 6. For
                // example, a column with five entries shows entries 0, 1 and 2 only. An empty
                // contentList gives the header with no entry row.
                for (int i = 0; i < 3 && i < entity.contentList.size(); i++) {
                    int size = entity.contentList.size();
                    EntryItem entryItem = new EntryItem();
                    // A style outside 1, 4, 5 and 6 keeps the default TABLETYPE_2, so the row is
                    // drawn as one wide picture showing only its first entry.
                    if (entity.style == 1) {
                        entryItem.type = EntryItem.THREETYPE_1;
                    } else if (entity.style == 4) {
                        entryItem.type = EntryItem.THREETYPE_4;
                    } else if (entity.style == 5) {
                        entryItem.type = EntryItem.THREETYPE_5;
                    }else if (entity.style == 6) {
                        entryItem.type = EntryItem.THREETYPE_6;
                    }
                    entryItem.entityList.add(entity.contentList.get(i));
                    if (i + 1 < size) {
                        entryItem.entityList.add(entity.contentList.get(i + 1));
                    }
                    if(entity.style != 6){
                        if (i + 2 < size) {
                            entryItem.entityList.add(entity.contentList.get(i + 2));
                        }
                    }
                    i = i + 2;
                    tempList.add(entryItem);
                }
            } else if (entity.type == 1) {
                if (entity.style == 2) {
                    int size = entity.contentList.size();
                    for (int i = 0; i < size; i++) {
                        EntryItem entryItem = new EntryItem();
                        entryItem.type = EntryItem.TABLETYPE_2;
                        entryItem.entityList.add(entity.contentList.get(i));
                        tempList.add(entryItem);
                    }
                } else if (entity.style == 3) {
                    // Style 3 pairs entries because the body adds 1 and the loop adds 1 more. With
                    // five entries the rows hold entries 0 and 1, then 2 and 3, then 4 alone,
                    // which leaves the second image hidden in getView.
                    int size = entity.contentList.size();
                    for (int i = 0; i < size; i++) {
                        EntryItem entryItem = new EntryItem();
                        entryItem.type = EntryItem.TABLETYPE_3;
                        entryItem.entityList.add(entity.contentList.get(i));
                        if (i + 1 < size) {
                            entryItem.entityList.add(entity.contentList.get(i + 1));
                        }
                        i = i + 1;
                        tempList.add(entryItem);
                    }
                }
            }

        }

        // dataList is cleared and refilled from the finished tempList on the UI thread, and the
        // adapter is told at once, so it never sees a half-built list.
        refreshHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataList.size() > 0) {
                    dataList.clear();
                }
                dataList.addAll(tempList);
                if (recommedAdapter != null) {
                    recommedAdapter.notifyDataSetChanged();
                }
                Log.e("tag", dataList.size()+"=========size");
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the title under the pager in step with the selected slide. It indexes slideList
     * directly, so the list must still hold that position when the callback arrives.
     */
    @Override
    public void onPageSelected(int position) {
        RecommendObject entity = recommendData.slideList.get(position);
        textRecommendTitle.setText(entity.title);
    }

    @Override
    protected void doRetry() {
        mTask = new GetRecommendDataTask();
        showLoading();
        mTask.execute(requestId, requestUUID, String.valueOf(6));
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        DebugUtil.logVerbose(TAG, "onRefresh");
        // A new request starts only when no task exists or the last one has finished. A pull
        // during a load only closes the spinner.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new GetRecommendDataTask();
            if (retryContainer.getVisibility() == View.VISIBLE) {
                showLoading();
            }
            mTask.execute(requestId, requestUUID, String.valueOf(6));
            // This flag makes doInBackground skip the cache and go to the network, and makes
            // onPostExecute close the spinner afterwards.
            isForceRefresh = true;
        } else {
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPullRefreshListView.onRefreshComplete();
                }
            });
        }
    }


    @Override
    public void loginSuccess(Object object) {

        Log.e("tag","recommendfragment"+object.toString());
        com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
        if (!TextUtils.isEmpty(payclientuser.openUUID)) {
            getUserDataTask = new GetUserDataTask();
            getUserDataTask.execute(
                    String.valueOf(payclientuser.openUUID), requestUUID,

                    String.valueOf(6));
        }
        mPassportModelService.unRegisterHandler(mHandler);
    }

    @Override
    public void registerSuccess(Object object) {
        com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
        Log.e("tag","payclientuser.openUUID===="+payclientuser.openUUID);
        if (!TextUtils.isEmpty(payclientuser.openUUID)) {
            getUserDataTask = new GetUserDataTask();
            getUserDataTask.execute(
                    String.valueOf(payclientuser.openUUID), requestUUID,

                    String.valueOf(6));
        }
        mPassportModelService.unRegisterHandler(mHandler);

    }

    @Override
    public void paySuccess(Object object) {

        com.dorvalor.payclient.database.User payclientuser = (com.dorvalor.payclient.database.User) object;
        if (!TextUtils.isEmpty(payclientuser.openUUID)) {
            getUserDataTask = new GetUserDataTask();
            getUserDataTask.execute(
                    String.valueOf(payclientuser.openUUID), requestUUID,

                    String.valueOf(6));
        }
        mPassportModelService.unRegisterHandler(mHandler);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.e("tag", "scrollState====" + scrollState);
    }

    /**
     * The MarginLayoutParams constructor takes width, height and margins; gravity is copied
     * separately so the new object matches the source in full. Each cover in styles 4 and 5 needs
     * its own object, because their heights differ.
     */
    private static FrameLayout.LayoutParams copyFrameParams(FrameLayout.LayoutParams source) {
        FrameLayout.LayoutParams copy = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) source);
        copy.gravity = source.gravity;
        return copy;
    }

    /**
     * One list row of content entities. type selects the layout in getView and also serves as the
     * view type, so its values must stay below the count of 7 and must not be 0, which headers
     * use.
     */
    static class EntryItem implements Item {
        public static int TABLETYPE_2 = 2;
        public static int TABLETYPE_3 = 3;
        public static int THREETYPE_1 = 1;
        public static int THREETYPE_4 = 4;
        public static int THREETYPE_5 = 5;
        public static int THREETYPE_6 = 6;
        /**
         * Used when parseColumnList meets a type 2 column style it does not map, and by every
         * style 2 row.
         */
        public int type = TABLETYPE_2;
        public ArrayList<RecommendContentEntity> entityList;

        public EntryItem() {
            entityList = new ArrayList<RecommendContentEntity>();
        }

        @Override
        public boolean isHead() {
            return false;
        }
    }

    /**
     * Column title row; getItemViewType maps it to view type 0.
     */
    static class HeaderItem implements Item {
        public ColumnEntity columnEntity;

        public HeaderItem() {
        }

        @Override
        public boolean isHead() {
            return true;
        }
    }

    /**
     * Common type for the rows in dataList; isHead returns true for headers and false for entry
     * rows.
     */
    interface Item {
        public boolean isHead();
    }

    /**
     * Set both as the row's tag and as editorRecommendRl's tag, so a tap on the title bar reaches
     * onClick with the holder and its current headerItem.
     */
    static class HeaderViewHolder {
        public TextView titleTv;
        public TextView allTv;
        public RelativeLayout editorRecommendRl;
        public View viewGap;
        public HeaderItem headerItem;
    }

    /**
     * Holder for the single-picture row, view type 2.
     */
    static class TableViewHolderOnePic {
        public ImageView firstIv;

    }

    /**
     * Holder for the two-picture row, view type 3.
     */
    static class TableViewHolder {
        public LinearLayout lineZoneBrock;
        public ImageView firstIv;
        public ImageView secIv;
    }

    /**
     * Holder for style 6: two covers, each with a title and an update count.
     */
    static class HorizontalViewHolder_6 {
        LinearLayout mfv1;
        LinearLayout mfv2;
        LinearLayout mfv1_1;
        LinearLayout mfv2_2;
        MyStrokeImageView mIv1, mIv2;
        TextView mTv1, mTv2;
        TextView mTv1_1, mTv2_2;

    }

    /**
     * Holder shared by styles 4 and 5: three covers in frames, with no text.
     */
    static class HorizontalViewHolder {
        FrameLayout mfv1, mfv2, mfv3;
        MyStrokeImageView mIv1, mIv2, mIv3;
    }

    /**
     * Holder for style 1: three covers, each with a title and an update count.
     */
    static class HorizontalViewHolder_1 {
        LinearLayout mfv1, mfv2, mfv3;
        LinearLayout mfv1_1, mfv2_2, mfv3_3;
        MyStrokeImageView mIv1, mIv2, mIv3;
        TextView mTv1, mTv2, mTv3;
        TextView mTv1_1, mTv2_2, mTv3_3;
    }

    /**
     * Draws dataList. Each branch of getView inflates its own layout once, sizes it from the
     * static dimensions and stores a holder in the tag, then binds data on every call.
     */
    private class RecommendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView hands back a convertView only for the same view type, so each branch can cast
         * the tag to its own holder. Sizes are set once at inflation; visibility, tags and
         * listeners are set on every bind because rows are recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            if (type == 0) {
                HeaderViewHolder headerViewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.column_head_layout, parent, false);
                    TextView titleTv = (TextView) convertView.findViewById(R.id.colum_title_tv);
                    TextView allTv = (TextView) convertView.findViewById(R.id.all_tv);
                    View gap = convertView.findViewById(R.id.title_gap);
                    LinearLayout.LayoutParams gapLp = (LinearLayout.LayoutParams) gap.getLayoutParams();
                    // The gap view above the title is sized to GAP so spacing follows the screen
                    // width.
                    gapLp.height = GAP;
                    gap.setLayoutParams(gapLp);
                    RelativeLayout editRl = (RelativeLayout) convertView.findViewById(R.id.editor_recommend_rl);
                    headerViewHolder = new HeaderViewHolder();
                    headerViewHolder.viewGap = gap;
                    headerViewHolder.allTv = allTv;
                    headerViewHolder.titleTv = titleTv;
                    headerViewHolder.editorRecommendRl = editRl;
                    headerViewHolder.headerItem = (HeaderItem) getItem(position);
                    headerViewHolder.editorRecommendRl.setTag(headerViewHolder);
                    convertView.setTag(headerViewHolder);
                } else {
                    headerViewHolder = (HeaderViewHolder) convertView
                            .getTag();
                    // Rebound on reuse as well, because onClick reads the column from the holder
                    // rather than from the position.
                    headerViewHolder.headerItem = (HeaderItem) getItem(position);
                }

                if (headerViewHolder.headerItem.columnEntity.type == 2) {
                    headerViewHolder.editorRecommendRl.setOnClickListener(RecommendFragment.this);
                    headerViewHolder.allTv.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.editorRecommendRl.setOnClickListener(RecommendFragment.this);
                    headerViewHolder.allTv.setVisibility(View.GONE);
                }

                headerViewHolder.titleTv.setText(headerViewHolder.headerItem.columnEntity.name);
                if (position > 0) {
                    headerViewHolder.editorRecommendRl.setPadding(GAP,
                            GAP / 2,
                            GAP,
                            GAP / 2);
                } else {
                    headerViewHolder.editorRecommendRl.setPadding(GAP,
                            GAP / 2,
                            GAP,
                            GAP / 2);
                }

            } else if (type == 2) {
                TableViewHolderOnePic tableViewHolderOnePic;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.recommend_table_item_style_two, parent, false);
                    View gap = convertView.findViewById(R.id.title_gap);
                    LinearLayout.LayoutParams gapLp = (LinearLayout.LayoutParams) gap.getLayoutParams();
                    gapLp.height = GAP;
                    gap.setLayoutParams(gapLp);
                    ImageView firstIv = (ImageView) convertView.findViewById(R.id.first_zone_iv);
                    LinearLayout.LayoutParams firstLp = (LinearLayout.LayoutParams) firstIv.getLayoutParams();
                    firstLp.height = heightForStyleFourAndFiveSmallPic;
                    firstIv.setLayoutParams(firstLp);
                    tableViewHolderOnePic = new TableViewHolderOnePic();
                    tableViewHolderOnePic.firstIv = firstIv;

                    convertView.setTag(tableViewHolderOnePic);
                } else {
                    tableViewHolderOnePic = (TableViewHolderOnePic) convertView.getTag();

                }
                // The entity goes into the image's tag for onClick. Only the first entity is
                // shown, even when a row of an unmapped style holds more.
                EntryItem entryItem = (EntryItem) getItem(position);
                tableViewHolderOnePic.firstIv.setOnClickListener(RecommendFragment.this);
                tableViewHolderOnePic.firstIv.setTag(entryItem.entityList.get(0));


                ImageLoader.getInstance().displayImage(entryItem.entityList
                        .get(0).pic, tableViewHolderOnePic.firstIv, optionsTypeOne_StyleTwo);
                tableViewHolderOnePic.firstIv.setPadding(GAP, GAP, GAP, GAP);

            } else if (type == 3) {
                TableViewHolder tableViewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.recommend_table_item, parent, false);
                    View gap = convertView.findViewById(R.id.title_gap);
                    LinearLayout.LayoutParams gapLp = (LinearLayout.LayoutParams) gap.getLayoutParams();
                    gapLp.height = GAP;
                    gap.setLayoutParams(gapLp);
                    LinearLayout lineZone = (LinearLayout) convertView.findViewById(R.id.line_zonebrock);
                    ImageView firstIv = (ImageView) convertView.findViewById(R.id.first_zone_iv);
                    ImageView secIv = (ImageView) convertView.findViewById(R.id.second_zone_iv);
                    LinearLayout.LayoutParams firstLp = (LinearLayout.LayoutParams) firstIv.getLayoutParams();
                    firstLp.width = RecommendFragment.bigPicWidth;
                    firstLp.height = heightForStyleFourAndFiveSmallPic;
                    firstIv.setLayoutParams(firstLp);
                    LinearLayout.LayoutParams secLp = (LinearLayout.LayoutParams) secIv.getLayoutParams();
                    secLp.width = RecommendFragment.bigPicWidth;
                    secLp.height = heightForStyleFourAndFiveSmallPic;
                    secLp.leftMargin = bigGap;
                    secIv.setLayoutParams(secLp);

                    tableViewHolder = new TableViewHolder();
                    tableViewHolder.lineZoneBrock = lineZone;
                    Log.e("tag", "=======================" + (tableViewHolder.lineZoneBrock == null));
                    tableViewHolder.firstIv = firstIv;
                    tableViewHolder.secIv = secIv;
                    convertView.setTag(tableViewHolder);
                } else {
                    tableViewHolder = (TableViewHolder) convertView.getTag();
                    Log.e("tag", "+++++++++++++++++++++++++++" + (tableViewHolder.lineZoneBrock == null));
                }
                EntryItem entryItem = (EntryItem) getItem(position);
                tableViewHolder.firstIv.setOnClickListener(RecommendFragment.this);
                tableViewHolder.firstIv.setTag(entryItem.entityList.get(0));
                ImageLoader.getInstance().displayImage(entryItem.entityList
                        .get(0).pic, tableViewHolder.firstIv, optionsTypeTwo);
                // A row with one entity hides the second image and clears its listener, so a
                // recycled view does not keep a tap target from an earlier row.
                if (entryItem.entityList.size() == 2) {
                    tableViewHolder.secIv.setVisibility(View.VISIBLE);
                    tableViewHolder.secIv.setOnClickListener(RecommendFragment.this);
                    tableViewHolder.secIv.setTag(entryItem.entityList.get(1));
                    ImageLoader.getInstance().displayImage(
                            entryItem.entityList.get(1).pic, tableViewHolder.secIv,
                            optionsTypeTwo);
                } else {
                    tableViewHolder.secIv.setVisibility(View.GONE);
                    tableViewHolder.secIv.setOnClickListener(null);
                }
                Log.e("tag", "=======================" + (tableViewHolder == null));
                Log.e("tag", "=======================" + (tableViewHolder.lineZoneBrock == null));
                tableViewHolder.lineZoneBrock.setPadding(GAP,
                        GAP,
                        GAP,
                        GAP);


            } else if (type == EntryItem.THREETYPE_1) {
                EntryItem entryItem = (EntryItem) getItem(position);
                HorizontalViewHolder_1 viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.tab1_list_item, parent, false);
                    LinearLayout firstFl = (LinearLayout) convertView.findViewById(R.id.first_category);
                    MyStrokeImageView firstIv = (MyStrokeImageView) convertView.findViewById(R.id.item1_cover);

                    LinearLayout firstFl_1 = (LinearLayout) convertView.findViewById(R.id.line_title_1);
                    TextView firstTv = (TextView) convertView.findViewById(R.id.item1_title);
                    TextView firstTv_1 = (TextView) convertView.findViewById(R.id.item1_updatesize);


                    LinearLayout secFl = (LinearLayout) convertView.findViewById(R.id.sec_category);
                    MyStrokeImageView secIv = (MyStrokeImageView) convertView.findViewById(R.id.item2_cover);

                    LinearLayout secFl_1 = (LinearLayout) convertView.findViewById(R.id.line_title_2);
                    TextView secTv = (TextView) convertView.findViewById(R.id.item2_title);
                    TextView secTv_1 = (TextView) convertView.findViewById(R.id.item2_updatesize);


                    LinearLayout thirdFl = (LinearLayout) convertView.findViewById(R.id.third_category);
                    MyStrokeImageView thirdIv = (MyStrokeImageView) convertView.findViewById(R.id.item3_cover);

                    LinearLayout thirdFl_1 = (LinearLayout) convertView.findViewById(R.id.line_title_3);
                    TextView thirdTv = (TextView) convertView.findViewById(R.id.item3_title);
                    TextView thirdTv_1 = (TextView) convertView.findViewById(R.id.item3_updatesize);

                    viewHolder = new HorizontalViewHolder_1();

                    viewHolder.mfv1 = firstFl;
                    viewHolder.mfv2 = secFl;
                    viewHolder.mfv3 = thirdFl;

                    viewHolder.mfv1_1 = firstFl_1;
                    viewHolder.mfv2_2 = secFl_1;
                    viewHolder.mfv3_3 = thirdFl_1;

                    viewHolder.mIv1 = firstIv;
                    viewHolder.mIv2 = secIv;
                    viewHolder.mIv3 = thirdIv;

                    viewHolder.mTv1 = firstTv;
                    viewHolder.mTv2 = secTv;
                    viewHolder.mTv3 = thirdTv;

                    viewHolder.mTv1_1 = firstTv_1;
                    viewHolder.mTv2_2 = secTv_1;
                    viewHolder.mTv3_3 = thirdTv_1;


                    // Each frame is a cover plus a title strip of 80/720 of the screen width: 293
                    // + 80 = 373 pixels tall at 720 wide.
                    LinearLayout.LayoutParams firstFrameLayoutParmas =
                            (LinearLayout.LayoutParams) firstFl.getLayoutParams();
                    firstFrameLayoutParmas.width = RecommendFragment.width;
                    firstFrameLayoutParmas.height = RecommendFragment.height + screenWidth * 80 / 720;

                    firstFl.setLayoutParams(firstFrameLayoutParmas);

                    LinearLayout.LayoutParams secFrameLayoutParmas =
                            (LinearLayout.LayoutParams) secFl.getLayoutParams();
                    secFrameLayoutParmas.width = RecommendFragment.width;
                    secFrameLayoutParmas.height = RecommendFragment.height + screenWidth * 80 / 720;
                    secFrameLayoutParmas.leftMargin = GAP;

                    secFl.setLayoutParams(secFrameLayoutParmas);

                    LinearLayout.LayoutParams thirdFrameLayoutParmas =
                            (LinearLayout.LayoutParams) thirdFl.getLayoutParams();
                    thirdFrameLayoutParmas.width = RecommendFragment.width;
                    thirdFrameLayoutParmas.height = RecommendFragment.height + screenWidth * 80 / 720;
                    thirdFrameLayoutParmas.leftMargin = GAP;

                    thirdFl.setLayoutParams(thirdFrameLayoutParmas);


                    // One LayoutParams object is given to all three covers, and another to all
                    // three title strips; this holds only because each group shares a single size.
                    LinearLayout.LayoutParams imageViewLayoutParams
                            = (LinearLayout.LayoutParams) firstIv.getLayoutParams();
                    imageViewLayoutParams.width = RecommendFragment.width;
                    imageViewLayoutParams.height = RecommendFragment.height;
                    firstIv.setLayoutParams(imageViewLayoutParams);

                    secIv.setLayoutParams(imageViewLayoutParams);
                    thirdIv.setLayoutParams(imageViewLayoutParams);

                    LinearLayout.LayoutParams textViewLayoutParams
                            = (LinearLayout.LayoutParams) firstFl_1.getLayoutParams();
                    textViewLayoutParams.width = RecommendFragment.width;
                    textViewLayoutParams.height = screenWidth * 80 / 720;
                    firstFl_1.setLayoutParams(textViewLayoutParams);
                    secFl_1.setLayoutParams(textViewLayoutParams);
                    thirdFl_1.setLayoutParams(textViewLayoutParams);


                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HorizontalViewHolder_1) convertView.getTag();
                }


                RecommendContentEntity firstEntity = entryItem.entityList.get(0);
                viewHolder.mTv1.setText(firstEntity.name);
                viewHolder.mTv1_1.setText(firstEntity.updateSize + "话");

                ImageLoader.getInstance().displayImage(firstEntity.pic, viewHolder.mIv1, optionsTypeOne);
                viewHolder.mIv1.setTag(firstEntity);
                viewHolder.mIv1.setOnClickListener(RecommendFragment.this);

                // Frames for missing entries go INVISIBLE so they keep their space; each bind sets
                // VISIBLE again, since a recycled row may have hidden them for a shorter row.
                if (entryItem.entityList.size() >= 2) {
                    viewHolder.mfv2.setVisibility(View.VISIBLE);
                    RecommendContentEntity secEntity = entryItem.entityList.get(1);
                    viewHolder.mTv2.setText(secEntity.name);
                    viewHolder.mTv2_2.setText(secEntity.updateSize + "话");

                    ImageLoader.getInstance().displayImage(secEntity.pic, viewHolder.mIv2, optionsTypeOne);
                    viewHolder.mIv2.setTag(secEntity);
                    viewHolder.mIv2.setOnClickListener(RecommendFragment.this);
                    if (entryItem.entityList.size() >= 3) {
                        viewHolder.mfv3.setVisibility(View.VISIBLE);
                        RecommendContentEntity thirdEntity = entryItem.entityList.get(2);
                        viewHolder.mTv3.setText(thirdEntity.name);
                        viewHolder.mTv3_3.setText(thirdEntity.updateSize + "话");


                        ImageLoader.getInstance().displayImage(thirdEntity.pic, viewHolder.mIv3, optionsTypeOne);
                        viewHolder.mIv3.setTag(thirdEntity);
                        viewHolder.mIv3.setOnClickListener(RecommendFragment.this);
                    } else {
                        //解决每个一的对齐问题
                        viewHolder.mfv3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    //解决每个一的对齐问题
                    viewHolder.mfv2.setVisibility(View.INVISIBLE);
                    viewHolder.mfv3.setVisibility(View.INVISIBLE);
                }

                // Bottom padding here is half of GAP, against a full GAP for styles 4, 5 and 6.
                convertView.setPadding(GAP,
                        0,
                        GAP,
                        GAP / 2);

            } else if (type == EntryItem.THREETYPE_4) {
                EntryItem entryItem = (EntryItem) getItem(position);
                HorizontalViewHolder viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.tab2_list_item, parent, false);
                    FrameLayout firstFl = (FrameLayout) convertView.findViewById(R.id.first_category);
                    MyStrokeImageView firstIv = (MyStrokeImageView) convertView.findViewById(R.id.item1_cover);

                    FrameLayout secFl = (FrameLayout) convertView.findViewById(R.id.sec_category);
                    MyStrokeImageView secIv = (MyStrokeImageView) convertView.findViewById(R.id.item2_cover);

                    FrameLayout thirdFl = (FrameLayout) convertView.findViewById(R.id.third_category);
                    MyStrokeImageView thirdIv = (MyStrokeImageView) convertView.findViewById(R.id.item3_cover);

                    viewHolder = new HorizontalViewHolder();

                    viewHolder.mfv1 = firstFl;
                    viewHolder.mfv2 = secFl;
                    viewHolder.mfv3 = thirdFl;


                    viewHolder.mIv1 = firstIv;
                    viewHolder.mIv2 = secIv;
                    viewHolder.mIv3 = thirdIv;


                    // Style 4 pairs a tall first frame with two short ones. At 720 wide the two
                    // short heights plus the second frame's bottom margin equal the tall one: 140
                    // + 15 + 140 = 295.
                    LinearLayout.LayoutParams firstFrameLayoutParmas =
                            (LinearLayout.LayoutParams) firstFl.getLayoutParams();

                    firstFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    firstFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveBigPic;

                    firstFl.setLayoutParams(firstFrameLayoutParmas);

                    LinearLayout.LayoutParams secFrameLayoutParmas =
                            (LinearLayout.LayoutParams) secFl.getLayoutParams();
                    secFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    secFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;
                    secFrameLayoutParmas.leftMargin = GAP;
                    secFrameLayoutParmas.bottomMargin = GAP;

                    secFl.setLayoutParams(secFrameLayoutParmas);

                    LinearLayout.LayoutParams thirdFrameLayoutParmas =
                            (LinearLayout.LayoutParams) thirdFl.getLayoutParams();
                    thirdFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    thirdFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;
                    thirdFrameLayoutParmas.leftMargin = GAP;

                    thirdFl.setLayoutParams(thirdFrameLayoutParmas);


                    // The second and third covers get copies taken while the height is still
                    // short, then the original is made tall for the first cover. Giving one object
                    // to all three would leave them all at the last height set.
                    FrameLayout.LayoutParams imageViewLayoutParams
                            = (FrameLayout.LayoutParams) firstIv.getLayoutParams();
                    imageViewLayoutParams.width = RecommendFragment.bigPicWidth;
                    imageViewLayoutParams.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;

                    secIv.setLayoutParams(copyFrameParams(imageViewLayoutParams));
                    thirdIv.setLayoutParams(copyFrameParams(imageViewLayoutParams));

                    imageViewLayoutParams.height = RecommendFragment.heightForStyleFourAndFiveBigPic;
                    firstIv.setLayoutParams(imageViewLayoutParams);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HorizontalViewHolder) convertView.getTag();
                }


                RecommendContentEntity firstEntity = entryItem.entityList.get(0);

                // The tall first cover uses the 295 placeholder set and the short covers the 140
                // set.
                ImageLoader.getInstance().displayImage(firstEntity.pic, viewHolder.mIv1, optionsTypeTHree);
                viewHolder.mIv1.setTag(firstEntity);
                viewHolder.mIv1.setOnClickListener(RecommendFragment.this);

                if (entryItem.entityList.size() >= 2) {
                    viewHolder.mfv2.setVisibility(View.VISIBLE);
                    RecommendContentEntity secEntity = entryItem.entityList.get(1);

                    ImageLoader.getInstance().displayImage(secEntity.pic, viewHolder.mIv2, optionsTypeTwo);
                    viewHolder.mIv2.setTag(secEntity);
                    viewHolder.mIv2.setOnClickListener(RecommendFragment.this);
                    if (entryItem.entityList.size() >= 3) {
                        viewHolder.mfv3.setVisibility(View.VISIBLE);
                        RecommendContentEntity thirdEntity = entryItem.entityList.get(2);
                        ImageLoader.getInstance().displayImage(thirdEntity.pic, viewHolder.mIv3, optionsTypeTwo);
                        viewHolder.mIv3.setTag(thirdEntity);
                        viewHolder.mIv3.setOnClickListener(RecommendFragment.this);
                    } else {
                        //解决每个一的对齐问题
                        viewHolder.mfv3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    //解决每个一的对齐问题
                    viewHolder.mfv2.setVisibility(View.INVISIBLE);
                    viewHolder.mfv3.setVisibility(View.INVISIBLE);
                }
                convertView.setPadding(GAP,
                        0,
                        GAP,
                        GAP);

            } else if (type == EntryItem.THREETYPE_5) {
                EntryItem entryItem = (EntryItem) getItem(position);
                HorizontalViewHolder viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.tab3_list_item, parent, false);
                    FrameLayout firstFl = (FrameLayout) convertView.findViewById(R.id.first_category);
                    MyStrokeImageView firstIv = (MyStrokeImageView) convertView.findViewById(R.id.item1_cover);

                    FrameLayout secFl = (FrameLayout) convertView.findViewById(R.id.sec_category);
                    MyStrokeImageView secIv = (MyStrokeImageView) convertView.findViewById(R.id.item2_cover);

                    FrameLayout thirdFl = (FrameLayout) convertView.findViewById(R.id.third_category);
                    MyStrokeImageView thirdIv = (MyStrokeImageView) convertView.findViewById(R.id.item3_cover);

                    viewHolder = new HorizontalViewHolder();

                    viewHolder.mfv1 = firstFl;
                    viewHolder.mfv2 = secFl;
                    viewHolder.mfv3 = thirdFl;


                    viewHolder.mIv1 = firstIv;
                    viewHolder.mIv2 = secIv;
                    viewHolder.mIv3 = thirdIv;


                    // Style 5 mirrors style 4: two short frames, the second with a top margin,
                    // then a tall third frame, so again 140 + 15 + 140 = 295 at 720 wide.
                    LinearLayout.LayoutParams firstFrameLayoutParmas =
                            (LinearLayout.LayoutParams) firstFl.getLayoutParams();

                    firstFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    firstFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;

                    firstFl.setLayoutParams(firstFrameLayoutParmas);

                    LinearLayout.LayoutParams secFrameLayoutParmas =
                            (LinearLayout.LayoutParams) secFl.getLayoutParams();
                    secFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    secFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;
                    secFrameLayoutParmas.topMargin = GAP;

                    secFl.setLayoutParams(secFrameLayoutParmas);

                    LinearLayout.LayoutParams thirdFrameLayoutParmas =
                            (LinearLayout.LayoutParams) thirdFl.getLayoutParams();
                    thirdFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    thirdFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveBigPic;
                    thirdFrameLayoutParmas.leftMargin = GAP;

                    thirdFl.setLayoutParams(thirdFrameLayoutParmas);


                    FrameLayout.LayoutParams imageViewLayoutParams
                            = (FrameLayout.LayoutParams) firstIv.getLayoutParams();
                    imageViewLayoutParams.width = RecommendFragment.bigPicWidth;
                    imageViewLayoutParams.height = RecommendFragment.heightForStyleFourAndFiveSmallPic;

                    // The first and second covers get copies at the short height; the original
                    // then becomes tall and goes to the third cover.
                    firstIv.setLayoutParams(copyFrameParams(imageViewLayoutParams));

                    secIv.setLayoutParams(copyFrameParams(imageViewLayoutParams));

                    imageViewLayoutParams.height = heightForStyleFourAndFiveBigPic;
                    thirdIv.setLayoutParams(imageViewLayoutParams);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HorizontalViewHolder) convertView.getTag();
                }


                RecommendContentEntity firstEntity = entryItem.entityList.get(0);

                ImageLoader.getInstance().displayImage(firstEntity.pic, viewHolder.mIv1, optionsTypeOne);
                viewHolder.mIv1.setTag(firstEntity);
                viewHolder.mIv1.setOnClickListener(RecommendFragment.this);

                if (entryItem.entityList.size() >= 2) {
                    viewHolder.mfv2.setVisibility(View.VISIBLE);
                    RecommendContentEntity secEntity = entryItem.entityList.get(1);

                    ImageLoader.getInstance().displayImage(secEntity.pic, viewHolder.mIv2, optionsTypeTwo);
                    viewHolder.mIv2.setTag(secEntity);
                    viewHolder.mIv2.setOnClickListener(RecommendFragment.this);
                    if (entryItem.entityList.size() >= 3) {
                        viewHolder.mfv3.setVisibility(View.VISIBLE);
                        RecommendContentEntity thirdEntity = entryItem.entityList.get(2);
                        ImageLoader.getInstance().displayImage(thirdEntity.pic, viewHolder.mIv3, optionsTypeTwo);
                        viewHolder.mIv3.setTag(thirdEntity);
                        viewHolder.mIv3.setOnClickListener(RecommendFragment.this);
                    } else {
                        //解决每个一的对齐问题
                        viewHolder.mfv3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    //解决每个一的对齐问题
                    viewHolder.mfv2.setVisibility(View.INVISIBLE);
                    viewHolder.mfv3.setVisibility(View.INVISIBLE);
                }
                convertView.setPadding(GAP,
                        0,
                        GAP,
                        GAP);
            } else if (type == EntryItem.THREETYPE_6) {
                EntryItem entryItem = (EntryItem) getItem(position);
                HorizontalViewHolder_6 viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.tab4_list_item, parent, false);
                    LinearLayout firstFl = (LinearLayout) convertView.findViewById(R.id.first_category);
                    MyStrokeImageView firstIv = (MyStrokeImageView) convertView.findViewById(R.id.item1_cover);

                    LinearLayout firstFl_1 = (LinearLayout) convertView.findViewById(R.id.line_title_1);
                    TextView firstTv = (TextView) convertView.findViewById(R.id.item1_title);
                    TextView firstTv_1 = (TextView) convertView.findViewById(R.id.item1_updatesize);


                    LinearLayout secFl = (LinearLayout) convertView.findViewById(R.id.sec_category);
                    MyStrokeImageView secIv = (MyStrokeImageView) convertView.findViewById(R.id.item2_cover);

                    LinearLayout secFl_1 = (LinearLayout) convertView.findViewById(R.id.line_title_2);
                    TextView secTv = (TextView) convertView.findViewById(R.id.item2_title);
                    TextView secTv_1 = (TextView) convertView.findViewById(R.id.item2_updatesize);

                    viewHolder = new HorizontalViewHolder_6();

                    viewHolder.mfv1 = firstFl;
                    viewHolder.mfv2 = secFl;

                    viewHolder.mfv1_1 = firstFl_1;
                    viewHolder.mfv2_2 = secFl_1;

                    viewHolder.mIv1 = firstIv;
                    viewHolder.mIv2 = secIv;

                    viewHolder.mTv1 = firstTv;
                    viewHolder.mTv2 = secTv;

                    viewHolder.mTv1_1 = firstTv_1;
                    viewHolder.mTv2_2 = secTv_1;


                    // Style 6 has two frames, each a tall cover plus a title strip of 40/720 of
                    // the width: 295 + 40 = 335 pixels at 720 wide.
                    LinearLayout.LayoutParams firstFrameLayoutParmas =
                            (LinearLayout.LayoutParams) firstFl.getLayoutParams();
                    firstFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    firstFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveBigPic + screenWidth * 40 / 720;

                    firstFl.setLayoutParams(firstFrameLayoutParmas);

                    LinearLayout.LayoutParams secFrameLayoutParmas =
                            (LinearLayout.LayoutParams) secFl.getLayoutParams();
                    secFrameLayoutParmas.width = RecommendFragment.bigPicWidth;
                    secFrameLayoutParmas.height = RecommendFragment.heightForStyleFourAndFiveBigPic + screenWidth * 40 / 720;
                    secFrameLayoutParmas.leftMargin = GAP;

                    secFl.setLayoutParams(secFrameLayoutParmas);


                    LinearLayout.LayoutParams imageViewLayoutParams
                            = (LinearLayout.LayoutParams) firstIv.getLayoutParams();
                    imageViewLayoutParams.width = RecommendFragment.bigPicWidth;
                    imageViewLayoutParams.height = RecommendFragment.heightForStyleFourAndFiveBigPic;
                    firstIv.setLayoutParams(imageViewLayoutParams);

                    // The second cover takes the first cover's LayoutParams object, as both have
                    // the same size.
                    secIv.setLayoutParams(imageViewLayoutParams);

                    LinearLayout.LayoutParams textViewLayoutParams
                            = (LinearLayout.LayoutParams) firstFl_1.getLayoutParams();
                    textViewLayoutParams.width = RecommendFragment.bigPicWidth;
                    textViewLayoutParams.height = screenWidth * 40 / 720;
                    firstFl_1.setLayoutParams(textViewLayoutParams);
                    secFl_1.setLayoutParams(textViewLayoutParams);


                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (HorizontalViewHolder_6) convertView.getTag();
                }


                RecommendContentEntity firstEntity = entryItem.entityList.get(0);
                viewHolder.mTv1.setText(firstEntity.name);
                viewHolder.mTv1_1.setText(firstEntity.updateSize + "话");

                ImageLoader.getInstance().displayImage(firstEntity.pic, viewHolder.mIv1, optionsTypeTHree);
                viewHolder.mIv1.setTag(firstEntity);
                viewHolder.mIv1.setOnClickListener(RecommendFragment.this);

                if (entryItem.entityList.size() >= 2) {
                    viewHolder.mfv2.setVisibility(View.VISIBLE);
                    RecommendContentEntity secEntity = entryItem.entityList.get(1);
                    viewHolder.mTv2.setText(secEntity.name);
                    viewHolder.mTv2_2.setText(secEntity.updateSize + "话");

                    ImageLoader.getInstance().displayImage(secEntity.pic, viewHolder.mIv2, optionsTypeTHree);

                    viewHolder.mIv2.setTag(secEntity);
                    viewHolder.mIv2.setOnClickListener(RecommendFragment.this);
                } else {
                    //解决每个一的对齐问题
                    viewHolder.mfv2.setVisibility(View.INVISIBLE);
                }
                convertView.setPadding(GAP,
                        0,
                        GAP,
                        GAP);
            }
            return convertView;
        }

        /**
         * Headers give 0 and entry rows give their own type, one of 1 to 6, which getView branches
         * on.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            Item item = dataList.get(position);
            if (item instanceof HeaderItem) {
                type = 0;
            } else if (item instanceof EntryItem) {
                EntryItem entryItem = (EntryItem) item;
                type = entryItem.type;
            }
            return type;
        }

        /**
         * Seven covers types 0 through 6; ListView needs every value from getItemViewType to be
         * below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 7;
        }

    }

    /**
     * Pager over recommendData.slideList. Each page is a new full-size ImageView added in
     * instantiateItem and removed in destroyItem; getCount is 0 until data exists.
     */
    private class TopPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return recommendData != null && recommendData.slideList != null ? recommendData.slideList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            lp.width = ViewPager.LayoutParams.MATCH_PARENT;
            lp.height = ViewPager.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(imageView);
            RecommendObject entity = recommendData.slideList.get(position);
            // Setting the adapter does not report page 0 through onPageSelected, so the first
            // slide's title is set here.
            if (position == 0) {
                textRecommendTitle.setText(entity.title);
            }
            String picUrl;
            if (entity.picURL != null && entity.picURL.startsWith("http://")) {
                picUrl = entity.picURL;
            } else {
                picUrl = BASE_URL + entity.picURL;
            }
            Log.e("tag","picUrl======"+picUrl);
            ImageLoader.getInstance().displayImage(picUrl, imageView, optionsTop);
            // The slide object goes into the tag, and onClick opens it according to its type.
            imageView.setTag(entity);
            imageView.setOnClickListener(RecommendFragment.this);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * One parsed response. clear empties the lists but keeps the list objects, so code holding
     * them keeps valid references.
     */
    private static class RecommendData {
        public CopyOnWriteArrayList<RecommendObject> slideList;
        public CopyOnWriteArrayList<ColumnEntity> columnList;

        public void clear() {
            if (slideList != null) {
                slideList.clear();
            }
            if (columnList != null) {
                columnList.clear();
            }
        }
    }

    /**
     * Each message moves the pager one page forward, wrapping at the end, then posts a Runnable
     * that sends message 0 again after six seconds, so the loop keeps itself going. With 4 slides
     * on page 3, the next item is (3 + 1) % 4 = 0.
     */
    static class ScreenHandler extends Handler {
        private WeakReference<RecommendFragment> fragmentRef;

        public ScreenHandler(WeakReference<RecommendFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A cleared weak reference or an empty pager ends the loop, because no further post is
            // made.
            RecommendFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.mViewPager != null && fragment.mViewPager.getAdapter() != null
                    && fragment.mViewPager.getAdapter().getCount() > 0) {
                fragment.mViewPager
                        .setCurrentItem((fragment.mViewPager.getCurrentItem() + 1) % fragment.mViewPager.getAdapter().getCount());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removing message 0 before sending keeps at most one of them queued.
                        fragment.screenHandler.removeMessages(0);
                        fragment.screenHandler.sendEmptyMessage(0);
                    }
                }, SWITCH_DELAY_IN_MILLONS);
            }
        }
    }

    /**
     * Starts the loop: posted with a delay by handleTopViewPager and onResume, it clears any
     * queued message 0 and sends a fresh one to ScreenHandler.
     */
    private static class ScreenSlideRunnable implements Runnable {

        private WeakReference<RecommendFragment> fragmentRef;

        public ScreenSlideRunnable(WeakReference<RecommendFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public void run() {
            RecommendFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.screenHandler.removeMessages(0);
                fragment.screenHandler.sendEmptyMessage(0);
            }

        }

    }

    /**
     * Loads recommendation JSON with three params: user id, device identifier and a third value
     * passed on to NetApi.getRecommendData. The cache is read first unless a pull forced the load,
     * and the network reply is written to the cache only after it parses.
     */
    private class GetRecommendDataTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // jsonFile is assigned here on the worker and read later by the failure Runnables in
            // parseJson and below.
            jsonFile = FileUtils.getHomeJsonFile(getActivity(), "recommend");
            boolean parseResult = false;
            if (!isForceRefresh && jsonFile != null && jsonFile.exists() && jsonFile.length() > 0) {
                DebugUtil.logVerbose(TAG, "cache file exists");
                Log.e(TAG, "cache file exists");
                parseResult = parseJson(jsonFile);
                if (parseResult) {
                    DebugUtil.logVerbose(TAG, "cache file refresh");
                    // Message 1000 follows a successful cache parse; the network path sends it
                    // again after removing any copy still queued.
                    refreshHandler.sendEmptyMessage(1000);
                }
            }
            //如果刷新失败或者缓存大于3小时则进行刷新
            if (!parseResult || System.currentTimeMillis() - jsonFile.lastModified() > 10800000L
                    || isForceRefresh) {
                // Reached when the cache is missing or failed to parse, is older than 10,800,000
                // ms (three hours), or a pull forced the load. For a cache written four hours ago,
                // 14,400,000 exceeds 10,800,000, so the network is asked even after the cache was
                // shown.
                DebugUtil.logVerbose(TAG, "request new data");
                Log.e("tag","params[0]==="+params[0]);
                Log.e("tag","params[1]==="+params[1]);
                String result = NetApi.getRecommendData(params[0], params[1], params[2]);
                // isFromCache false here, so this parse also updates the stored user from the
                // customer block.
                boolean parse = parseJson(result, false);
                if (parse) {
                    // The raw reply is written only after it parsed, so a bad reply never replaces
                    // a good cache; the write also renews lastModified for the three-hour check.
                    FileUtils.writeToFile(result, jsonFile);
                    refreshHandler.removeMessages(1000);
                    refreshHandler.sendEmptyMessage(1000);
                } else {
                    // After a failed network parse, cached content stays on screen if it exists;
                    // without it the retry view is shown.
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonFile == null || !jsonFile.exists() || jsonFile.length() == 0) {
                                showRetry();
                            }
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isForceRefresh) {
                refreshHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Call onRefreshComplete when the list has been refreshed.
                        mPullRefreshListView.onRefreshComplete();
                        isForceRefresh = false;
                    }
                });
            }
            //添加开机启动图片加载
            else {

                getFlashScreenImageTask = new GetFlashScreenImageTask(getActivity());
                getFlashScreenImageTask.execute();

                Intent intent = new Intent("com.dorvalor.android.cartoon.main.changeuserstatus");
                intent.putExtra("isNeedChange", 1);
                mainActivity.sendBroadcast(intent);
            }

        }
    }


    /**
     * Fetches the user record for an openUUID from a login callback and, on code 101, replaces the
     * local user table with it. The in-memory user field and requestId are left unchanged.
     */
    private class GetUserDataTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            String result = NetApi.getUserDataByCustomedId(params[0], params[1], params[2]);

            try {
                ContentValues cv = new ContentValues(); // 实例化ContentValues
                JSONObject dataJson = new JSONObject(result);
                int code = dataJson.getInt("code");
                if (code == 101) {
                    User responseUser = User.parseJsonObject(dataJson.getJSONObject("data"));
                    cv.put("uid", responseUser.uid);
                    cv.put("avatar_url", responseUser.avatarPic);
                    cv.put("nickname", responseUser.nickName);
                    cv.put("phone_num", responseUser.phoneNum);
                    cv.put("signature", responseUser.signature);
                    cv.put("total_score", responseUser.totalScore);
                    cv.put("uuid", responseUser.uuid);
                    cv.put("vip_level", responseUser.vipLevel);
                    cv.put("token", responseUser.token);
                    cv.put("point", responseUser.point);
                    cv.put("pointToday", responseUser.pointToday);
                    cv.put("pointTotal", responseUser.pointTotal);
                    cv.put("inviteCode", responseUser.inviteCode);
                    cv.put("experience", responseUser.experience);
                    cv.put("visit", responseUser.visit);


                    cv.put("sheifStatus", responseUser.sheifStatus);
                    cv.put("messageStatus", responseUser.messageStatus);
                    cv.put("meStatus", responseUser.meStatus);
                    cv.put("myMessageList", responseUser.myMessageList);


                    cv.put("lastRequestTime", System.currentTimeMillis());
                    cv.put("authorId", responseUser.authorId);
                    // Deleting every row before the save leaves only the new record, which
                    // onActivityCreated reads as the first row next time.
                    DbService.delete(getActivity().getApplicationContext(), "user", null, null);
                    DbService.save(getActivity().getApplicationContext(), "user", cv);
                }
            } catch (JSONException e) {
                // All JSON parsing happens before the delete, so a malformed reply is only logged
                // and the table stays as it was.
                e.printStackTrace();
            }

            return null;
        }
    }


}
