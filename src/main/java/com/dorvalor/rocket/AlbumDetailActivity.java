/*
 * Shows one comic album's detail page: a header with cover, title, labels, price and description,
 * then a pull-to-refresh list of episode buttons grouped four per row under category headings. On
 * creation the album id comes from the intent, and a background pass over the local user, album
 * and episode tables decides between GetAlbumTask (a network fetch plus database sync) and showing
 * the cached album at once. Both paths end by starting or restarting a CursorLoader over the
 * episode provider; onLoadFinished splits its rows by workType, and handleData flattens them into
 * mItemList for AlbumAdapter. Episode taps go to the reader, a purchase screen, VIP payment or a
 * permission request, depending on the episode's unLock value and the album's authRank against the
 * stored vip level. Broadcast receivers keep download state, pay state and album data in step with
 * other screens, and onDestroy unregisters them.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OneKeyShareCallback;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.asynctask.CollectTask;
import com.dorvalor.rocket.db.AlbumContentProvider;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.db.UserCollectContentProvider;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.entity.UserCollectEntity;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.BitmapUtil;
import com.dorvalor.rocket.util.DateFormatUtil;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PassportModelService;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ViewUtils;
import com.dorvalor.rocket.view.AmazingButton;
import com.dorvalor.rocket.view.MyStrokeImageView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, touch, loader, scroll, refresh and callback listener, so every
 * header button and every episode button funnels into the single onClick below, which tells them
 * apart by identity or by type.
 */
public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        LoaderManager.LoaderCallbacks<Cursor>, AlbumPermissionModel.PermissonCallback, AbsListView.OnScrollListener,
        PassportModelService.PassportCallback, PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = DebugUtil.makeTag(AlbumDetailActivity.class);
    public static final String EXTRA_ALBUMID = "extra_albumid";
    public static final String EXTRA_ALBUMNAME = "extra_albumname";
    public static final String EXTRA_FROM_PUSH = "extra_bool";
    /**
     * Broadcast actions this activity listens for: IS_DOWNLOADING drives
     * AlbumIsDownloadingReceiver, ALBUM_DB_CHANGED drives AlbumReceiver (registered only after
     * album data is shown) and BUY_SUCCESS drives BuySuccessReceiver.
     */
    public static final String IS_DOWNLOADING = "com.dorvalor.android.cartoon.album.downloading";
    public static final String ALBUM_DB_CHANGED = "com.dorvalor.android.cartoon.album.dbchanged";
    public static final String BUY_SUCCESS = "com.dorvalor.android.cartoon.album.buysuccess";
    /**
     * Set when any loaded episode is in downloadState 1, 2 or 3, or when an IS_DOWNLOADING
     * broadcast arrives; only AlbumStatusReceiver sets it back to false. While true, the download
     * button opens the download manager instead of the download chooser.
     */
    private boolean isDownloading = false;

    /**
     * Shared by every instance of the activity; GetAlbumTask runs on it through executeOnExecutor,
     * while the other tasks use their default execute.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private MyStrokeImageView imgAlbumDetailCover;
    /**
     * Static, so the reference is shared across instances; setUpHeadView reassigns it each time a
     * page is created.
     */
    private static Button btnAlbumDetailDownLoad;
    private Button btnAlbumDetailUp;
    private Button btnAlbumDetailRead;
    private Button btnAlbumDetailCollect;
    private Button btnAlbumDetailShare;

    private TextView textAlbumDetailTitle;
    private TextView textAuthor;
    private TextView textAuthorName;
    private TextView textStatus;
    private TextView textPopular;
    private TextView textDownLoad;
    
    private TextView textAlbumdetailCommentnum;
    private Button btnAlbumDetailCommentArrow;
    private RelativeLayout rlGoAlbumdetailComment;

    private TextView textPriceInfo;
    private TextView textDescribe;
    private TextView textDescribeTemp;
    private LinearLayout lineAlbumDetailBtnCollectAndRead;
    private LinearLayout lineAlbumdetailDescribearrow;
    private ImageButton imgAlbumDetailDescribearrow;

    private RelativeLayout relTop;

    private TextView textAlbumDetailBack;

    private TextView buyTvPop;
    private TextView commentNumTvPop;
    private TextView downloadTvPop;
    private TextView upNumTvPop;

    private ImageView imageListFoot;
    private TextView textAlbumDetailUpdateTime;
    private LinearLayout lineAlbumDetailLable;
    private PullToRefreshListView mPullRefreshListView;

    /** 用来获取到期VIP的task */
    private GetVipInfoTask vipTask;

    /** 根据专辑的ID去获取 */
    private GetAlbumTask mTask;
    private AlbumReceiver mReceiver;
    private AlbumStatusReceiver albumStatusReceiver;
    private AlbumIsDownloadingReceiver albumIsDownloadingReceiver;
    private BuySuccessReceiver buySuccessReceiver;
    /**
     * Set by onRefresh so that GetAlbumTask.onPostExecute knows to end the pull-to-refresh
     * animation; it is cleared there.
     */
    private boolean isForceRefresh = false;
    /**
     * Written on checkDataInfo's background thread and read on the UI thread, hence volatile. It
     * stays 0 until that read finds a user row.
     */
    protected volatile int customerId;
    protected View mLoadingView;
    protected View mRetryView;
    protected int mAlbumId;
    protected String name;
    private View headerView;
    private View footerView;
    protected ListView mListView;
    protected AlbumAdapter mAdapter;
    protected AlbumEntity mAlbum;
    /**
     * The user's VIP level, first read from the user table's vip_level column and later
     * overwritten by parseResponse with the level from the VIP info reply. A value of 0 or below
     * on an album with authRank > 0 sends the user to requestVipPay.
     */
    protected int vip;
    protected VIPEntity vipEntity;
    /**
     * The episode behind the last tapped episode button, kept so handleResponse can open it once
     * the permission reply comes back.
     */
    protected EpisodeEntity clickedEntity;
    DisplayImageOptions options;
    Cursor cartoonCursor;
    protected PassportModelService.PayClientHandler mHandler;

    private User user;
    private String uid;
    private CollectTask mCollectTask;
    protected ProgressDialog permissionPd;
    GestureDetector mGestureDetector;
    /**
     * Static and overwritten by each onCreated. Every pixel size in the layout code is scaled from
     * it as screenWidth * n / 720 or n / 480.
     */
    protected static int mScreenWidth;

    Animation fadeOutAnimation;

    protected PassportModelService mPassportModelService;

    protected AlbumPermissionModel.UserPermissonTask mPermissonTask;
    /**
     * Set by paySuccess or by the BUY_SUCCESS broadcast. While it is set, GetAlbumTask skips
     * showAlbumInfo and onResume reloads the episode list; nothing here resets it.
     */
    protected boolean isPaySuccess = false;
    private boolean isFromPushMsg = false;

    /**
     * Scratch ContentValues reused by GetAlbumTask for the album write and for every episode
     * write; it is cleared only before the album write.
     */
    private final ContentValues cv = new ContentValues();

    /**
     * Flat row model for AlbumAdapter: CategoryItem headings interleaved with EntryItem rows of up
     * to four episodes. handleData rebuilds it completely on every loader result.
     */
    protected ArrayList<Item> mItemList = new ArrayList<Item>();

    private PopupWindow popup;
    /** describe 更多 箭头是否展开 */
    private boolean mExpended = false;
    
    /** 更新集数列表额外控制变量 **/
    private ArrayList<EpisodeEntity> serialList;
	private ArrayList<EpisodeEntity> singleList;
	private ArrayList<EpisodeEntity> extraList;  
	/**
	 * One-based position of the last-read episode within the serial list, 0 until a match is
	 * found. It is written only on a match, so it keeps an earlier value when a later load finds
	 * none.
	 */
	private int serialListLastReadIndex = 0;
    /**
     * Size of the serial list, captured in onLoadFinished before handleData.
     * handleSerialListDataList uses it as its loop bound.
     */
    private int serialListSize = 0;
    /**
     * Once the user taps the episode marked as footer (isHeaderOrFooter 2) or as header (1), the
     * matching flag stays true for the life of the activity, so later reloads show the full list
     * on that side.
     */
    private boolean isDisplayAllSerialListFooter = false;
    private boolean isDisplayAllSerialListHeader = false;
    
    /**漫画标签层叠控制 **/
    private int[] lableBg = new int[] {R.drawable.img_lablebg_0,R.drawable.img_lablebg_1,
    		R.drawable.img_lablebg_2,R.drawable.img_lablebg_3,R.drawable.img_lablebg_4,
    		R.drawable.img_lablebg_5,R.drawable.img_lablebg_6,R.drawable.img_lablebg_7,
    		R.drawable.img_lablebg_8,R.drawable.img_lablebg_9};
    /**
     * Estimated number of lines the description needs, computed in showAlbumInfo. Fewer than 3
     * hides the expand arrow, and taps on the description then only keep it hidden.
     */
    private int lineNum = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the window goes to the gesture detector first, so a rightward fling
        // closes the page. It is then dispatched as usual; the detector's result is ignored, so
        // views still receive the event.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean isBack;
    	// Only the first key-down of a back press finishes here, with the slide-to-right exit;
    	// repeated key-downs from a held key fall through to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		finish();
    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    		isBack = true;
    	} else {
    		isBack = super.onKeyDown(keyCode, event);
    	}
    	return isBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which happens inside onCreated after super.onCreate; the
        // window does not accept feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Reads the intent, builds the views and starts the cached-or-network data path; the
        // receivers below are registered only after this.
        onCreated();
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        // Created here but registered in onResume with its three actions, and unregistered in
        // onDestroy.
        albumStatusReceiver = new AlbumStatusReceiver();
        registerBuySuccessReceiver();
        registerAlbumDownloadingReceiver();

        mPassportModelService = PassportModelService.getInstance();
        // 初始化支付Handler
        mHandler = new PassportModelService.PayClientHandler(new WeakReference<>(this));

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    protected void onCreated() {
        DebugUtil.logVerbose(TAG, "onCreate");
        // The screen width must be known before setUpViews, which sizes the header, the footer and
        // the rows from it.
        mScreenWidth = ViewUtils.getScreenWidth(this);

        // checkDataInfo's queries need the album id, so the intent is read first.
        handleIntentData();

        // Cover image options: the same loading drawable covers the loading, empty-URI and failure
        // cases, and results are cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.cover_loading)
                .showImageForEmptyUri(R.drawable.cover_loading)
                .showImageOnFail(R.drawable.cover_loading)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();
        setContentView(R.layout.album_detail_layout);
        setUpViews();
        // checkDataInfo runs asynchronously and continues in loadData. requestUserData runs
        // synchronously on the UI thread and only fills user and uid, which the share feedback and
        // the share callback use.
        checkDataInfo();
        requestUserData();
    }

    private void requestUserData() {
        // Only the first row of the user table is used. If the table is empty, user and uid keep
        // their previous values (null at first), and the share feedback URL then carries the text
        // null.
        cartoonCursor = DbService.query(this, "user", null, null, null, null);
        if (cartoonCursor.moveToFirst()) {
            user = User.parseCursor(cartoonCursor);
            uid = user.uid + "";
        }
        cartoonCursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isHome;
        // When the page was opened from a push message, home starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing MainActivity in the
        // task, and then finishes this page. All other cases use the default handling.
        if (item.getItemId() == android.R.id.home && isFromPushMsg) {
            Intent intent = new Intent(this, MainActivity.class);
            DebugUtil.logVerbose(TAG, "home clicked");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            isHome = true;
        } else {
        	isHome = super.onOptionsItemSelected(item);
        }
        return isHome;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean isBack;
        // The same push-message routing as the home button, applied to the back key on release.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFromPushMsg) {
            Intent intent = new Intent(this, MainActivity.class);
            DebugUtil.logVerbose(TAG, "back clicked");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            isBack = true;
        } else {
        	isBack = super.onKeyUp(keyCode, event);
        }
        return isBack;
    }

    private void checkDataInfo() {
        // Runs the database checks off the UI thread and hands a single yes-or-no answer to
        // loadData on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            private boolean isNeedUpdate = false;

            @Override
            protected Void doInBackground(Void... arg0) {

                Cursor userCursor = DbService
                        .query(getApplicationContext(), "user", null, null, null, null);
                // customerId and vip come from the first user row. With no row the activity
                // finishes, but the method still goes on to the album checks and to loadData.
                if (userCursor.moveToFirst()) {
                    customerId = userCursor.getInt(userCursor.getColumnIndex("uid"));
                    vip = userCursor.getInt(userCursor.getColumnIndex("vip_level"));
                    Log.e("tag", customerId + "======" + vip);
                } else {
                    finish();
                }
                userCursor.close();

                Cursor cursor = DbService.query(getApplicationContext(), "album", null,
                        "album_id=" + mAlbumId, null, null);
                // A network fetch is needed when the album has no local row, when its
                // last_request_time is more than 3000 * 1000 ms (50 minutes) old, or when it has
                // no episode rows. Example: a row saved 60 minutes ago gives 3,600,000 >
                // 3,000,000, so the album is fetched again even though its episodes exist.
                if (cursor.getCount() == 0) {
                    // execute getalbum request
                    isNeedUpdate = true;
                } else if (cursor.moveToFirst()) {
                    try {
                        // mAlbum is filled from the cache even when a fetch will follow.
                        // GetAlbumTask can then carry over isUp, and its failure path can still
                        // show the cached album.
                        mAlbum = AlbumEntity.parseCursor(cursor);
                        Log.e("tag", "isUP============" + mAlbum.isUp);

                        long lastRequestTime = cursor.getLong(cursor
                                .getColumnIndex("last_request_time"));
                        if (System.currentTimeMillis() - lastRequestTime > 3000 * 1000) {
                            isNeedUpdate = true;
                        }

                        Cursor episodeCursor = DbService.query(getApplicationContext(),
                                "episode", null, "album_id=" + mAlbumId, null,
                                null);
                        if (episodeCursor.getCount() == 0) {
                            isNeedUpdate = true;
                        }
                        episodeCursor.close();
                    } catch (Exception e) {
                        DebugUtil.logVerbose(TAG, e.toString(), e);
                    } finally {
                        cursor.close();
                    }

                }
                cursor.close();

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so loadData may touch views and start the loader.
                loadData(isNeedUpdate);

            }

        }.execute();
    }

    /**
     * Either starts GetAlbumTask, whose onPostExecute later shows the album and loads episodes, or
     * does those steps at once from the cached mAlbum: fill the header, listen for
     * ALBUM_DB_CHANGED and start the episode loader. paySuccess also calls this with true to force
     * a fresh fetch.
     */
    private void loadData(boolean isNeedUpdate) {
        Log.e("tag", "isNeedUpdate===" + isNeedUpdate);
        if (isNeedUpdate) {
            mTask = new GetAlbumTask();
            mTask.executeOnExecutor(executorService);
        } else {
            showAlbumInfo();
            registerAlbumReceiver();
            // initLoader reuses an existing loader with this id rather than running a new query;
            // loadEpisodeData uses restartLoader when a fresh query is needed. The literal 1
            // equals LOADER_ID.
            getSupportLoaderManager().initLoader(1, null, this);

        }
    }

    protected static final int LOADER_ID = 1;

    private void registerAlbumReceiver() {
        // register only once, onDestroy unregisters a single receiver
        if (mReceiver != null) {
            return;
        }
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction(ALBUM_DB_CHANGED);
        mReceiver = new AlbumReceiver();
        registerReceiver(mReceiver, interFilter);
    }
    
    /**
     * Registered in onCreate, so the download button switches to its in-progress look as soon as
     * the broadcast arrives, even when the download was started from another screen.
     */
    private void registerAlbumDownloadingReceiver() {
    	IntentFilter interFilter = new IntentFilter();
    	interFilter.addAction(IS_DOWNLOADING);
    	albumIsDownloadingReceiver = new AlbumIsDownloadingReceiver();
    	registerReceiver(albumIsDownloadingReceiver, interFilter);
    }

    /**
     * Registered in onCreate, so purchases finished in other activities are noticed while this one
     * is in the back stack; onResume then acts on the flag.
     */
    private void registerBuySuccessReceiver() {
        IntentFilter interFilter = new IntentFilter();
        interFilter.addAction(BUY_SUCCESS);
        buySuccessReceiver = new BuySuccessReceiver();
        registerReceiver(buySuccessReceiver, interFilter);
    }

    /**
     * Fills the header from mAlbum and may run many times: after the first load, after
     * GetAlbumTask, and on every AlbumReceiver broadcast. Labels are removed before being added
     * again, so repeat calls do not pile up label views. Nothing happens while mAlbum is null.
     */
    private void showAlbumInfo() {
        if (mAlbum != null) {
        	Log.e("tag", "isUP++++" + mAlbum.isUp);
            // Any nonzero isUp means the album was already praised: the pressed image is shown and
            // the praise button is disabled. A zero value leaves the button as it is, so a
            // disabled button is not enabled again here.
            if (mAlbum.isUp != 0) {
            	btnAlbumDetailUp.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_uppress));
            	btnAlbumDetailUp.setClickable(false);
            }
            // The collect button's image follows the user_collect table for this album and
            // customer, while its text, set a few steps below, follows mAlbum.collect. onClick
            // updates both when the user toggles.
            Cursor cusrsor = DbService.query(getApplicationContext(), "user_collect",
                    null, "album_id=" + mAlbum.albumId +
                    	" and custom_id =" + customerId, null, null);
            if (cusrsor.moveToFirst()) {
            	btnAlbumDetailCollect.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_collectpress));
            } else {
            	btnAlbumDetailCollect.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_collectdefault));
            }
            cusrsor.close();

            textAlbumDetailUpdateTime.setText(getString(R.string.last_update_time,
                    DateFormatUtil.format(mAlbum.updateTime)));
            // An empty author name and the literal text "null" both count as missing, and a fixed
            // fallback string is shown instead.
            if (!TextUtils.isEmpty(mAlbum.authorName) && !mAlbum.authorName.equals("null")) {
                textAuthorName.setText(mAlbum.authorName);
            } else {
                textAuthorName.setText("星河漫画");
            }
            // Status 0 selects the ongoing text and footer image; every other value selects the
            // finished ones.
            if (mAlbum.status == 0) {
                textStatus.setText("连载");
                imageListFoot.setImageDrawable(getResources().getDrawable(R.drawable.img_albumdetail_noend));
            } else {
                textStatus.setText("完结");
                imageListFoot.setImageDrawable(getResources().getDrawable(R.drawable.img_albumdetail_end));
            }
            textAlbumdetailCommentnum.setText(getString(R.string.albumdetail_commentnum, mAlbum.commentNum));

            // VIP info is requested only for albums with a positive authRank; parseResponse stores
            // the reply in vipEntity and vip.
            if (mAlbum.authRank > 0) {
                vipTask = new GetVipInfoTask();
                vipTask.execute(customerId);

            }

            // ImageLoader shows the cover in imgAlbumDetailCover using options, which fall back to
            // the loading drawable on an empty URI or a failure.
            ImageLoader.getInstance().displayImage(mAlbum.coverPic, imgAlbumDetailCover, options,
                    new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Drawable headDrawable = getResources().getDrawable(R.drawable.img_albumdetail_head_defaultbg);
                    BitmapUtil.drawableToBitmap(headDrawable);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Bitmap tempBitmap_0 = BitmapUtil.cutImg(loadedImage, 20, 20);
                    Bitmap tempBitmap_1 = BitmapUtil.cutImg_1(loadedImage, 20, 20);
                    BitmapUtil.add2Bitmap(tempBitmap_0, tempBitmap_1);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

            });

            // A positive lastEpisodeId labels the button with the last episode's order number;
            // otherwise it reads as a start button. onClick tests lastEpisodeId != 0, so the two
            // checks agree for non-negative ids.
            if (mAlbum.lastEpisodeId > 0) {
                btnAlbumDetailRead.setText(getString(R.string.continue_read, mAlbum.lastEpisodeOrder));
            } else {
                btnAlbumDetailRead.setText(R.string.begin_read);
            }

            textAlbumDetailTitle.setText(mAlbum.name);

            // The album counts as free only when both the package price and the per-episode price
            // are zero or below. The spans colour and enlarge characters 5 to 7 of the fixed
            // message.
            if (mAlbum.packagePrice <= 0 && mAlbum.price <= 0) {
                String ss = "此本漫画可免费阅读";
                SpannableStringBuilder style = new SpannableStringBuilder(ss);
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.albumdetail_price_free)),
                        5, 7,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(new RelativeSizeSpan(1.5f), 5, 7,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                textPriceInfo.setText(style);
            }
            // With a per-episode price, the formatted message is split at two marker characters.
            // The text between the first marker and the second is coloured and enlarged as the
            // price, and everything from two characters after the second marker to the end gets
            // the buy colour. The text then becomes clickable and leads to the VIP-pay or buy flow
            // in onClick.
            if (mAlbum.price > 0) {

                String ss = getString(R.string.albumdetail_freeinfo, mAlbum.price);
                int forheadIndex = ss.indexOf("耗");
                int footIndex = ss.indexOf("趣");
                SpannableStringBuilder style = new SpannableStringBuilder(ss);
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.albumdetail_price_nofree)),
                        forheadIndex + 1, footIndex,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(new RelativeSizeSpan(1.5f), forheadIndex + 1, footIndex,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.albumdetail_price_gobuy)),
                        footIndex+2, ss.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                textPriceInfo.setText(style);
                textPriceInfo.setOnClickListener(this);
            }

            textAuthor.setText(mAlbum.author);
            textPopular.setText(String.valueOf(mAlbum.popular));
            String s = "简介：" + mAlbum.descriptions;
            SpannableStringBuilder style = new SpannableStringBuilder(s);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_btn_text)), 0, 3,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            textDescribe.setText(style);
            // The line count is estimated by dividing the measured single-line width of the whole
            // text by the screen width and rounding up. Example: 1500 px on a 720 px screen gives
            // 1500 / 720 = 2, and 2 * 720 - 1500 = -60 < 0 adds one, so lineNum is 3 and the arrow
            // stays visible.
            float textWidth = textDescribe.getPaint().measureText(style.toString());
            lineNum = (int) (textWidth / mScreenWidth);
            if ((lineNum * mScreenWidth) - textWidth < 0) {
            	lineNum += 1;
            }
            // Short descriptions hide the arrow. Nothing here makes it visible again, so once
            // hidden it stays hidden on later calls.
            if (lineNum < 3 && lineAlbumdetailDescribearrow.getVisibility() != View.GONE) {
				lineAlbumdetailDescribearrow.setVisibility(View.GONE);
			}
            
            // A collect value of 2 or more means collected; onClick writes only 1 or 2.
            if (mAlbum.collect < 2) {
                btnAlbumDetailCollect.setText(getString(R.string.collect));

            } else {
                btnAlbumDetailCollect.setText(getString(R.string.collect_no));
            }
            // The name passed in the intent wins; the album's own name is used only when none was
            // passed.
            if (TextUtils.isEmpty(name)) {
                name = mAlbum.name;
            }
            // Labels come from a space-separated string; the empty pieces produced by repeated
            // spaces are skipped.
            String[] lables = mAlbum.label.split(" ");
            lineAlbumDetailLable.removeAllViews();
            for (String string : lables) {
            	if (!TextUtils.isEmpty(string)) {
            		int random = (int) (Math.random() * 10);
                    TextView txtLable = new TextView(this);
                    txtLable.setTextColor(getResources().getColor(R.color.white));
                    txtLable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    txtLable.setPadding(5, 0, 5, 0);
    				txtLable.setText(string);
    				txtLable.setBackground(getResources().getDrawable(lableBg[random]));
    				txtLable.setGravity(Gravity.CENTER);
    				lineAlbumDetailLable.addView(txtLable);
    				LinearLayout.LayoutParams txtLp = (LinearLayout.LayoutParams) txtLable.getLayoutParams();
                    // The right margin scales with screen width from 10 px at 720 px, so a 1080 px
                    // screen gives 15 px. The layout params are read after addView, because adding
                    // the view is what creates them.
                    txtLp.rightMargin = (mScreenWidth*10)/720;
                    txtLable.setLayoutParams(txtLp);
            	}
            }
        }

    }

    /**
     * Reads album id, name and push flag from the intent. When the extras bundle contains
     * EXTRA_ALBUMID, id and push flag are read again from the bundle. A missing id leaves mAlbumId
     * at 0, and every later query then targets album_id=0.
     */
    protected void handleIntentData() {
        name = getIntent().getStringExtra(EXTRA_ALBUMNAME);
        mAlbumId = getIntent().getIntExtra(EXTRA_ALBUMID, 0);
        isFromPushMsg = getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_ALBUMID)) {
            mAlbumId = bundle.getInt(EXTRA_ALBUMID, 0);
            isFromPushMsg = bundle.getBoolean(EXTRA_FROM_PUSH, false);
        } else {
            Log.e("tag", "bundle==null");
        }
        DebugUtil.logVerbose(TAG, "album name==" + name + "," + "albumId " + mAlbumId);

    } 

    /**
     * Header and footer must be added to the inner ListView before the adapter is set, which is
     * the order kept here; setUpHeadView and setFooterView only inflate them.
     */
    private void setUpViews() {
        textAlbumDetailBack = (TextView) findViewById(R.id.albumdetail_back);
        btnAlbumDetailShare = (Button) findViewById(R.id.btn_albumdetail_share);
        textAlbumDetailBack.setOnClickListener(this);
        btnAlbumDetailShare.setOnClickListener(this);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        mPullRefreshListView.setOnRefreshListener(this);

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setOnScrollListener(this);
        mAdapter = new AlbumAdapter();

        // Loading, retry and list are three exclusive page states, switched by showLoading,
        // showRetry and showContents.
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        mRetryView.findViewById(R.id.retry_btn).setOnClickListener(this);

        setUpHeadView();
        setFooterView();
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mPullRefreshListView.setAdapter(mAdapter);

    }

    @SuppressWarnings("deprecation")
	private void setFooterView() {
        // Inflated with the list as parent only to get layout params (attach is false), so that
        // addFooterView can add it later.
        footerView = LayoutInflater.from(this).inflate(R.layout.detail_listview_footer, mListView, false);
        imageListFoot = (ImageView) footerView.findViewById(R.id.img_albumdetail_footer);
        View view_dap = (View) footerView.findViewById(R.id.view_dap);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view_dap.getLayoutParams();
		// The side margins are 9/480 of the screen width with integer division, so 720 px gives
		// 6480 / 480 = 13 px.
		lp.leftMargin = (mScreenWidth*9)/480;
		lp.rightMargin = (mScreenWidth*9)/480;
		view_dap.setLayoutParams(lp);
    }

    @SuppressWarnings("deprecation")
	private void setUpHeadView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.detail_listview_header, mListView, false);
        relTop = (RelativeLayout) headerView.findViewById(R.id.rl_top);
        imgAlbumDetailCover = (MyStrokeImageView) headerView.findViewById(R.id.cover);
        textAlbumDetailTitle = (TextView) headerView.findViewById(R.id.text_albumdatail_title);
        textAlbumDetailUpdateTime = (TextView) headerView.findViewById(R.id.text_albumdatail_updatetime);
        lineAlbumDetailLable = (LinearLayout) headerView.findViewById(R.id.line_lable);
        lineAlbumDetailBtnCollectAndRead = (LinearLayout) headerView.findViewById(R.id.line_collectandread);
        btnAlbumDetailCollect = (Button) headerView.findViewById(R.id.collect);
        btnAlbumDetailRead = (Button) headerView.findViewById(R.id.read);
        btnAlbumDetailUp = (Button) headerView.findViewById(R.id.albumdetail_up);
        textDownLoad = (TextView) headerView.findViewById(R.id.downloadTv);
        btnAlbumDetailDownLoad = (Button) headerView.findViewById(R.id.btn_albumdetail_download);
        textPriceInfo = (TextView) headerView.findViewById(R.id.text_priceinfo);

        textAuthor = (TextView) headerView.findViewById(R.id.text_albumdetail_author);
        textAuthorName = (TextView) headerView.findViewById(R.id.text_albumdetail_authorname);
        textStatus = (TextView) headerView.findViewById(R.id.text_albumdetail_status);
        textPopular = (TextView) headerView.findViewById(R.id.text_albumdetail_popular);
        textDescribe = (TextView) headerView.findViewById(R.id.text_albumdetail_describe);
        lineAlbumdetailDescribearrow = (LinearLayout) headerView.findViewById(R.id.line_albumdetail_describearrow);
        imgAlbumDetailDescribearrow = (ImageButton) headerView.findViewById(R.id.image_albumdetail_describearrow);
        
        rlGoAlbumdetailComment = (RelativeLayout) headerView.findViewById(R.id.line_go_albumdetail_comment);
        textAlbumdetailCommentnum = (TextView) headerView.findViewById(R.id.text_albumdetail_commentnum);
        btnAlbumDetailCommentArrow = (Button) headerView.findViewById(R.id.btn_albumdetail_commentarrow);

        textDescribe.setOnTouchListener(this);
        btnAlbumDetailCollect.setOnClickListener(this);
        btnAlbumDetailRead.setOnClickListener(this);
        btnAlbumDetailUp.setOnClickListener(this);
        lineAlbumdetailDescribearrow.setOnClickListener(this);
        imgAlbumDetailDescribearrow.setOnClickListener(this);
        btnAlbumDetailDownLoad.setOnClickListener(this);
        btnAlbumDetailCommentArrow.setOnClickListener(this);
        rlGoAlbumdetailComment.setOnClickListener(this);

		// 设置图片的显示比例-根据分辨率来自适应控件宽度
		LinearLayout.LayoutParams relTopLp = (LinearLayout.LayoutParams) relTop.getLayoutParams();
		// All header sizes scale from a 720 px design width, truncated by integer division. On a
		// 1080 px screen this gives a header 390 px high, a 240 x 330 cover and a 60 px left
		// margin for the title.
		relTopLp.height = (mScreenWidth * 260 / 720);
		relTop.setLayoutParams(relTopLp);
        RelativeLayout.LayoutParams coverLp = (RelativeLayout.LayoutParams) imgAlbumDetailCover.getLayoutParams();
		coverLp.width = (mScreenWidth * 160 / 720);
		coverLp.height = (mScreenWidth * 220 / 720);
		coverLp.topMargin = (mScreenWidth * 20 / 720);
		coverLp.bottomMargin = (mScreenWidth * 20 / 720);
		imgAlbumDetailCover.setLayoutParams(coverLp);
		RelativeLayout.LayoutParams textAlbumDetailTitleLp = (RelativeLayout.LayoutParams) textAlbumDetailTitle.getLayoutParams();
		textAlbumDetailTitleLp.topMargin = (mScreenWidth * 20 / 720);
		textAlbumDetailTitleLp.leftMargin = (mScreenWidth * 40 / 720);
		textAlbumDetailTitle.setLayoutParams(textAlbumDetailTitleLp);
		RelativeLayout.LayoutParams textAlbumDetailUpdateTimeLp = (RelativeLayout.LayoutParams) textAlbumDetailUpdateTime.getLayoutParams();
		textAlbumDetailUpdateTimeLp.topMargin = (mScreenWidth * 5 / 720);
		textAlbumDetailUpdateTimeLp.leftMargin = (mScreenWidth * 40 / 720);
		textAlbumDetailUpdateTime.setLayoutParams(textAlbumDetailUpdateTimeLp);
		RelativeLayout.LayoutParams lineAlbumDetailLableLp = (RelativeLayout.LayoutParams) lineAlbumDetailLable.getLayoutParams();
		lineAlbumDetailLableLp.topMargin = (mScreenWidth * 6 / 720);
		lineAlbumDetailLableLp.leftMargin = (mScreenWidth * 40 / 720);
		lineAlbumDetailLable.setLayoutParams(lineAlbumDetailLableLp);
		RelativeLayout.LayoutParams lineAlbumDetailBtnCollectAndReadLp = (RelativeLayout.LayoutParams) lineAlbumDetailBtnCollectAndRead.getLayoutParams();
		lineAlbumDetailBtnCollectAndReadLp.bottomMargin = (mScreenWidth * 20 / 720);
		lineAlbumDetailBtnCollectAndReadLp.leftMargin = (mScreenWidth * 40 / 720);
		lineAlbumDetailBtnCollectAndRead.setLayoutParams(lineAlbumDetailBtnCollectAndReadLp);
		LinearLayout.LayoutParams btnAlbumDetailCollectLp = (LinearLayout.LayoutParams) btnAlbumDetailCollect.getLayoutParams();
		btnAlbumDetailCollectLp.width = (mScreenWidth * 200 / 720);
		btnAlbumDetailCollectLp.height = (mScreenWidth * 60 / 720);
		btnAlbumDetailCollect.setLayoutParams(btnAlbumDetailCollectLp);
		LinearLayout.LayoutParams btnAlbumDetailReadLp = (LinearLayout.LayoutParams) btnAlbumDetailRead.getLayoutParams();
		btnAlbumDetailReadLp.width = (mScreenWidth * 200 / 720);
		btnAlbumDetailReadLp.height = (mScreenWidth * 60 / 720);
		// A few values use a 480 px base instead: 15/480 of a 720 px screen gives 22 px.
		btnAlbumDetailReadLp.leftMargin = (mScreenWidth * 15 / 480);
		btnAlbumDetailRead.setLayoutParams(btnAlbumDetailReadLp);
		RelativeLayout.LayoutParams btnAlbumDetailUpLp = (RelativeLayout.LayoutParams) btnAlbumDetailUp.getLayoutParams();
		btnAlbumDetailUpLp.topMargin = (mScreenWidth * 15 / 480);
		btnAlbumDetailUpLp.rightMargin = (mScreenWidth * 20 / 480);
		btnAlbumDetailUp.setLayoutParams(btnAlbumDetailUpLp);
		LinearLayout.LayoutParams textDownLoadLp = (LinearLayout.LayoutParams) textDownLoad.getLayoutParams();
		textDownLoadLp.width = (mScreenWidth * 180 / 720);
		textDownLoad.setLayoutParams(textDownLoadLp);

    }

    /**
     * Single dispatcher for the header buttons, the retry button and every episode button. The
     * checks run in order and the first match wins; episode buttons are recognised by being
     * AmazingButton instances.
     */
    @Override
    public void onClick(View view) {
        DebugUtil.logVerbose(TAG, "onClick");
		if (view == lineAlbumdetailDescribearrow || view == imgAlbumDetailDescribearrow) {
			// Collapsed shows 2 lines and expanded up to 100. onTouch performs the same toggle on
			// the description itself, and both share mExpended.
			if (mExpended) {
				textDescribe.setMaxLines(2);
				imgAlbumDetailDescribearrow.setBackgroundResource(R.drawable.img_albumdetail_arrow);
			} else {
				textDescribe.setMaxLines(100);
				imgAlbumDetailDescribearrow.setBackgroundResource(R.drawable.img_albumdetail_arrow_up);
			}
			mExpended = !mExpended;
	     }	 else if (view == btnAlbumDetailUp) {
	    	 // The button is disabled at once so repeated taps send no further requests.
	    	 // praiseAsyncTask changes the image and counters only when the reply code is 101, and
	    	 // the button stays disabled either way.
	    	 new praiseAsyncTask().execute();
	    	 btnAlbumDetailUp.setClickable(false);
        } else if (view == rlGoAlbumdetailComment
        		|| view == btnAlbumDetailCommentArrow) {
            // The album id travels as a string extra under the key albumId, unlike the int extras
            // used for the other screens.
            Intent in = new Intent(this, AlbumCommentActivity.class);
            in.putExtra("albumId", mAlbumId + "");
            in.putExtra("name", mAlbum.name);
            startActivity(in);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (view == btnAlbumDetailShare) {
            showShare();   
        } else if (view == textPriceInfo) {
                // VIP-ranked albums send non-VIP users to payment. vipEntity is only set after
                // GetVipInfoTask succeeds; until then requestVipPay asks for it again.
                if (mAlbum.authRank > 0 && vip <= 0) {
                    requestVipPay();

                } else {
                	Intent intent = new Intent(this, BuyChooseActivity.class);
                    intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMID, mAlbumId);
                    intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMNAME, name);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
        } else if (view.getId() == R.id.retry_btn) {
            // A new fetch starts only when none is running. A finished task cannot be executed
            // again, so a fresh one is built each time.
            if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
                mTask = new GetAlbumTask();
                mTask.executeOnExecutor(executorService);
                showLoading();
            }
        } else if (view == btnAlbumDetailDownLoad) {
        	Log.e("tag", "btnAlbumDetailDownLoad=====" + isDownloading);
        	// While a download is in progress, the button opens the download manager and passes
        	// the id as a string under album_id. Otherwise the same VIP gate as the price text
        	// decides between VIP payment and the download chooser.
        	if (isDownloading) {
        		Intent intent = new Intent(this, AlbumDownloadManagerActivity.class);
                intent.putExtra("album_id", mAlbumId+"");
                intent.putExtra("album_name", name);
                startActivity(intent);
                Log.e("tag", mAlbumId+"" + "====" + name);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        	} else {
        			if (mAlbum.authRank > 0 && vip <= 0) {
            			requestVipPay();
                    } else {
            			Intent intent = new Intent(this, DownloadChooseActivity.class);
                        intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMID, mAlbumId);
                        intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMNAME, name);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        			}
        	}
        } else if (view instanceof AmazingButton) {
            AmazingButton ab = (AmazingButton) view;
            onClicked(ab);
        } else if (view == btnAlbumDetailRead) {
            // resume reading album
                if (mAlbum.lastEpisodeId != 0) {
                    // A nonzero lastEpisodeId opens that episode directly; its unLock state is not
                    // checked on this path.
                    navigateToReaderActivity(mAlbum.lastEpisodeId, mAlbum.name);
                } else {
                	// With no last episode, the album's episode with the lowest _order is fetched
                	// with LIMIT 1. If it is locked (unLock 0), a toast is shown and the pay or
                	// buy flow opens with that episode preselected; any other value opens it in
                	// the reader by its eid column. With no rows, nothing happens.
                	Cursor cursor = DbService.queryLimit(getApplicationContext(), "episode",
                            null, "album_id=" + mAlbumId, null, "_order ASC", "1");
                	if (cursor.moveToFirst()) {
                		EpisodeEntity episodeEntity = EpisodeEntity.parseEpisodeEntity(cursor);
                		if (episodeEntity.unLock == 0) {
                			Toast.makeText(getApplicationContext(), "亲,请先解锁再阅读哦", Toast.LENGTH_SHORT).show();
                            if (mAlbum.authRank > 0 && vip <= 0) {
                    			requestVipPay();
                            } else {
                            	Intent intent = new Intent(this, BuyChooseActivity.class);
                                intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMID, mAlbumId);
                                intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMNAME, name);
                                intent.putExtra("selectEpisode", episodeEntity);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            }
                        } else {
                        	navigateToReaderActivity(cursor.getLong(cursor.getColumnIndex("eid")), mAlbum.name);
                		}
					}
                	cursor.close();
                }
        } else if (view == btnAlbumDetailCollect) {
            // 将数据对象传递过去，用来执行收藏任务
            UserCollectEntity userCollectEntity = new UserCollectEntity();
            userCollectEntity.album_id = mAlbum.albumId;
            userCollectEntity._name = mAlbum.name;
            userCollectEntity.cover_url = mAlbum.coverPic;
            userCollectEntity.update_size = mAlbum.updateSize;
            userCollectEntity.custom_id = customerId;
            userCollectEntity.update_time = System.currentTimeMillis();

            // type is 0 when un-collecting and 1 when collecting; it is passed with customerId to
            // CollectTask.
            int type = 0;
            // A collect value of 2 or more means collected. Tapping then stores 1 in the album
            // row, resets the button, and deletes the user_collect row for this album and
            // customer.
            if (mAlbum.collect >= 2) {
                // 如果已经收藏，点击之后表示取消收藏
                // update the album collect state
                ContentValues cv = new ContentValues();
                cv.put("collect", 1);
                getContentResolver().update(AlbumContentProvider.CONTENT_URI, cv, "album_id=?",
                        new String[] { String.valueOf(mAlbum.albumId) });
                btnAlbumDetailCollect.setText(getString(R.string.collect));
                mAlbum.collect = 1;
                btnAlbumDetailCollect.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_collectdefault));      
                getContentResolver().delete(UserCollectContentProvider.CONTENT_URI, "album_id=? and custom_id =?", 
                		new String[] {String.valueOf(mAlbum.albumId),String.valueOf(customerId)});
            } else {
                // update the album collect state
                ContentValues cv = new ContentValues();
                cv.put("collect", 2);
                getContentResolver().update(AlbumContentProvider.CONTENT_URI, cv, "album_id=?",
                        new String[] { String.valueOf(mAlbum.albumId) });
                btnAlbumDetailCollect.setText(getString(R.string.collect_no));
                type = 1;
                mAlbum.collect = 2;
                btnAlbumDetailCollect.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_collectpress));
                // 当执行收藏的时候再添加数据  
                
                ContentValues initialValues = new ContentValues(6);
                // The user_collect row is inserted locally at once, so the lookup in showAlbumInfo
                // finds it without waiting for the server task.
                initialValues.put("album_id", userCollectEntity.album_id);
                initialValues.put("_name", userCollectEntity._name);
                initialValues.put("cover_url", userCollectEntity.cover_url);
                initialValues.put("update_size", userCollectEntity.update_size);
                initialValues.put("custom_id ", userCollectEntity.custom_id);
                initialValues.put("update_time ", userCollectEntity.update_time);
                
                getContentResolver().insert(UserCollectContentProvider.CONTENT_URI, initialValues);
                
            }
            // The server call is skipped while a previous CollectTask is still running; in that
            // case the local state has already been toggled anyway.
            if (mCollectTask == null || mCollectTask.getStatus() == AsyncTask.Status.FINISHED) {
                mCollectTask = new CollectTask(String.valueOf(mAlbum.albumId));
                mCollectTask.execute(customerId, type);
            }
        } else if (view == textAlbumDetailBack) {
        	// The same exit routing as the home and back keys: push-opened pages go to
        	// MainActivity, and others finish with the slide-right animation.
        	if(isFromPushMsg){
                Intent intent = new Intent(this, MainActivity.class);
                DebugUtil.logVerbose(TAG, "home clicked");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
        		finish();
            	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
    }

    /**
     * Branches on the episode's fields. isHeaderOrFooter 0 is a normal episode, and 1 and 2 are
     * the markers set by handleSerialListDataList on a shortened list. For a normal episode,
     * unLock 0 goes to the VIP or buy flow, 1 opens the reader, and any other value asks the
     * server for permission, whose reply arrives in handleResponse.
     */
    protected void onClicked(AmazingButton ab) {
    	EpisodeEntity entity = (EpisodeEntity) ab.getTag();
        clickedEntity = entity;
        if (entity.isHeaderOrFooter == 0) {
        	 if (entity.unLock == 0) {
                if (mAlbum.authRank > 0 && vip <= 0) {
                    requestVipPay();
                } else {
                    Intent intent = new Intent(this, BuyChooseActivity.class);
                    intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMID, mAlbumId);
                    intent.putExtra(AlbumDetailActivity.EXTRA_ALBUMNAME, name);
                    Log.e("tag", "entity.workId" + entity.workId);
                    intent.putExtra("selectEpisode", entity);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
    		} else if(entity.unLock == 1){
    			navigateToReaderActivity(entity.eid, mAlbum.name);
            } else {
           	 boolean isConnected = NetworkUtils.isConnected(getApplicationContext());
                if (!isConnected) {
                    handleNetWorkOff();
                } else {
                    // 请求当前用户权限
                    showProgressDialog();
                    // A permission request already in flight is not repeated. The progress dialog
                    // is still shown, and handleResponse dismisses it when the pending reply
                    // arrives.
                    if (mPermissonTask == null || mPermissonTask.getStatus() == AsyncTask.Status.FINISHED) {
                        // A WeakReference, so the task does not keep the activity alive after it
                        // is destroyed.
                        mPermissonTask = new AlbumPermissionModel.UserPermissonTask(new WeakReference<>(this));
                        mPermissonTask.execute(String.valueOf(customerId), String.valueOf(mAlbum.albumId));
                    }
                }
            }
        } else if (entity.isHeaderOrFooter == 1) {
			// Tapping a marker episode turns off trimming on that side and queries the database
			// again. The reload builds new entities, so resetting the flag only changes this
			// in-memory object.
			isDisplayAllSerialListHeader = true;
			loadEpisodeData();
			entity.isHeaderOrFooter = 0;
		 } else if (entity.isHeaderOrFooter == 2) {
            isDisplayAllSerialListFooter = true;
            loadEpisodeData();
            entity.isHeaderOrFooter = 0;
        }
    }

    /**
     * The dialog is built on first use and reused afterwards. The user cannot cancel it, so only
     * dismissPermissonDialog, called from handleResponse, closes it.
     */
    protected void showProgressDialog() {
        if (permissionPd == null) {
            initPermissionDialog();
        }
        permissionPd.show();
    }

    protected void dismissPermissonDialog() {
        if (permissionPd != null && permissionPd.isShowing()) {
            permissionPd.dismiss();
        }
    }

    protected void initPermissionDialog() {
        permissionPd = new ProgressDialog(this);
        permissionPd.setMessage(getString(R.string.request_user_dataing));
        permissionPd.setCancelable(false);
    }

    /**
     * Needs vipEntity from a successful VIP info request. Without it, the user sees a toast, a new
     * request starts if none is running, and the user must tap again once parseResponse has filled
     * vipEntity. With it, the pay request is sent together with the pay handler.
     */
    private void requestVipPay() {
        if (vipEntity == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.request_user_dataing),
                    Toast.LENGTH_SHORT).show();
            if (vipTask == null || vipTask.getStatus() == AsyncTask.Status.FINISHED) {
                vipTask = new GetVipInfoTask();
                vipTask.execute(customerId);
            }
            return;
        }
        mPassportModelService.requestPay(this, mHandler, vipEntity.pid, vipEntity.subject,
                vipEntity.customerId, vipEntity.price, "",
                "http://api.comics.example/mhapi/api/customer/vip/buy");
    }

    protected void handleNetWorkOff() {

    }

    /**
     * Storage must be available before reading; otherwise a notice page opens instead. The reader
     * class follows the stored reading orientation: 0 selects the vertical reader, and any other
     * value the pager reader.
     */
    private void navigateToReaderActivity(long id, String name) {
        Intent intent = new Intent();
        if (!DorvalorStorageManager.isSdcardAvailable()) {

            // notify the user to view the sdcard not available page
            intent.setClass(this, SdcardNotAvailableActivity.class);
            startActivity(intent);
        } else {
            intent.putExtra("read_episodeid", id);
            intent.putExtra("read_album_name", name);
            intent.setClass(getApplicationContext(), PrefsUtil.getReadOrentation() == 0 ? VerticalReaderActivity.class
                    : PortraitViewPagerModeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP toggles. Returning true consumes every touch event on the description, so
        // the TextView's own touch handling never runs.
        if (view == textDescribe && event.getAction() == MotionEvent.ACTION_UP) {
        	if(lineNum < 3) {
        		if (lineAlbumdetailDescribearrow.getVisibility() != View.GONE) {
    				lineAlbumdetailDescribearrow.setVisibility(View.GONE);
    			}
        	} else {
        		if (mExpended) {
        			textDescribe.setMaxLines(2);
        			imgAlbumDetailDescribearrow.setBackgroundResource(R.drawable.img_albumdetail_arrow);
        		} else {
        			textDescribe.setMaxLines(100);
        			imgAlbumDetailDescribearrow.setBackgroundResource(R.drawable.img_albumdetail_arrow_up);
        		}
        		mExpended = !mExpended;
        	}
        }
        return true;
    }

    /**
     * restartLoader drops the previous query and runs a fresh one; its result reaches
     * onLoadFinished and rebuilds the whole list.
     */
    public void loadEpisodeData() { 
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Picks the button's look from unLock. An unlocked episode that is the last one read is
     * highlighted. Other unlocked episodes get the albumdetail_azdownload_selector background when
     * downloadState is 5 and the plain background otherwise. Locked episodes get the locked
     * background. Any other unLock value leaves whatever look the recycled button already had.
     */
    public void calculateEpisodeColor(EpisodeEntity episodeEntity, AmazingButton button) {
        if (episodeEntity.unLock == 1) {
            if (mAlbum.lastEpisodeId == episodeEntity.eid) {
                // 判断当前集是否是上次阅读的集数
                button.setTextColor(getResources().getColor(R.color.white));
                button.setBackgroundResource(R.drawable.albumdetail_azread_selector);
            } else {
                if (episodeEntity.downloadState == 5) {
                    button.setBackgroundResource(R.drawable.albumdetail_azdownload_selector);
                    button.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
                } else {
                    button.setBackgroundResource(R.drawable.albumdetail_nolock_selector);
                    button.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
                }
            }
        } else if (episodeEntity.unLock == 0) {
            button.setBackgroundResource(R.drawable.albumdetail_locked_selector);
            button.setTextColor(getResources().getColor(R.color.albumdetail_episodetext));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Episodes of this album in ascending _order; the query runs in the background and its
        // result arrives in onLoadFinished.
        CursorLoader loader = new CursorLoader(this, EpisodeContentProvider.CONTENT_URI, null,
                "album_id=?",
                new String[] { String.valueOf(mAlbumId) }, "_order asc");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        DebugUtil.logVerbose(TAG, "onLoadFinished");

        DebugUtil.logVerbose(TAG, "cursor count==" + cursor.getCount());

        // An empty result shows the retry view; otherwise the rows are walked once from the first.
        if (cursor == null || !cursor.moveToFirst()) {
            DebugUtil.logVerbose(TAG, "cursor is null==" + (cursor == null));
            if (cursor != null && cursor.getCount() == 0) {
                showRetry();
            }
            return;
        } else {
            while (!cursor.isAfterLast()) {
                DebugUtil.logVerbose(TAG, "cursor current position==" + cursor.getPosition());
                try {
                    EpisodeEntity episodeEntity = EpisodeEntity.parseEpisodeEntity(cursor);
                    // Any episode in downloadState 1, 2 or 3 switches the download button to its
                    // in-progress look. The isDownloading check makes this happen at most once
                    // until AlbumStatusReceiver resets the flag.
                    if (!isDownloading && (episodeEntity.downloadState == 1 
                    		|| episodeEntity.downloadState == 2 || episodeEntity.downloadState == 3)) {
						isDownloading = true;
						btnAlbumDetailDownLoad.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_downloading));
						textDownLoad.setText("正在下载...");
	                	textDownLoad.setTextColor(getResources().getColor(R.color.albumdetail_price_free));
					}
                    // A hook for subclasses to adjust each entity before it is sorted into a list;
                    // it does nothing here.
                    fixNonDataBaseFiledFactor(episodeEntity);
                    // workType 1, 2 and 3 go to the serial, single and extra lists, and other
                    // values are dropped. The lists outlive each load, and handleData empties them
                    // at its end, so each load starts from empty lists.
                    if (episodeEntity.workType == 1) {
                        if (serialList == null)
                            serialList = new ArrayList<EpisodeEntity>();
                        serialList.add(episodeEntity);
                    } else if (episodeEntity.workType == 2) {
                        if (singleList == null)
                            singleList = new ArrayList<EpisodeEntity>();
                        singleList.add(episodeEntity);
                    } else if (episodeEntity.workType == 3) {
                        if (extraList == null)
                            extraList = new ArrayList<EpisodeEntity>();
                        extraList.add(episodeEntity);
                    }

                } catch (Exception e) {
                    DebugUtil.logVerbose(TAG, e.toString(), e);
                }
                cursor.moveToNext();
            }
            // serialListSize must be set before handleData, because the serial grouping uses it as
            // its bound.
            if (serialList != null) {
            	serialListSize = serialList.size();
            }
            handleData();
        }
    }
    
    protected void fixNonDataBaseFiledFactor(EpisodeEntity episodeEntity) {
    }

    /**
     * Rebuilds mItemList from the three lists in a fixed order: serial, single, extra. Each
     * non-empty list gets a CategoryItem heading (the serial heading also carries the update
     * time), followed by its rows of four. The lists are then cleared so the next load does not
     * append to stale entries.
     */
    private void handleData() {
        DebugUtil.logVerbose(TAG, "handleData");
        showContents();
        mItemList.clear();

        if (serialList != null && serialList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(R.string.serial_category_type, serialList.size());
            categoryItem.categoryExtraText = getString(R.string.last_update_time, 
            		DateFormatUtil.format(mAlbum.updateTime));
            mItemList.add(categoryItem);
            handleSerialListDataList(serialList);
        } 
        if (singleList != null && singleList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(R.string.single_category_type, singleList.size());
            mItemList.add(categoryItem);
            handleDataList(singleList);
        }
        if (extraList != null && extraList.size() > 0) {
            CategoryItem categoryItem = new CategoryItem();
            categoryItem.categoryName = getString(R.string.extra_category_type);
            mItemList.add(categoryItem);
            handleDataList(extraList);
        }
        if(serialList != null && serialList.size() > 0) {
        	serialList.clear();
        }
        if(singleList != null && singleList.size() > 0) {
        	singleList.clear();
        }
        if(extraList != null && extraList.size() > 0) {
        	extraList.clear();
        }

        // The adapter reads mItemList directly, so this notification is what makes the new rows
        // appear.
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Trims the serial list around the last-read episode, then groups it into rows of four.
     * Example with 30 episodes where the 10th is the last read: serialListLastReadIndex becomes
     * 10, and the list is cut to indices 8..29 (22 episodes) with the first flagged 1. It is then
     * cut to 16 with index 15 flagged 2, which gives four full rows.
     */
    private void handleSerialListDataList(
			ArrayList<EpisodeEntity> mDataList) {
		int i = 0;
		// Finds the one-based position of the last-read episode; the loop stops at the first
		// match.
		for (i = 0; i < serialListSize; i++) {
            if (mDataList.get(i).eid == mAlbum.lastEpisodeId) {
            	serialListLastReadIndex = i + 1;
                break;
            }
		}
		
		 // 设置从上次阅读的前两话行进行显示
        int serialListSize1 = serialListSize;
		// Trimming starts two episodes before the last-read one, and only when that episode is
		// past position 2 and the user has not asked for the full head of the list.
		if (serialListLastReadIndex > 2 && !isDisplayAllSerialListHeader) {
			int preCount = serialListSize - serialListLastReadIndex;
			ArrayList<EpisodeEntity> temp = new ArrayList<EpisodeEntity>();
        	for (i = serialListLastReadIndex - 2; i < serialListSize; i++) {
				temp.add(mDataList.get(i));
			}
        	// clear() empties the list passed in, which is serialList itself, before the local
        	// variable is pointed at the copy. serialList is therefore already empty when
        	// handleData checks it later.
        	mDataList.clear();
        	mDataList = new ArrayList<EpisodeEntity>(temp);
        	if (mDataList.size() > 0) {
                // The first remaining episode becomes the marker whose tap reveals the earlier
                // episodes through onClicked.
                mDataList.get(0).isHeaderOrFooter = 1;
                mDataList.set(0, mDataList.get(0));
            }
		}
        // 在界面添加一个更多的footer
        if (mDataList.size() > 16 && !isDisplayAllSerialListFooter) {
            ArrayList<EpisodeEntity> temp = new ArrayList<EpisodeEntity>();
            for (i = 0; i < 16; i++) {
                temp.add(mDataList.get(i));
            }
            mDataList.clear();
            mDataList = new ArrayList<EpisodeEntity>(temp);
            mDataList.get(15).isHeaderOrFooter = 2;
            mDataList.set(15, mDataList.get(15));
        }
        int limitCountByFour = 0;
		// 每4个放在一个item中
		if (mDataList.size() % 4 == 0) {
			limitCountByFour = (int) mDataList.size() / 4;
		} else {
			limitCountByFour = (int) (mDataList.size() / 4) + 1;
		}
		for (i = 0; i < limitCountByFour; i++) {
			
			// Every row but the last is full; the last takes whatever remains, from one to four
			// entries.
			if (i < (limitCountByFour - 1)) {
				EntryItem item = new EntryItem();
				item.episodeList.add(mDataList.get(4 * i));
				item.episodeList.add(mDataList.get(4 * i + 1));
				item.episodeList.add(mDataList.get(4 * i + 2));
				item.episodeList.add(mDataList.get(4 * i + 3));
				mItemList.add(item);
			} else {
				// 小于四个的也要放一个item中
				EntryItem item = new EntryItem();
				item.episodeList.add(mDataList.get(4 * i));
				if (4 * i + 1 < mDataList.size()) {
					item.episodeList.add(mDataList.get(4 * i + 1));
					if (4 * i + 2 < mDataList.size()) {
						item.episodeList.add(mDataList.get(4 * i + 2));
						if (4 * i + 3 < mDataList.size()) {
							item.episodeList.add(mDataList.get(4 * i + 3));
						}
					}
				}
				mItemList.add(item);
			}
		}
	}

    /**
     * The pull-to-refresh wrapper is hidden and shown together with the list, since the list lives
     * inside it.
     */
    protected void showContents() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mPullRefreshListView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        mRetryView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mPullRefreshListView.setVisibility(View.GONE);
    }

    protected void showRetry() {
        mRetryView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mPullRefreshListView.setVisibility(View.GONE);
    }

    /**
     * The same row grouping as for the serial list, without any trimming. Example: 10 episodes
     * give 10 / 4 + 1 = 3 rows holding 4, 4 and 2. Callers pass only non-empty lists; an empty
     * list would give 0 rows.
     */
    private void handleDataList(ArrayList<EpisodeEntity> mDataList) {

        int limitCountByFour = 0;
        // 每4个放在一个item中
        if (mDataList.size() % 4 == 0) {
            limitCountByFour = (int) mDataList.size() / 4;
        } else {
            limitCountByFour = (int) (mDataList.size() / 4) + 1;
        }
        for (int i = 0; i < limitCountByFour; i++) {
            //小于四个的也要放一个item中
            if (i < (limitCountByFour - 1)) {
                EntryItem item = new EntryItem();
                item.episodeList.add(mDataList.get(4 * i));
                item.episodeList.add(mDataList.get(4 * i + 1));
                item.episodeList.add(mDataList.get(4 * i + 2));
                item.episodeList.add(mDataList.get(4 * i + 3));
                mItemList.add(item);
            } else {
                EntryItem item = new EntryItem();
                item.episodeList.add(mDataList.get(4 * i));
                if (4 * i + 1 < mDataList.size()) {
                    item.episodeList.add(mDataList.get(4 * i + 1));
                    if (4 * i + 2 < mDataList.size()) {
                        item.episodeList.add(mDataList.get(4 * i + 2));
                        if (4 * i + 3 < mDataList.size()) {
                            item.episodeList.add(mDataList.get(4 * i + 3));
                        }
                    }
                }
                mItemList.add(item);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data is being reset. mItemList stays as built, and the adapter
        // is told its data is no longer valid.
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters each receiver that was created. albumStatusReceiver is created in onCreate
        // and registered in onResume.
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (buySuccessReceiver != null) {
            unregisterReceiver(buySuccessReceiver);
        }
        if (albumStatusReceiver != null) {
            unregisterReceiver(albumStatusReceiver);
        }
        if (albumIsDownloadingReceiver != null) {
        	unregisterReceiver(albumIsDownloadingReceiver);
        }

        // The popup is dismissed and dropped so it does not outlive the activity's window.
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }

    /**
     * Re-reads the album row after an ALBUM_DB_CHANGED broadcast, redraws the header and refreshes
     * the episode rows, whose colours depend on mAlbum.lastEpisodeId. Broadcasts are ignored until
     * mAlbum has been loaded once.
     */
    public void handleAlbumChanged(Intent intent) {
        if (mAlbum != null) {
            Cursor cursor = DbService.query(getApplicationContext(), "album",
                    null, "album_id=" + mAlbumId, null, null);
            if (cursor.moveToFirst()) {
                try {
                    mAlbum = AlbumEntity.parseCursor(cursor);
                    showAlbumInfo();
                } catch (Exception e) {
                    DebugUtil.logError(TAG, e.toString(), e);
                    cursor.close();
                }
            }
            cursor.close();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // albumStatusReceiver listens for the album status action and two delete actions, but only
        // the status action changes anything. While the purchase flag is set, every resume
        // triggers a fresh episode query.
        filter.addAction("com.dorvalor.rocket.album.status");
        filter.addAction("delete_canceled_action");
        filter.addAction("delete_finished_action");
        registerReceiver(albumStatusReceiver, filter);
        if (isPaySuccess) {
            loadEpisodeData();
        }
    }

    /**
     * Sends a plain-text ACTION_SEND intent with the album's web link, then reports the shared
     * text to the server through shareFeedback. The share button uses showShare instead.
     */
    private void share() {
        String shareContent = "在#星河漫画#看到一部很有意思的漫画，分享一下：http://m.comics.example/mhwebapp/web/album/detail?albumId="
                + mAlbumId;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        shareFeedback(shareContent);
    }

    /**
     * Fills a template URL by string replacement: customerId=9 becomes customerId plus uid, and
     * description=abc becomes the share text, URL-encoded as UTF-8. It runs on a plain thread; the
     * reply is only logged, and failures are printed.
     */
    private void shareFeedback(final String shareContent) {
        new Thread() {

            @Override
            public void run() {
                try {
                    String json = NetApi.getJSONdata("http://api.comics.example/mhapi//api/customer/share?customerId=9&description=abc"
                            .replace("customerId=9", "customerId=" + uid)
                            .replace("description=abc", "description=" + URLEncoder.encode(shareContent, "utf-8")));
                    DebugUtil.logVerbose("shareContent", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Fetches the album and its episodes and syncs them into the local album and episode tables.
     * It returns "success" when the sync completes and null on any failure, and onPostExecute uses
     * that to choose between the normal and the fallback display.
     */
    private class GetAlbumTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            DebugUtil.logVerbose(TAG, "update album data doInBackground");
            try {
                String resonseData = NetApi.getAlbumData(mAlbumId, customerId);
                JSONObject outerObject = new JSONObject(resonseData);
                // Only reply code 101 is processed; any other code returns null as a failure.
                if (outerObject.getInt("code") == 101) {
                    // Both cursors are opened before any write, so they reflect the tables as they
                    // were before this sync: albumCursor decides between update and insert, and
                    // episodeCursor supplies the old episode list.
                    Cursor albumCursor = DbService.query(getApplicationContext(), "album",
                            null, "album_id = " + mAlbumId, null, null);
                    Cursor episodeCursor = DbService.query(getApplicationContext(),
                            "episode", null, "album_id = " + mAlbumId, null,
                            null);

                    JSONObject innerObject = outerObject.getJSONObject("data").getJSONObject("object");
                    JSONArray episodeArray = outerObject.getJSONObject("data").getJSONArray("list");


                    AlbumEntity newAlbum = AlbumEntity.parseAlbumEntity(innerObject);
                    newAlbum.lastRequestTime = System.currentTimeMillis();
					// isUp is local state that the server copy does not carry; it is taken over
					// from the cached album when there is one.
					if (mAlbum != null) {
						newAlbum.isUp = mAlbum.isUp;
					}
					
                    cv.clear();
                    Log.e("tag", newAlbum.price + "===newAlbum====" + newAlbum.packagePrice);
                    if (albumCursor.moveToFirst()) {
                        AlbumEntity.update(getApplicationContext(), newAlbum, cv);
                    } else {
                        AlbumEntity.save(getApplicationContext(), newAlbum, cv);
                    }
                    albumCursor.close();
                    // The album is read back after the write, so mAlbum matches the stored row
                    // rather than the parsed object.
                    Cursor newAlbumCursor = DbService.query(getApplicationContext(), "album",
                            null, "album_id = " + mAlbumId, null, null);
                    if (newAlbumCursor.moveToFirst()) {
                        newAlbum = AlbumEntity.parseCursor(newAlbumCursor);
                        mAlbum = newAlbum;
                        Log.e("tag", mAlbum.price + "===mAlbum====" + mAlbum.packagePrice);
                    }
                    newAlbumCursor.close();

                    ArrayList<EpisodeEntity> episodeList = null;
                    if (episodeCursor.moveToFirst()) {
                        DebugUtil.logVerbose(TAG, "episoe cursor count==" + episodeCursor.getCount());
                        episodeList = new ArrayList<EpisodeEntity>();
                        while (!episodeCursor.isAfterLast()) {
                            episodeList.add(EpisodeEntity.parseEpisodeEntity(episodeCursor));
                            episodeCursor.moveToNext();
                        }
                    }
                    episodeCursor.close();

                    Log.e(TAG, "episode array length==" + episodeArray.length());
                    // update the episode content now
                    SQLiteDatabase db = null;
                    try {
                        // The episode writes go through EpisodeEntity helpers between
                        // beginTransaction and endTransaction on the helper's writable database.
                        // endTransaction in the finally block commits only when
                        // setTransactionSuccessful was reached.
                        db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                        db.beginTransaction();

                        boolean isUpdate = false;
                        boolean isDelete = true;

                        // For each remote episode: it is updated if an equal episode (by
                        // EpisodeEntity.equals) exists locally, otherwise saved. In the same pass,
                        // the local episode at the same index is deleted when no remote episode
                        // equals it. Example: local [A, B, C] and remote [A, C, D] update A and C,
                        // save D, and delete B while remote index 1 is processed.
                        for (int i = 0; i < episodeArray.length(); i++) {
                            DebugUtil.logVerbose(TAG, "i==" + i);
                            isUpdate = false;
                            // parse episode entity every time
                            EpisodeEntity entity = EpisodeEntity.parseEpisodeEntity(episodeArray.getJSONObject(i));
                            if (episodeList != null && episodeList.size() > 0) {
                                for (int j = 0; j < episodeList.size(); j++) {
                                    if (episodeList.get(j).equals(entity)) {
                                        isUpdate = true;
                                        break;
                                    }
                                }
                                // Only local entries whose index is below the remote count are
                                // examined for deletion, since i runs over the remote array.
                                if (i < episodeList.size()) {
                                    EpisodeEntity deleteEntity = episodeList.get(i);
                                    isDelete = true;
                                    // The whole remote array is parsed again for each check, so
                                    // the pass costs remote count squared parses.
                                    for (int k = 0; k < episodeArray.length(); k++) {
                                        EpisodeEntity tempEntity = EpisodeEntity.parseEpisodeEntity(episodeArray
                                                .getJSONObject(k));
                                        if (tempEntity.equals(deleteEntity)) {
                                            isDelete = false;
                                            break;
                                        }
                                    }
                                    if (isDelete) {
                                        EpisodeEntity.deleteEpisode(getApplicationContext(), deleteEntity);
                                    }
                                }
                            }
                            if (isUpdate) {
                                EpisodeEntity.updateEpisode(getApplicationContext(), entity, cv);
                            } else {
                                EpisodeEntity.saveEpisode(getApplicationContext(), entity, cv);
                                
                            }
                        }

                        db.setTransactionSuccessful();
                        return "success";
                    } catch (SQLException e) {
                        return null;
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                DebugUtil.logVerbose(TAG, e.toString(), e);
                return null;
            } catch (Exception e) {
                DebugUtil.logVerbose(TAG, e.toString(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DebugUtil.logVerbose(TAG, "GET album onPostExecute");
            // Ends the pull-to-refresh spinner only for fetches that onRefresh started.
            if (AlbumDetailActivity.this.isForceRefresh) {
                mPullRefreshListView.onRefreshComplete();
                isForceRefresh = false;
            }
            if (result == null) {
                // show send error msg
                Toast.makeText(getApplicationContext(), getString(R.string.get_album_data_failure),
                        Toast.LENGTH_SHORT).show();
                // On failure with no cached album, only the retry view can be shown. With a cached
                // album, the page falls back to the cached data, the same as on the success path.
                if (mAlbum == null) {
                    showRetry();
                } else {
                    registerAlbumReceiver();
                    // After a purchase the header is left as it is, and only the episode list is
                    // reloaded so the new unlock states appear.
                    if (!isPaySuccess) {
                        showAlbumInfo();
                    }
                    loadEpisodeData();
                }
            } else {
                registerAlbumReceiver();
                if (!isPaySuccess) {
                    showAlbumInfo();
                }
                loadEpisodeData();
            }
        }

    }

    /**
     * Row kind for AlbumAdapter: isCategoryItem selects view type 0 (a heading) or 1 (a row of
     * episodes).
     */
    protected interface Item {
        boolean isCategoryItem();
    }

    protected class CategoryItem implements Item {

        public String categoryName;
        public String categoryExtraText;

        @Override
        public boolean isCategoryItem() {
            return true;
        }

        /**
         * equals and hashCode include the enclosing activity, so items from different activity
         * instances never compare equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((categoryExtraText == null) ? 0 : categoryExtraText.hashCode());
            result = prime * result + ((categoryName == null) ? 0 : categoryName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CategoryItem other = (CategoryItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (categoryExtraText == null) {
                if (other.categoryExtraText != null)
                    return false;
            } else if (!categoryExtraText.equals(other.categoryExtraText))
                return false;
            if (categoryName == null) {
                if (other.categoryName != null)
                    return false;
            } else if (!categoryName.equals(other.categoryName))
                return false;
            return true;
        }

        private AlbumDetailActivity getOuterType() {
            return AlbumDetailActivity.this;
        }

    }

    protected class EntryItem implements Item {

        public ArrayList<EpisodeEntity> episodeList = new ArrayList<EpisodeEntity>();

        @Override
        public boolean isCategoryItem() {
            return false;
        }

        /**
         * Two rows are equal when they belong to the same activity and hold equal episode lists in
         * the same order.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((episodeList == null) ? 0 : episodeList.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EntryItem other = (EntryItem) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (episodeList == null) {
                if (other.episodeList != null)
                    return false;
            } else if (!episodeList.equals(other.episodeList))
                return false;
            return true;
        }

        private AlbumDetailActivity getOuterType() {
            return AlbumDetailActivity.this;
        }


    }

    /**
     * Holders are stored in each row view's tag by getView, so bindView reaches the views without
     * findViewById.
     */
    protected static class CategoryViewHolder {

        public TextView categoryNameTv;
        public TextView categoryInfoTv;
    }

    protected static class ViewHolder {

        AmazingButton btn1;
        AmazingButton btn2;
        AmazingButton btn3;
        AmazingButton btn4;
    }

    protected class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            DebugUtil.logVerbose(TAG, "getview position==" + position);
            // Rows are inflated only when the list has no view to recycle. Because the view type
            // matches, a recycled view already carries the right holder in its tag.
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    // category type
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(
                            R.layout.category_item_layout, container, false);
                    convertView.setPadding(mScreenWidth*8/480, convertView.getPaddingTop(), mScreenWidth*8/480, convertView.getPaddingBottom());
                    TextView categoryTv = (TextView) convertView.findViewById(R.id.category_name_tv);
                    TextView infoTv = (TextView) convertView.findViewById(R.id.category_info_tv);
                    CategoryViewHolder viewHolder = new CategoryViewHolder();
                    viewHolder.categoryNameTv = categoryTv;
                    viewHolder.categoryInfoTv = infoTv;

                    convertView.setTag(viewHolder);
                } else {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.detail_list_item,
                            container, false);
                    // Row height is the episode button height plus 8/480 of the screen width; on a
                    // 720 px screen that is 12 px plus the dimension.
                    AbsListView.LayoutParams lp = new android.widget.AbsListView.LayoutParams(mScreenWidth,
                    		mScreenWidth*8/480 + (int)getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new));
                    convertView.setLayoutParams(lp);
                    ViewHolder holder = new ViewHolder();
                    holder.btn1 = (AmazingButton) convertView.findViewById(R.id.item1);
                    holder.btn2 = (AmazingButton) convertView.findViewById(R.id.item2);
                    holder.btn3 = (AmazingButton) convertView.findViewById(R.id.item3);
                    holder.btn4 = (AmazingButton) convertView.findViewById(R.id.item4);
                    convertView.setTag(holder);
                    initButtons(holder);
                }
            }
            bindView(position, convertView);
            return convertView;
        }

        private void bindView(int position, View convertView) {
            if (getItemViewType(position) == 0) {
                CategoryViewHolder viewHolder = (CategoryViewHolder) convertView.getTag();
                CategoryItem item = (CategoryItem) getItem(position);

                viewHolder.categoryNameTv.setText(item.categoryName);
                viewHolder.categoryInfoTv.setText(item.categoryExtraText);
            } else {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                EntryItem item = (EntryItem) getItem(position);

                // Shows as many of the four buttons as the row has episodes and hides the rest, so
                // a recycled row does not keep buttons from earlier rows. Each button's tag holds
                // its episode, which onClicked reads back.
                if (item.episodeList.size() == 4) {

                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.VISIBLE);
                    viewHolder.btn4.setVisibility(View.VISIBLE);

                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);

                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);

                    viewHolder.btn3.setEpisode(item.episodeList.get(2));
                    calculateEpisodeColor(item.episodeList.get(2), viewHolder.btn3);

                    viewHolder.btn4.setEpisode(item.episodeList.get(3));
                    calculateEpisodeColor(item.episodeList.get(3), viewHolder.btn4);

                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));
                    viewHolder.btn3.setTag(item.episodeList.get(2));
                    viewHolder.btn4.setTag(item.episodeList.get(3));

                } else if (item.episodeList.size() == 3) {
                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.VISIBLE);
                    viewHolder.btn4.setVisibility(View.GONE);

                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);

                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);

                    viewHolder.btn3.setEpisode(item.episodeList.get(2));
                    calculateEpisodeColor(item.episodeList.get(2), viewHolder.btn3);

                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));
                    viewHolder.btn3.setTag(item.episodeList.get(2));
                } else if (item.episodeList.size() == 2) {

                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.VISIBLE);
                    viewHolder.btn3.setVisibility(View.GONE);
                    viewHolder.btn4.setVisibility(View.GONE);

                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);

                    viewHolder.btn2.setEpisode(item.episodeList.get(1));
                    calculateEpisodeColor(item.episodeList.get(1), viewHolder.btn2);

                    viewHolder.btn1.setTag(item.episodeList.get(0));
                    viewHolder.btn2.setTag(item.episodeList.get(1));

                } else if (item.episodeList.size() == 1) {

                    viewHolder.btn1.setVisibility(View.VISIBLE);
                    viewHolder.btn2.setVisibility(View.GONE);
                    viewHolder.btn3.setVisibility(View.GONE);
                    viewHolder.btn4.setVisibility(View.GONE);

                    viewHolder.btn1.setEpisode(item.episodeList.get(0));
                    calculateEpisodeColor(item.episodeList.get(0), viewHolder.btn1);

                    viewHolder.btn1.setTag(item.episodeList.get(0));
                }
            }
        }

        /**
         * Each button is 111/480 of the screen wide. The first has a 9/480 left margin and the
         * other three share a 7/480 one: on 480 px that is 9 + 111 + 3 * (7 + 111) = 474 px.
         * Clicks go to the activity's onClick, which forwards AmazingButton views to onClicked.
         */
        private void initButtons(ViewHolder holder) {
            LinearLayout.LayoutParams itemLp1 = new LinearLayout.LayoutParams(mScreenWidth*111/480, getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new));
            itemLp1.leftMargin = mScreenWidth*9/480;
            itemLp1.gravity = Gravity.BOTTOM;
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(itemLp1);
            itemLp.gravity = Gravity.BOTTOM;
            itemLp.leftMargin = mScreenWidth*7/480;
            holder.btn1.setLayoutParams(itemLp1);
            holder.btn2.setLayoutParams(itemLp);
            holder.btn3.setLayoutParams(itemLp);
            holder.btn4.setLayoutParams(itemLp);

            holder.btn1.setOnClickListener(AlbumDetailActivity.this);
            holder.btn2.setOnClickListener(AlbumDetailActivity.this);
            holder.btn3.setOnClickListener(AlbumDetailActivity.this);
            holder.btn4.setOnClickListener(AlbumDetailActivity.this);
        }

        /**
         * Must agree with getViewTypeCount, which allows the two types 0 and 1.
         */
        @Override
        public int getItemViewType(int position) {
            Item item = (Item) getItem(position);
            return item.isCategoryItem() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

    }

    /**
     * Registered only after album data has been shown; it reloads the header on every
     * ALBUM_DB_CHANGED broadcast.
     */
    public class AlbumReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleAlbumChanged(intent);
        }

    }
    
    /**
     * Switches the download button to its in-progress look on any IS_DOWNLOADING broadcast.
     */
    public class AlbumIsDownloadingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isDownloading = true;
			btnAlbumDetailDownLoad.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_downloading));
			textDownLoad.setText("正在下载...");
        	textDownLoad.setTextColor(getResources().getColor(R.color.albumdetail_price_free));
		}

    }

    /**
     * Only records the purchase; the reload waits for onResume.
     */
    public class BuySuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPaySuccess = true;
            Log.e("tag", "收到广播");
        }

    }

    /**
     * receiver that resets the download button when the album download status changes
     */
    public class AlbumStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive action==" + action);
            // Only the album status action is acted on; the two delete actions the receiver is
            // also registered for pass through without effect.
            if ("com.dorvalor.rocket.album.status".equals(action)) {
            	isDownloading = false;
            	btnAlbumDetailDownLoad.setBackground(getResources().getDrawable(R.drawable.albumdetail_downloading_selector));
            	textDownLoad.setText("下载缓存");
            	textDownLoad.setTextColor(getResources().getColor(R.color.search_btn_text));
            }
        }

    }

    /**
     * Closes the page when the user flings to the right.
     */
    class MyGestureListener implements GestureDetector.OnGestureListener {

        // 用户按下屏幕就会触发；
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // A fling counts as closing when it ends more than 200 px to the right of where it
            // began, whatever its speed or vertical travel. false is returned, so the fling is not
            // treated as consumed.
            float xDown = e1.getX();
            float xUp = e2.getX();
            if (xUp - xDown > 200) {
            	if(isFromPushMsg){
                    Intent intent = new Intent(AlbumDetailActivity.this, MainActivity.class);
                    DebugUtil.logVerbose(TAG, "home clicked");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else {
            		finish();
                	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
            return false;
        }

    }

    /**
     * Fields parsed from the data object of the VIP info reply; requestVipPay passes pid, subject,
     * customerId and price to the pay request.
     */
    static class VIPEntity {
        public int customerId;
        public int price;
        public int level;
        public String buttonInfo;
        public String subject;
        public int pid;
        public long expireTime;

        /**
         * Returns null for a null object, or when any of the seven keys is missing or of the wrong
         * type, since getInt, getLong and getString throw in both cases.
         */
        public static VIPEntity parseJSONObject(JSONObject jsonobj) {
            if (jsonobj == null) {
                return null;
            }
            try {
                VIPEntity entity = new VIPEntity();
                entity.price = jsonobj.getInt("price");
                entity.expireTime = jsonobj.getLong("expire");
                entity.level = jsonobj.getInt("level");
                entity.buttonInfo = jsonobj.getString("button");
                entity.subject = jsonobj.getString("subject");
                entity.pid = jsonobj.getInt("pid");
                entity.customerId = jsonobj.getInt("customerId");
                return entity;
            } catch (JSONException e) {
                DebugUtil.logVerbose(TAG, e.toString(), e);
            }
            return null;
        }

    }

    /**
     * Takes the customer id as its only parameter; parseResponse handles the reply on the UI
     * thread.
     */
    private class GetVipInfoTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return NetApi.getVipInfoData(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parseResponse(result);
        }

    }

    /**
     * On code 101 it stores the parsed VIP data and overwrites vip with its level, which the VIP
     * gates in onClick and onClicked then read. Other codes show the server's info text. Malformed
     * JSON, missing keys or a null parse result switch the page to the retry view.
     */
    public void parseResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            String info = jsonObject.getString("info");
            if (code == 101) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                vipEntity = VIPEntity.parseJSONObject(jsonData);
                if (vipEntity == null) {
                    throw new JSONException("parse failure");
                }
                vip = vipEntity.level;
            } else {
                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
            showRetry();
        }
    }

    @Override
    public void loginSuccess(Object object) {
    }

    @Override
    public void registerSuccess(Object object) {
    }

    /**
     * Marks the purchase and forces a network refresh through loadData(true); GetAlbumTask then
     * skips the header refresh and reloads the episodes.
     */
    @Override
    public void paySuccess(Object object) {
        Log.e("tag", "支付成功" + object.toString());
        isPaySuccess = true;
        loadData(isPaySuccess);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
    }

    private void initializePopup() {
    }

    /**
     * Returns the top of the window's visible display frame, which equals the status bar height
     * while the status bar is showing.
     */
    public int getStatusBarHeight() {
        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

	/**
	 * Reply to the permission request started in onClicked; the progress dialog is dismissed
	 * first, whatever the outcome. Code 101 opens clickedEntity in the reader, 316, 317 and 318
	 * open their dialog screens with the info text and album data, and any other code shows info
	 * as a toast.
	 */
	@Override
	public void handleResponse(String response) {
		Log.e("tag", "response===" + response);
        // parse the data as json object
        dismissPermissonDialog();
        try {
            JSONObject jsonData = new JSONObject(response);
            int code = jsonData.getInt("code");
            String info = jsonData.getString("info");
            if (code == 101) {
                // REACH HERE MEANS THE USER GET AUTHORIZATION
                if (clickedEntity != null) {
                    navigateToReaderActivity(clickedEntity.eid, mAlbum.name);
                }
            } else if (code == 316) {
                // 余额不足
                Intent in2 = new Intent(this, ScoreNotEnoughActivity.class);
                in2.putExtra("info", info);
                startActivity(in2);
            } else if (code == 317) {
                // 需要vip特权
                Intent in3 = new Intent(this, BuyVipDialogActivity.class);
                in3.putExtra("info", info);
                in3.putExtra("vip_extra", mAlbum.authRank);
                startActivity(in3);
            } else if (code == 318) {
                Intent in4 = new Intent(this, BuyWithScoreDialogActivity.class);
                in4.putExtra("info", info);
                in4.putExtra("score_extra", mAlbum.price);
                in4.putExtra("album_id_extra", mAlbum.albumId);
                in4.putExtra("user_id_extra", customerId);
                startActivity(in4);
            } else {
                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            DebugUtil.logWarn(TAG, e.toString(), e);
        }
	}

    /**
     * Sends the praise request for this album and reports true only when the JSON reply carries
     * code 101; any exception counts as false.
     */
    class praiseAsyncTask extends AsyncTask<View, Integer, Boolean> {

    	@Override
    	protected Boolean doInBackground(View... params) {
    		boolean flag = false;
    		try {
    			// albumId=1 in the template URL is replaced by the real album id.
    			String json = NetApi
    					.getJSONdata("http://api.comics.example/mhapi//api/album/up?albumId=1"
    							.replace("albumId=1",
    									"albumId=" + mAlbumId));
    			Log.e("tag", "json==" + json);
    			JSONObject jobj = new JSONObject(json);
    			 int code = jobj.getInt("code");
    			 Log.e("tag", "code==" + code);
    			 if (code == 101) {      
    				 flag = true;
    		     }
    		} catch (Exception e) {

    		}
    		return flag;
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		// On success the local album row is updated, so the pressed state lasts: showAlbumInfo
    		// disables the button again whenever isUp is nonzero, and GetAlbumTask carries isUp
    		// over.
    		if (result) {
    			btnAlbumDetailUp.setBackground(getResources().getDrawable(R.drawable.img_albumdetail_uppress));				
    			ContentValues cv = new ContentValues();
    			mAlbum.isUp = 1;
    			mAlbum.upNum += 1;
    			cv.clear();
    			AlbumEntity.update(getApplicationContext(), mAlbum, cv);
    		}
    	}

    	
    }
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

        // Starts a fresh GetAlbumTask unless one is still running; isForceRefresh tells its
        // onPostExecute to end the refresh animation.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new GetAlbumTask();
            mTask.executeOnExecutor(executorService);
            isForceRefresh = true;
        }
    }

	private static final int DISPLAY_FOOTER = 0x01;
	/**
	 * A DISPLAY_FOOTER message shows the list the same way showContents does.
	 */
	Handler displayHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY_FOOTER:
				mRetryView.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
        		mPullRefreshListView.setVisibility(View.VISIBLE);
				break;
			}
		};
	};
	

    /**
     * Builds a one-key share for the album: title, description, cover image and the album's web
     * URL, with a callback given uid and the description. ShareSDK.initSDK is called every time
     * before the share is built.
     */
    private void showShare() {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize(); 

        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.icon, getString(R.string.app_name));
        oks.setTitle(mAlbum.name);
        oks.setTitleUrl("http://m.comics.example/web/album/detail?albumId="+mAlbum.albumId);
        // text是分享文本
        oks.setText(mAlbum.descriptions);
        Log.e("tag", mAlbum.title);
        Log.e("tag", mAlbum.descriptions);
        oks.setImageUrl(mAlbum.coverPic);
        oks.setUrl("http://m.comics.example/web/album/detail?albumId="+mAlbum.albumId);
        oks.setSiteUrl("http://m.comics.example/web/album/detail?albumId="+mAlbum.albumId);
        oks.setCallback(new OneKeyShareCallback(AlbumDetailActivity.this, uid, mAlbum.descriptions));
        oks.setSilent(false);
        // 新浪微博的分享文本限制在140字以内
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform plat, Platform.ShareParams paramsToShare) {
                // For SinaWeibo, the text plus a space-separated album URL is cut to 140
                // characters by trimming the description. Example: a 180-character result gives
                // beyondLength 40, the description loses its last 40 characters, and the rebuilt
                // text is exactly 140 characters.
                if ("SinaWeibo".equals(plat.getName())) {
                    String str = paramsToShare.getText() + "  http://m.comics.example/web/album/detail?albumId=" + mAlbum.albumId;
                    int length = str.length();
                    if (length >= 140) {
                        int beyondLength = length - 140;
                        String shareText = paramsToShare.getText()
                            .substring(0, paramsToShare.getText().length() - beyondLength);
                        str = shareText + "  http://m.comics.example/web/album/detail?albumId=" + mAlbum.albumId;
                    }
                    paramsToShare.setText(str);
                }
            }
        });

        oks.show(this);
    }
}
