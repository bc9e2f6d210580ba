/*
 * Shows one album's details and its episodes in a grid of four per row, and lets the user read,
 * select episodes for download, collect the album and vote on it. An AlbumAsyncTask fetches one
 * page of LIST_SHOW_COUNT episodes for this activity, and pages come back through setAlbum. On the
 * first page, setAlbum builds the header and toolbar. On every page, it caches the list in
 * savedDataHashMap under its zero-based index and copies it into mShowingEpisodes for the adapter.
 * The page spinner either reads a cached page or starts another fetch, and disables the toolbar
 * until setAlbum or showRetry runs. Download messages reach DownloadUpdateHandler, which updates
 * the shared Episode objects and redraws the matching button. Once the header scrolls away, a
 * popup copy of the toolbar is pinned below the action bar and mirrors the mode switch, sort label
 * and spinner.
 */
package com.dorvalor.rocket.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SdcardNotAvailableActivity;
import com.dorvalor.rocket.aynctask.AlbumAsyncTask;
import com.dorvalor.rocket.aynctask.CollectAyncTask;
import com.dorvalor.rocket.aynctask.UpOrDownAsyncTask;
import com.dorvalor.rocket.consume.ConsumeManager;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DownloadManager;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.DownloadEpisodeThread;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ReverseOrderUtil;
import com.dorvalor.rocket.widget.AmazingButton;
import com.dorvalor.rocket.widget.ReadDownloadSwitch;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Acts as its own click, spinner, scroll and touch listener, so onClick and onItemSelected tell
 * the header, toolbar, popup and grid-row callers apart by view id or by source view.
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * Intent extras read in onCreate: a missing album id becomes 0, a missing name falls back to a
     * default title string, and EXTRA_FROM_PUSH makes Home and Back reopen MainActivity.
     */
    public static final String EXTRA_ALBUMNAME = "extra_albumname";
    public static final String EXTRA_ALBUMID = "extra_albumid";
    public static final String EXTRA_FROM_PUSH = "extra_bool";
    /**
     * Page size. Each fetch asks for this many episodes and each spinner entry covers this many,
     * e.g. 1-48, then 49-96.
     */
    public static final Long LIST_SHOW_COUNT = 48L;
    private static final String TAG = "DetailActivity";
    private View headerView;
    private View mLoadingView;
    private ListView mListView;
    private ImageView mCover;
    /**
     * Episodes of the page on screen. It holds references to the same Episode objects as the page
     * cache, so a state change made through either is seen by both.
     */
    private ArrayList<Episode> mShowingEpisodes;
    private View mRetryView;
    private Album mAlbum;
    private long mAlbumId;
    private TextView mCp;
    private TextView mAuthor;
    private TextView mPopular;
    private Button mCollectBtn;
    private TextView mUp;
    private TextView mDown;
    private TextView mInfo;
    private ImageView mArrow;
    private ReadDownloadSwitch mReadSwitch;
    private Spinner mSelect;
    private Button mReadBtn;
    private TextView mSortTv;
    private View toolBar;
    private AlbumAsyncTask mTask;
    private String mTitle;
    /**
     * Created once in onResume and registered with DownloadManager only between onResume and
     * onStop.
     */
    private DownloadUpdateHandler mHandler;
    private View mDownloadbar;
    private Button mSelectAllBtn;
    private Button mDownloadBtn;
    private TextView mDownloadInfo;
    /**
     * Formats the megabyte total in the download bar; onCreate limits it to two fraction digits.
     */
    private final DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    /**
     * Pinned copy of the header toolbar, built lazily in onScroll; the popup switch, sort label
     * and spinner below stay null until then.
     */
    private PopupWindow popup;
    ReadDownloadSwitch popupReadSwitch;
    TextView popupSortTv;
    Spinner popupSelect;
    Animation fadeOutAnimation;
    /**
     * Set in setAlbum when the menu's comment view did not exist yet, so onCreateOptionsMenu fills
     * and shows the count itself.
     */
    boolean isTablet = false;

    /**
     * True while the current page is sorted with UPCOMPARATOR; each tap on a sort label flips it
     * and re-sorts the page.
     */
    private boolean mSortUp = true;
    /**
     * Whether the description is currently expanded past two lines.
     */
    private boolean mExpended = false;
    private boolean isFromPushMsg = false;

    private static final double ONE_MEGABYTE = 1024.0 * 1024.0;
    /**
     * Episodes marked for download in download mode, in tap order, each with selected set to true.
     * It is cleared on a page change, when switching to read mode and after each purchase round.
     */
    private LinkedList<Episode> mSelectedSet = new LinkedList<Episode>();
    private int sumFees = 0;
    /**
     * False until the first page arrives; setAlbum uses it to choose between building the views
     * and only refreshing them.
     */
    boolean isViewSetUp = false;

    /**
     * Page cache keyed by zero-based page index (pageIndex - 1). setAlbum fills it, and
     * onItemSelected, the read button and getEpisodeList read it.
     */
    private HashMap<Long, ArrayList<Episode>> savedDataHashMap = new HashMap<Long, ArrayList<Episode>>();

    /**
     * One-based page last requested; onItemSelected sets it to the spinner position plus one
     * before a fetch.
     */
    private long pageIndex = 1;// 默认第一页

    private TextView commentTv;

    /**
     * True while a fetch started from the list is pending. With no episodes shown, it makes the
     * adapter draw the loading row instead of the retry row.
     */
    private boolean isRequesting = false;
    // viewCache
    private static class ViewHolder {
        /**
         * The four buttons of one grid row; bindView tags each with the index of its episode in
         * mShowingEpisodes.
         */
        AmazingButton btn1;
        AmazingButton btn2;
        AmazingButton btn3;
        AmazingButton btn4;
    }

    /**
     * Total episode count used to build the spinner ranges. When it is 0, the ranges fall back to
     * the size of the current page's list.
     */
    public volatile int sumAccount;

    /**
     * Set to the spinner entry count in setUpSpinner; setAlbum starts DownloadEpisodeThread only
     * when it is at least 2.
     */
    public volatile int totalPageCount = 0;// sumAccount/every page limit
    /**
     * When true, the next setAlbum rebuilds both spinners and resets it; showRetry also resets it.
     */
    public volatile boolean needUpdateSpinner = false;


    /**
     * Lays out episodes four per row. With no episodes, it shows one row instead: a loading row
     * while isRequesting is set, otherwise a retry row.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int count = mShowingEpisodes.size();
            return (count == 0 ? 0 : 1);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View result;
            // Empty page with a fetch pending: the loading row is stretched to fill the list below
            // the header once their sizes are known.
            if (mShowingEpisodes.size() == 0 && isRequesting) {
                final View itemView = LayoutInflater.from(DetailActivity.this).inflate(R.layout.detail_loading_item, parent,
                        false);
                result = itemView;
                result.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the resize runs only once for this view.
                        itemView.getViewTreeObserver().removeOnPreDrawListener(this);

                        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                        lp.width = parent.getWidth();
                        // For example, a 1000-pixel list with a 400-pixel header gives the loading
                        // row 600 pixels.
                        lp.height = parent.getHeight() - headerView.getHeight();
                        itemView.setLayoutParams(lp);

                        // Returning false cancels this draw pass, so the next frame is drawn with
                        // the new size.
                        return false;
                    }
                });
            } else if (mShowingEpisodes.size() == 0 && !isRequesting) {
                // Empty page with no fetch pending: the retry row's button has id retry_btn_item
                // and is handled in onClick.
                View retryItem = LayoutInflater.from(DetailActivity.this).inflate(R.layout.retry, parent, false);
                result = retryItem;
                Button retryBtn = (Button) retryItem.findViewById(R.id.retry_btn_item);
                retryBtn.setOnClickListener(DetailActivity.this);
            } else {
                // Only episode rows reuse convertView. The ViewHolder is built once per new row
                // view, and bindView refills it on every call.
                if (convertView == null) {
                    View itemView = LayoutInflater.from(DetailActivity.this).inflate(R.layout.detail_activity_list_item, parent, false);
                    // Row height is a gap scaled on a 480-pixel design plus the fixed button
                    // height. The gap is 8 pixels on a 480-wide screen and 12 on a 720-wide one.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(MyApplication.sScreenWidth,
                            MyApplication.sScreenWidth * 8 / 480 + getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new));
                    itemView.setLayoutParams(lp);
                    ViewHolder holder = new ViewHolder();
                    holder.btn1 = (AmazingButton) itemView.findViewById(R.id.item1);
                    holder.btn2 = (AmazingButton) itemView.findViewById(R.id.item2);
                    holder.btn3 = (AmazingButton) itemView.findViewById(R.id.item3);
                    holder.btn4 = (AmazingButton) itemView.findViewById(R.id.item4);
                    initButtons(holder);
                    itemView.setTag(holder);
                    holder.btn1.setOnClickListener(DetailActivity.this);
                    holder.btn2.setOnClickListener(DetailActivity.this);
                    holder.btn3.setOnClickListener(DetailActivity.this);
                    holder.btn4.setOnClickListener(DetailActivity.this);
                    convertView = itemView;
                }
                bindView(position, convertView);
                result = convertView;
            }

            return result;
        }

        // Row position p holds episodes 4p to 4p+3, and buttons past the last index are hidden.
        // With 49 episodes, row 12 shows only index 48 and hides its other three buttons.
        private void bindView(int position, View convertView) {
            int maxPos = mShowingEpisodes.size() - 1;
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // The first button is never hidden, since each row counted by getCount starts at an
            // existing index.
            holder.btn1.setEpisode(mShowingEpisodes.get(position * 4));
            holder.btn1.setTag(position * 4);

            if ((position * 4) + 1 > maxPos) {
                if (holder.btn2.getVisibility() != View.GONE) {
                    holder.btn2.setVisibility(View.GONE);
                }
            } else {
                if (holder.btn2.getVisibility() != View.VISIBLE) {
                    holder.btn2.setVisibility(View.VISIBLE);
                }
                holder.btn2.setEpisode(mShowingEpisodes.get((position * 4) + 1));
                holder.btn2.setTag((position * 4) + 1);
            }

            if ((position * 4) + 2 > maxPos) {
                if (holder.btn3.getVisibility() != View.GONE) {
                    holder.btn3.setVisibility(View.GONE);
                }
            } else {
                if (holder.btn3.getVisibility() != View.VISIBLE) {
                    holder.btn3.setVisibility(View.VISIBLE);
                }
                holder.btn3.setEpisode(mShowingEpisodes.get((position * 4) + 2));
                holder.btn3.setTag((position * 4) + 2);
            }

            if ((position * 4) + 3 > maxPos) {
                if (holder.btn4.getVisibility() != View.GONE) {
                    holder.btn4.setVisibility(View.GONE);
                }
            } else {
                if (holder.btn4.getVisibility() != View.VISIBLE) {
                    holder.btn4.setVisibility(View.VISIBLE);
                }
                holder.btn4.setEpisode(mShowingEpisodes.get((position * 4) + 3));
                holder.btn4.setTag((position * 4) + 3);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Rows have no single item; clicks read the episode index from the button tag instead.
            return null;
        }

        @Override
        public int getCount() {
            // Rows are the episode count divided by four, rounded up, so 49 episodes give 13 rows.
            // An empty page still gives one row for the loading or retry view.
            int count = mShowingEpisodes.size();

            return count == 0 ? 1 : (count % 4 == 0 ? (count / 4) : (count / 4) + 1);
        }

        private void initButtons(ViewHolder holder) {

            // Widths and margins come from a 480-pixel design. On a 480-wide screen, the first
            // button takes 9+111 pixels and each other button takes 7+111, 474 pixels in all.
            LinearLayout.LayoutParams itemLp1 = new LinearLayout.LayoutParams(MyApplication.sScreenWidth * 111 / 480,
                    getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new));
            itemLp1.leftMargin = MyApplication.sScreenWidth * 9 / 480;
            itemLp1.gravity = Gravity.BOTTOM;
            holder.btn1.setLayoutParams(itemLp1);
            // Copies the first button's size and margins, then replaces the gravity and left
            // margin; this one params object is then given to all three remaining buttons.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) itemLp1);
            itemLp.gravity = Gravity.BOTTOM;
            itemLp.leftMargin = MyApplication.sScreenWidth * 7 / 480;

            holder.btn2.setLayoutParams(itemLp);
            holder.btn3.setLayoutParams(itemLp);
            holder.btn4.setLayoutParams(itemLp);
            holder.btn1.setOnClickListener(DetailActivity.this);
            holder.btn2.setOnClickListener(DetailActivity.this);
            holder.btn3.setOnClickListener(DetailActivity.this);
            holder.btn4.setOnClickListener(DetailActivity.this);

        }
    };

    /**
     * Starts with the loading/retry layout and fetches page 1. The full layout replaces it only
     * when setAlbum receives the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any uncaught exception on any thread of the process now prints its stack trace, finishes
        // this activity and is then passed on to the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));
        // This layout holds the loading and retry views that showLoading and showRetry toggle,
        // until setupViews drops them.
        setContentView(R.layout.net_error);

        initActionBar(true, 0);
        mLoadingView = findViewById(R.id.loading);
        mRetryView = findViewById(R.id.retry_container);
        findViewById(R.id.retry_btn).setOnClickListener(this);

        mAlbumId = getIntent().getLongExtra(EXTRA_ALBUMID, 0);
        mTitle = getIntent().getStringExtra(EXTRA_ALBUMNAME);
        this.isFromPushMsg = getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false);
        if (mTitle == null) {
            mTitle = getString(R.string.detail_default_title);
        }
        setTitle(mTitle);
        // Fetches page pageIndex (1) with page size LIST_SHOW_COUNT for this album, and passes
        // this activity to the task.
        mTask = new AlbumAsyncTask(this, null);
        mTask.execute(mAlbumId, pageIndex, LIST_SHOW_COUNT);

        df.setMaximumFractionDigits(2);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        TCAgent.setReportUncaughtExceptions(true);
    }

    /**
     * Registers the download handler again. Once the album is loaded, it also reloads the
     * last-read episode and each episode's download state from the database, so the read button
     * and grid show the stored values whenever the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mHandler == null) {
            mHandler = new DownloadUpdateHandler(this);
        }
        DownloadManager.getInstance().registerHandler(mHandler);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Nothing to refresh before the first page has arrived.
                if (mAlbum != null) {
                    Cursor cursor = DbService
                            .query("album", Album.PROJECTION, "album_id="
                                    + mAlbum.albumId, null, null);

                    if (cursor.moveToFirst()) {
                        // Columns 7 and 16 of Album.PROJECTION are copied into the last-read
                        // episode id and its order.
                        mAlbum.lastEpisodeId = cursor.getLong(7);
                        mAlbum.lastEpisodeOrder = cursor.getInt(16);
                    }
                    cursor.close();
                    // The album's episode rows in ascending _order. Column 0 is matched against
                    // episode ids and column 1 is copied into state.
                    cursor = DbService.query("episode", Episode.PROJECTION2, "album_id="
                            + mAlbumId, null, "_order ASC");
                    // A merged copy of all cached pages. Its elements are the same Episode objects
                    // the grid shows, so setting state here updates the display data, and clearing
                    // the copy leaves the cache intact.
                    ArrayList<Episode> allData = getEpisodeList();
                    cursor.moveToFirst();

                    while (allData != null && !cursor.isAfterLast()) {
                        long episodeId = cursor.getLong(0);
                        // Linear scan for each row, so the work grows with the row count times the
                        // number of cached episodes.
                        for (Episode e : allData) {
                            if (e.episodeId == episodeId) {
                                e.state = cursor.getInt(1);
                                break;
                            }
                        }
                        cursor.moveToNext();
                    }
                    allData.clear();
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (mAlbum != null) {
                    // A positive last episode id selects the continue label with that episode's
                    // order; otherwise the label offers to begin.
                    if (mAlbum.lastEpisodeId > 0) {
                        mReadBtn.setText(getString(R.string.continue_read, mAlbum.lastEpisodeOrder));
                    } else {
                        mReadBtn.setText(R.string.begin_read);
                    }
                    ((BaseAdapter) mAdapter).notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onResume, so DownloadManager holds this handler only
        // while the activity is between those two callbacks.
        super.onStop();
        if (mHandler != null) {
            DownloadManager.getInstance().unregisterHandler(mHandler);
        }
    }

    @Override
    protected void onDestroy() {
        // clear() drops the handler's reference to this activity, so any message handled later
        // returns early. Any unfinished album fetch is cancelled, and the popup is dismissed.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.clear();
            mHandler = null;
        }
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            mTask.cancel(true);
            mTask = null;
        }
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }

    /**
     * Receives one fetched page. The page's list is cached under pageIndex - 1 first, so page 1
     * lands under key 0, and a page chosen at spinner position p lands under p.
     */
    public void setAlbum(Album album) {
        isRequesting = false;
        savedDataHashMap.put(pageIndex - 1, album.episodeList);
        mAlbum = album;
        // First page: build the full layout, the vote buttons, the album info and the spinner,
        // each once.
        if (!isViewSetUp) {
            if (mShowingEpisodes == null) {
                mShowingEpisodes = new ArrayList<Episode>();
            }
            setupViews();
            setUpAndDown();
            showAlbumInfo();
            setUpSpinner();
            // With two or more spinner pages, a DownloadEpisodeThread is started with the album id
            // and total episode count.
            if (totalPageCount >= 2) {
                new DownloadEpisodeThread(mAlbum.albumId, sumAccount).start();
            }
            // 在android pad中隐藏评论按钮
            if (this.commentTv != null) {
                this.commentTv.setText(getString(R.string.comment_count,
                        PrefsUtil.getCommentCount(album.albumId)));
                this.commentTv.setVisibility(View.VISIBLE);
                this.commentTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 点击布局后直接调出评论页面
                        Intent intent = new Intent(DetailActivity.this, CommentActivity.class);
                        intent.putExtra("album_id", mAlbumId);
                        intent.putExtra("album_name", mAlbum.name);
                        startActivity(intent);

                    }
                });
            } else {
                // No comment view exists yet, so onCreateOptionsMenu shows the count when it runs.
                isTablet = true;
            }
            isViewSetUp = true;

        } else {
            // Later pages rebuild the spinners only when needUpdateSpinner is set, then re-enable
            // the controls that onItemSelected disabled for the fetch.
            if (needUpdateSpinner) {
                setUpSpinner();
                if (popup != null) {
                    setupPopupSpinner();
                }
                needUpdateSpinner = false;
            }
            enableViews();
        }

        // A null or empty page list leaves mShowingEpisodes untouched. If that list is empty, the
        // adapter now shows the retry row, since isRequesting was just cleared.
        if (album.episodeList != null && album.episodeList.size() > 0) {
            fillDataSet(album);
        }
    }

    /**
     * Replaces the shown page with the album's list by copying references. Sorting
     * mShowingEpisodes later reorders only this list, not the cached one.
     */
    private void fillDataSet(Album album) {
        mShowingEpisodes.clear();
        for (int i = 0; i < album.episodeList.size(); i++) {
            mShowingEpisodes.add(album.episodeList.get(i));
        }
        ((BaseAdapter) mAdapter).notifyDataSetChanged();
    }

    private void showAlbumInfo() {
        MyApplication.INSTANCE.imageWorker.loadImage(mAlbum.coverUrl, mCover);
        mCp.setText(getString(R.string.author, mAlbum.author));
        mAuthor.setText(getString(R.string.cp, mAlbum.cp));
        mPopular.setText(String.valueOf(mAlbum.popular));
        mInfo.setText(mAlbum.description);
        // The line count is checked after 500 ms so the description has been laid out. With fewer
        // than 3 lines, the expand arrow is hidden.
        mInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mInfo.getLineCount() < 3) {
                    if (mArrow.getVisibility() != View.GONE) {
                        mArrow.setVisibility(View.GONE);
                    }
                }
            }
        }, 500);

        // Collect values 2 and 4 show the cancel label, and values 2 and 1 are sent through
        // uploadCollectStatus.
        if (mAlbum.collect == 2 || mAlbum.collect == 4) {
            mCollectBtn.setText(R.string.cancel_collect);
        }
        // 第一次进入upload状态
        if (mAlbum.collect == 2 || mAlbum.collect == 1) {
            uploadCollectStatus();
        }
        // mTitle is never null here, because onCreate falls back to a default string. The album's
        // own name replaces it when the two differ.
        if (!mTitle.equals(mAlbum.name)) {
            mTitle = mAlbum.name;
            setTitle(mTitle);
        }
    }

    /**
     * Swaps in the full layout and sizes the header from the screen width. Nulling the loading and
     * retry views tells showRetry that later failures belong in the grid's retry row, not the
     * full-screen one.
     */
    private void setupViews() {
        mLoadingView = null;
        mRetryView = null;

        setContentView(R.layout.detail_layout);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnScrollListener(this);

        headerView = LayoutInflater.from(this).inflate(R.layout.detail_activity_header, mListView, false);
        mCover = (ImageView) headerView.findViewById(R.id.cover);
        mAuthor = (TextView) headerView.findViewById(R.id.author);
        mCp = (TextView) headerView.findViewById(R.id.cp);
        mPopular = (TextView) headerView.findViewById(R.id.popular);
        mCollectBtn = (Button) headerView.findViewById(R.id.collect);
        mReadBtn = (Button) headerView.findViewById(R.id.read);
        mInfo = (TextView) headerView.findViewById(R.id.info);
        mArrow = (ImageView) headerView.findViewById(R.id.arrow);

        RelativeLayout.LayoutParams coverLp = (RelativeLayout.LayoutParams) mCover.getLayoutParams();
        // The cover is sized from a 720-pixel design: 160 by 213 pixels on a 720-wide screen, and
        // 106 by 142 on a 480-wide one.
        coverLp.width = MyApplication.sScreenWidth * 160 / 720;
        coverLp.height = MyApplication.sScreenWidth * 213 / 720;
        coverLp.leftMargin = MyApplication.sScreenWidth * 8 / 480;
        coverLp.topMargin = MyApplication.sScreenWidth * 17 / 720;
        mCover.setLayoutParams(coverLp);

        // Each of the two text rows beside the cover gets half of what is left of the cover height
        // after the button. On a 720-wide screen with a 60-pixel button, that is (213 - 60) / 2 =
        // 76 pixels.
        int textViewHeight = (MyApplication.sScreenWidth * 213 / 720 - getResources().getDimensionPixelSize(
                R.dimen.amazingbtn_height)) / 2;

        RelativeLayout.LayoutParams cpLp = (RelativeLayout.LayoutParams) mCp.getLayoutParams();
        cpLp.height = textViewHeight;
        mCp.setLayoutParams(cpLp);

        // The author and popularity rows are shorter by 10 pixels per 720 of width, which gives 66
        // pixels in that example.
        textViewHeight -= MyApplication.sScreenWidth * 10 / 720;

        RelativeLayout.LayoutParams authorLp = (RelativeLayout.LayoutParams) mAuthor.getLayoutParams();
        authorLp.height = textViewHeight;
        authorLp.width = MyApplication.sScreenWidth * 380 / 720;
        mAuthor.setLayoutParams(authorLp);

        RelativeLayout.LayoutParams popularLp = (RelativeLayout.LayoutParams) mPopular.getLayoutParams();
        popularLp.height = textViewHeight;
        popularLp.rightMargin = MyApplication.sScreenWidth * 13 / 480;
        mPopular.setLayoutParams(popularLp);

        RelativeLayout.LayoutParams collectLp = (RelativeLayout.LayoutParams) mCollectBtn.getLayoutParams();
        collectLp.width = MyApplication.sScreenWidth * 250 / 720;
        collectLp.height = getResources().getDimensionPixelSize(R.dimen.amazingbtn_height);
        mCollectBtn.setLayoutParams(collectLp);

        RelativeLayout.LayoutParams readLp = (RelativeLayout.LayoutParams) mReadBtn.getLayoutParams();
        readLp.width = MyApplication.sScreenWidth * 250 / 720;
        readLp.height = getResources().getDimensionPixelSize(R.dimen.amazingbtn_height);
        readLp.rightMargin = MyApplication.sScreenWidth * 13 / 480;
        mReadBtn.setLayoutParams(readLp);

        // setAlbum assigns mAlbum before calling this method, so the read button label can be
        // chosen here.
        if (mAlbum.lastEpisodeId > 0) {
            mReadBtn.setText(getString(R.string.continue_read, mAlbum.lastEpisodeOrder));
        } else {
            mReadBtn.setText(R.string.begin_read);
        }
        RelativeLayout.LayoutParams infoLp = (RelativeLayout.LayoutParams) mInfo.getLayoutParams();
        infoLp.leftMargin = MyApplication.sScreenWidth * 8 / 480;
        mInfo.setLayoutParams(infoLp);
        // Both the description and its arrow toggle the expansion through onTouch.
        mInfo.setOnTouchListener(this);
        mArrow.setOnTouchListener(this);

        toolBar = headerView.findViewById(R.id.header_toolbar);
        mSelect = (Spinner) toolBar.findViewById(R.id.spinner);
        RelativeLayout.LayoutParams mSelectLp = (RelativeLayout.LayoutParams) mSelect.getLayoutParams();
        mSelectLp.leftMargin = MyApplication.sScreenWidth * 7 / 480;
        mSelect.setLayoutParams(mSelectLp);
        mSortTv = (TextView) toolBar.findViewById(R.id.sorttv);
        mSortTv.setOnClickListener(this);
        mReadSwitch = (ReadDownloadSwitch) toolBar.findViewById(R.id.read_download_switch);
        RelativeLayout.LayoutParams mSwitchLp = (RelativeLayout.LayoutParams) mReadSwitch.getLayoutParams();
        mSwitchLp.rightMargin = MyApplication.sScreenWidth * 9 / 480;
        mReadSwitch.setLayoutParams(mSwitchLp);
        mReadSwitch.setup();
        mReadSwitch.setOnClickListener(this);

        mDownloadbar = findViewById(R.id.download_bar);
        mSelectAllBtn = (Button) findViewById(R.id.select_all);
        mDownloadInfo = (TextView) findViewById(R.id.download_info);
        mDownloadBtn = (Button) findViewById(R.id.download);
        mDownloadBtn.setOnClickListener(this);
        mSelectAllBtn.setOnClickListener(this);

        // The header becomes list position 0, ahead of the episode rows.
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);

        mCollectBtn.setOnClickListener(this);
        mReadBtn.setOnClickListener(this);
        // isViewSetUp is still false on the call from setAlbum, so this branch builds the spinner.
        if (isViewSetUp) {
            disableViews();
        } else {
            setUpSpinner();
        }

    }

    /**
     * Shows the vote counts and locks both vote buttons once a vote exists. Status 0 leaves them
     * clickable, 1 or 3 marks the up button, and 2 or 4 marks the down button. Only statuses 1 and
     * 2 are sent to the server again here.
     */
    private void setUpAndDown() {
        mUp = (TextView) findViewById(R.id.up);
        mDown = (TextView) findViewById(R.id.down);

        mUp.setText(String.valueOf(mAlbum.upNum));
        mDown.setText(String.valueOf(mAlbum.downNum));

        if (mAlbum.up_down_status == 0) {
            mUp.setClickable(true);
            mDown.setClickable(true);
            mUp.setOnClickListener(this);
            mDown.setOnClickListener(this);
        } else if (mAlbum.up_down_status == 1 || mAlbum.up_down_status == 3) {// 已经向上
            mUp.setClickable(false);
            mDown.setClickable(false);
            mUp.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.up_pressed, 0, 0);
            if (mAlbum.up_down_status == 1) {
                // 数据库已记录且当前状态不变upload到服务器
                uploadUporDownStatus(true);
            }

        } else if (mAlbum.up_down_status == 2 || mAlbum.up_down_status == 4) {// 已经向下
            mUp.setClickable(false);
            mDown.setClickable(false);
            mDown.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_pressed, 0, 0);
            if (mAlbum.up_down_status == 2) {
                // 数据库已记录且当前状态不变upload到服务器
                uploadUporDownStatus(false);
            }
        }

    }

    /**
     * Grid buttons act by mode: in read mode they open the reader, and in download mode they step
     * the episode's state. Every other view is matched by id.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof AmazingButton) {
            AmazingButton ab = (AmazingButton) v;
            // The tag is the episode's index in mShowingEpisodes, set by bindView.
            int pos = (Integer) ab.getTag();
            Episode episode = mShowingEpisodes.get(pos);
            if (mReadSwitch.isRead()) {
                // Reading needs external storage; without it, SdcardNotAvailableActivity opens
                // instead.
                if (!DorvalorStorageManager.isSdcardAvailable()) {
                    Intent intent = new Intent(this, SdcardNotAvailableActivity.class);
                    startActivity(intent);
                } else {
                    Intent readIntent = new Intent(this, ReadActivity.class);
                    readIntent.putExtra("extra_albumname", mAlbum.name);
                    readIntent.putExtra("extra_episodeorder", episode.order);
                    readIntent.putExtra("extra_episodeid", episode.episodeId);
                    readIntent.putExtra("extra_read_online", true);
                    readIntent.putExtra("extra_total_count", mAlbum.totalEpisodeCount);
                    startActivity(readIntent);
                }
            } else {
                // State 0 toggles selection. State 5 becomes 6 and pauses, 6 or 7 become 4 and
                // resume, 1 returns to 0 and is removed from ConsumeManager, and 2 becomes 1 and
                // is added to it. Any other state does nothing.
                if (episode.state == 0) {
                    if (episode.selected) {
                        mSelectedSet.remove(episode);
                    } else {
                        mSelectedSet.add(episode);
                    }
                    episode.selected = !episode.selected;
                    ab.setSelected(episode.selected);
                    updateDownloadInfo();
                } else if (episode.state == 5) {
                    episode.state = 6;
                    ab.setState(episode.state);
                    DownloadManager.getInstance().pauseDownloadByEpisodeId(episode.episodeId);
                } else if (episode.state == 6 || episode.state == 7) {
                    episode.state = 4;
                    ab.setState(episode.state);
                    DownloadManager.getInstance().resumeDownloadByEpisodeId(episode.episodeId);
                } else if (episode.state == 1) {
                    episode.state = 0;
                    episode.selected = false;
                    ab.setEpisode(episode);
                    ConsumeManager.removeEpisode(episode.episodeId);

                } else if (episode.state == 2) {
                    episode.state = 1;
                    episode.selected = false;
                    ab.setState(episode.state);

                    ConsumeManager.addEpisode(episode, null);

                }
            }
        } else {
            switch (v.getId()) {
            case R.id.up:
                // The count and status change in memory at once. The album row is written in the
                // background, and both vote buttons are locked, so only one vote can be cast.
                mAlbum.upNum++;
                mAlbum.up_down_status = 1;

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        ContentValues collectValues = new ContentValues();
                        collectValues.put("up_down_staus", mAlbum.up_down_status);
                        collectValues.put("up_num", mAlbum.upNum);
                        DbService.update("album", collectValues, "album_id=?",
                                new String[] { String.valueOf(mAlbumId) });
                        return null;
                    }
                }.execute();
                mUp.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.up_pressed, 0, 0);
                mUp.setClickable(false);
                mUp.setText(String.valueOf(mAlbum.upNum));
                mDown.setClickable(false);
                uploadUporDownStatus(true);
                break;
            case R.id.down:
                mAlbum.downNum++;
                mAlbum.up_down_status = 2;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        ContentValues downValues = new ContentValues();
                        downValues.put("up_down_staus", mAlbum.up_down_status);
                        downValues.put("down_num", mAlbum.downNum);
                        DbService.update("album", downValues, "album_id=?",
                                new String[] { String.valueOf(mAlbumId) });
                        return null;
                    }
                }.execute();
                mDown.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.down_pressed, 0, 0);
                mDown.setText(String.valueOf(mAlbum.downNum));
                mUp.setClickable(false);
                mDown.setClickable(false);
                uploadUporDownStatus(false);
                break;
            case R.id.select_all:
                selectAllBtnClicked();
                break;
            case R.id.download:
                downloadBtnClicked();
                break;
            case R.id.collect:
                // 0、1、3为未收藏，点击后变为2；否则点击取消，变为1
                if (mAlbum.collect == 0 || mAlbum.collect == 3 || mAlbum.collect == 1) {
                    mAlbum.collect = 2;
                } else {
                    mAlbum.collect = 1;
                }

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        ContentValues values = new ContentValues();
                        values.put("collect", mAlbum.collect);
                        DbService.update("album", values, "album_id=" + mAlbum.albumId, null);
                        return null;
                    }

                }.execute();
                // After the toggle, collect is either 2, which shows the cancel label, or 1, which
                // shows the collect label.
                if (mAlbum.collect == 3 || mAlbum.collect == 1) {
                    mCollectBtn.setText(R.string.collect);
                } else {
                    mCollectBtn.setText(R.string.cancel_collect);
                }
                // The new value is sent only for a logged-in user; see uploadCollectStatus.
                uploadCollectStatus();
                break;
            case R.id.read:
                // With no reading history, reading starts from the first episode of cached page 0.
                // Nothing happens while page 0 is missing or empty.
                if (mAlbum.lastEpisodeId < 1) {
                    ArrayList<Episode> firstPage = savedDataHashMap.get(0L);
                    if (firstPage == null || firstPage.isEmpty()) {
                        break;
                    }
                    Episode e = firstPage.get(0);
                    Intent readIntent = new Intent(this, ReadActivity.class);
                    readIntent.putExtra("extra_albumname", mAlbum.name);
                    readIntent.putExtra("extra_episodeorder", e.order);
                    readIntent.putExtra("extra_episodeid", e.episodeId);
                    readIntent.putExtra("extra_read_online", true);
                    readIntent.putExtra("extra_total_count", mAlbum.totalEpisodeCount);
                    startActivity(readIntent);
                } else {
                    Intent readIntent = new Intent(this, ReadActivity.class);
                    // TODO 根据网路情况判断阅读本地的书籍或者在线书籍，暂时默认在线
                    readIntent.putExtra("extra_albumname", mAlbum.name);
                    // Continues from the stored last-read episode and its order.
                    readIntent.putExtra("extra_episodeorder", mAlbum.lastEpisodeOrder);
                    readIntent.putExtra("extra_episodeid", mAlbum.lastEpisodeId);
                    readIntent.putExtra("extra_read_online", true);
                    readIntent.putExtra("extra_total_count", mAlbum.totalEpisodeCount);
                    startActivity(readIntent);
                }
                break;
            case R.id.retry_btn:
                // Full-screen retry before the first page: shows the loading view again and
                // refetches the same page.
                showLoading();
                mTask = new AlbumAsyncTask(this, null);
                mTask.execute(mAlbumId, pageIndex, LIST_SHOW_COUNT);
                break;
            case R.id.retry_btn_item:// 底部异常处理
                // In-list retry starts a fetch only when none is running, so repeated taps do not
                // start parallel requests.
                if (mTask == null || mTask.isCancelled() || mTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mTask = new AlbumAsyncTask(this, null);
                    mTask.execute(mAlbumId, pageIndex, LIST_SHOW_COUNT);
                    isRequesting = true;
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.read_download_switch:
                // The header switch and the popup switch share this id. Both are flipped together,
                // so they always show the same mode.
                mReadSwitch.onSwitch();
                if (popupReadSwitch != null) {
                    popupReadSwitch.onSwitch();
                }
                if (mReadSwitch.isRead()) {
                    // Entering read mode hides the download bar and drops every selection on the
                    // current page.
                    mDownloadbar.setVisibility(View.GONE);
                    for (Episode e : mShowingEpisodes) {
                        e.selected = false;
                    }
                    mSelectedSet.clear();
                    ((BaseAdapter) mAdapter).notifyDataSetChanged();
                } else {
                    mDownloadbar.setVisibility(View.VISIBLE);
                    updateDownloadInfo();
                }
                break;
            case R.id.sorttv:
                // Each label is set for the order this tap switches to: down while mSortUp is
                // still true, up otherwise.
                if (popupSortTv != null) {
                    if (mSortUp) {
                        popupSortTv.setText(R.string.sort_down);
                        popupSortTv.setBackgroundResource(R.drawable.sort_down_bg);
                    } else {
                        popupSortTv.setText(R.string.sort_up);
                        popupSortTv.setBackgroundResource(R.drawable.sort_up_bg);
                    }
                }
                if (mSortUp) {
                    mSortTv.setText(R.string.sort_down);
                    mSortTv.setBackgroundResource(R.drawable.sort_down_bg);
                } else {
                    mSortTv.setText(R.string.sort_up);
                    mSortTv.setBackgroundResource(R.drawable.sort_up_bg);
                }
                mSortUp = !mSortUp;
                // Re-sorts only the current page in place and redraws it.
                reverseList(mSortUp);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The vote upload is skipped when the network is unavailable.
     */
    private void uploadUporDownStatus(boolean bool) {
        if (MyApplication.INSTANCE.netAvailable()) {
            new UpOrDownAsyncTask(bool).execute(mAlbumId);
        }
    }

    /**
     * Sent only for a positive UID. Collect value 2 is sent as 1, and any other value as 0.
     */
    private void uploadCollectStatus() {
        if (MyApplication.UID > 0) {
            int collectStatus = 0;
            if (mAlbum.collect == 2) {
                collectStatus = 1;// 收藏=1
            }
            CollectAyncTask task = new CollectAyncTask(collectStatus);
            task.execute(mAlbumId);
        }

    }

    private void downloadBtnClicked() {
        if (mSelectedSet.size() > 0) {
            DebugUtil.verbose("DetailActivity", "downloadBtnClicked()");
            buyEpisodes();
        }
    }

    /**
     * Marks every selected episode with state 1, totals their prices and queues each one with
     * ConsumeManager. If the first-buy or buy-tip preference is on and the total is positive,
     * confirmation goes through ConsumeTipActivity and onActivityResult. Otherwise the selection
     * is cleared and the queued work starts at once.
     */
    private void buyEpisodes() {
        // Queued in UPCOMPARATOR order, the same order the grid uses when mSortUp is true.
        Collections.sort(mSelectedSet, ReverseOrderUtil.UPCOMPARATOR);
        DebugUtil.verbose("DetailActivity", "mSelectedSet size=" + mSelectedSet.size());
        ConsumeManager.showDialog = true;
        sumFees = 0;
        for (Episode e : mSelectedSet) {
            e.state = 1;
            sumFees += e.price;
            ConsumeManager.addEpisode(e, this);

        }
        if (PrefsUtil.isFirstBuy() || PrefsUtil.isHasBuyTip()) {
            if (sumFees > 0) {
                showDialogTip(sumFees);
            } else {
                mSelectedSet.clear();
                ((BaseAdapter) mAdapter).notifyDataSetChanged();
                updateDownloadInfo();
                ConsumeManager.startTaskIfNeed();

            }
        } else {
            mSelectedSet.clear();
            ((BaseAdapter) mAdapter).notifyDataSetChanged();
            updateDownloadInfo();
            ConsumeManager.startTaskIfNeed();

        }
    }

    /**
     * Selects every unselected state-0 episode on the current page. If nothing new was added, it
     * acts as deselect-all. With 10 eligible episodes and 3 selected, the first tap adds 7; a
     * second tap adds none, so everything is cleared.
     */
    private void selectAllBtnClicked() {
        int size = mSelectedSet.size();
        for (Episode e : mShowingEpisodes) {
            if (e.state == 0 && !e.selected) {
                e.selected = true;
                mSelectedSet.add(e);
            }
        }
        if (mSelectedSet.size() <= size) {
            mSelectedSet.clear();
            for (Episode e : mShowingEpisodes) {
                e.selected = false;
            }
        }
        ((BaseAdapter) mAdapter).notifyDataSetChanged();
        updateDownloadInfo();
    }

    /**
     * Shows the number of selected episodes and their summed downloadSize.
     */
    private void updateDownloadInfo() {
        int size = mSelectedSet.size();
        int totalDownloadSize = 0;
        for (Episode e : mSelectedSet) {
            totalDownloadSize += e.downloadSize;
        }
        // Converts bytes to megabytes, so 1,572,864 bytes show as 1.5.
        mDownloadInfo.setText(getString(R.string.download_info, size, df.format(totalDownloadSize / ONE_MEGABYTE)));
    }

    /**
     * Before setupViews, swaps the full-screen loading view for the retry view. Afterwards those
     * views are null, so it marks the fetch finished (which makes an empty page show the retry
     * row) and re-enables the controls.
     */
    public void showRetry() {
        if (this.mLoadingView != null && this.mRetryView != null) {
            if (this.mLoadingView.getVisibility() != View.GONE) {
                this.mLoadingView.setVisibility(View.GONE);
            }
            if (this.mRetryView.getVisibility() != View.VISIBLE) {
                this.mRetryView.setVisibility(View.VISIBLE);
            }
        } else {
            // 底部异常
            isRequesting = false;
            mAdapter.notifyDataSetChanged();
            enableViews();
        }
        if (needUpdateSpinner) {
            needUpdateSpinner = false;
        }
    }

    /**
     * Called only from the full-screen retry button, while both views still exist.
     */
    private void showLoading() {
        if (this.mLoadingView.getVisibility() != View.VISIBLE) {
            this.mLoadingView.setVisibility(View.VISIBLE);
        }
        if (this.mRetryView.getVisibility() != View.GONE) {
            this.mRetryView.setVisibility(View.GONE);
        }
    }

    private void reverseList(boolean upOrDown) {

        if (upOrDown) {
            Collections.sort(mShowingEpisodes, ReverseOrderUtil.UPCOMPARATOR);
        } else {
            Collections.sort(mShowingEpisodes, ReverseOrderUtil.DOWNCOMPARATOR);
        }
        ((BaseAdapter) mAdapter).notifyDataSetChanged();

    }

    /**
     * Called by either spinner; the other spinner is moved to the same position. Position p is
     * shown from the cache, or fetched as page p + 1 and stored under key p. For example, position
     * 2 covers episodes 97-144.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == this.mSelect && popupSelect != null) {
            popupSelect.setSelection(mSelect.getSelectedItemPosition());
        } else if (popupSelect != null) {
            mSelect.setSelection(popupSelect.getSelectedItemPosition());
        }
        // Clearing first means an uncached page shows the loading row while its fetch runs.
        mShowingEpisodes.clear();
        ArrayList<Episode> listFromMap = savedDataHashMap.get((long) position);
        if (listFromMap != null && listFromMap.size() > 0) {
            // 将本地数据填充在mShowingEpisodes中
            for (int i = 0; i < listFromMap.size(); i++) {
                mShowingEpisodes.add(listFromMap.get(i));
            }
        } else {
            // A fetch is started only once the views exist. Position 0 is already cached by
            // setAlbum.
            if (isViewSetUp) {
                disableViews();
                pageIndex = (position + 1);
                mTask = new AlbumAsyncTask(this, null);
                mTask.execute(mAlbumId, pageIndex, LIST_SHOW_COUNT);
                isRequesting = true;
            }
        }
        ((BaseAdapter) mAdapter).notifyDataSetChanged();
        // Download selections are dropped on a page change.
        for (Episode e : mSelectedSet) {
            e.selected = false;
        }
        mSelectedSet.clear();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * When opened from a push message, Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
     * finishes this activity. That flag removes any activities above an existing MainActivity in
     * the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home && isFromPushMsg) {
            Intent intent = new Intent(this, MainActivity.class);
            Log.v(TAG, "home clicked");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Back does the same when opened from a push message; otherwise it gets the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && isFromPushMsg) {
            Intent intent = new Intent(this, MainActivity.class);
            Log.v(TAG, "back clicked");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Static nested handler with an explicit activity reference that onDestroy clears. msg.arg1
     * carries the episode id. what 20 sets state 5 and stores the progress from arg2, 21 sets 8,
     * 24 sets 7, and 25 sets 2.
     */
    private static class DownloadUpdateHandler extends Handler {
        private DetailActivity mDetailActivity;

        public DownloadUpdateHandler(DetailActivity detailActivity) {
            this.mDetailActivity = detailActivity;
        }

        public void clear() {
            this.mDetailActivity = null;
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive before the first page, or after clear(), are ignored.
            if (mDetailActivity == null || mDetailActivity.mAlbum == null || mDetailActivity.mAlbum.episodeList == null) {
                return;
            }
            long episodeId = msg.arg1;
            Episode updateEpisode = null;
            // Searches every cached page, not only the shown one, so episodes on other pages also
            // get their state updated.
            ArrayList<Episode> dataFromMap = mDetailActivity.getEpisodeList();
            if (dataFromMap != null) {
                for (Episode e : dataFromMap) {
                    if (e.episodeId == episodeId) {
                        updateEpisode = e;
                        break;
                    }
                }
                dataFromMap.clear();
            } else {
                return;
            }

            if (updateEpisode == null) {
                return;
            }
            switch (msg.what) {
            case 20:
                // download progress
                if (updateEpisode.state != 5) {
                    updateEpisode.state = 5;
                }
                updateEpisode.downloadProgess = msg.arg2;
                break;
            case 21:
                updateEpisode.state = 8;
                break;
            case 24:
                updateEpisode.state = 7;
                break;
            case 25:
                updateEpisode.state = 2;
                break;
            default:
                break;
            }
            // The grid is redrawn only when the episode is on the shown page. index % 4 picks the
            // button column: index 13 is column 1, so btn2 of the visible rows is checked for tag
            // 13.
            int index = mDetailActivity.mShowingEpisodes.indexOf(updateEpisode);
            if (index != -1) {
                int columIndex = index % 4;
                int childViewCount = mDetailActivity.mListView.getChildCount();
                AmazingButton updateView = null;
                for (int i = 1; i < childViewCount; i++) {
                    View childAt = mDetailActivity.mListView.getChildAt(i);
                    ViewHolder viewHolder = (ViewHolder) childAt.getTag();
                    if (columIndex == 0) {
                        if ((Integer) viewHolder.btn1.getTag() == index) {
                            updateView = viewHolder.btn1;
                            break;
                        } else {
                            continue;
                        }
                    } else if (columIndex == 1) {
                        if ((Integer) viewHolder.btn2.getTag() == index) {
                            updateView = viewHolder.btn2;
                            break;
                        } else {
                            continue;
                        }
                    } else if (columIndex == 2) {
                        if ((Integer) viewHolder.btn3.getTag() == index) {
                            updateView = viewHolder.btn3;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        if ((Integer) viewHolder.btn4.getTag() == index) {
                            updateView = viewHolder.btn4;
                            break;
                        } else {
                            continue;
                        }
                    }
                }
                // If the row is off screen, nothing is redrawn here; getView binds the updated
                // episode when the row comes back into view.
                if (updateView != null) {
                    updateView.setEpisode(updateEpisode);
                }
            }
        }
    }

    /**
     * Once the toolbar's top on screen reaches the bottom of the action bar, the header fades and
     * the popup toolbar is shown at that height. Scrolling back dismisses the popup and clears the
     * fade.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.toolBar != null) {
            int[] location = new int[2];
            toolBar.getLocationOnScreen(location);
            // With a 50-pixel status bar and a 96-pixel action bar, the popup appears once the
            // toolbar's top reaches y = 146.
            if (location[1] <= getSupportActionBar().getHeight() + getStatusBarHeight()) {
                headerView.startAnimation(fadeOutAnimation);
                if (popup == null) {
                    initializePopup();
                    setupPopupSpinner();
                }
                popup.showAtLocation(headerView, Gravity.TOP, 0, getSupportActionBar().getHeight() + getStatusBarHeight());
            } else {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    headerView.clearAnimation();
                }
            }
        }
    }

    /**
     * Inflates a standalone toolbar and copies the header's sort direction and read/download mode
     * into it, so the pinned copy starts in the same state. It is sized to the header toolbar's
     * current width and height.
     */
    private void initializePopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.tool_bar, null);
        popupSelect = (Spinner) contentView.findViewById(R.id.spinner);
        RelativeLayout.LayoutParams popupSelectLp = (RelativeLayout.LayoutParams) popupSelect.getLayoutParams();
        popupSelectLp.leftMargin = MyApplication.sScreenWidth * 7 / 480;
        popupSelect.setLayoutParams(popupSelectLp);
        popupSortTv = (TextView) contentView.findViewById(R.id.sorttv);
        popupSortTv.setOnClickListener(this);
        if (mSortUp) {
            popupSortTv.setText(R.string.sort_up);
            popupSortTv.setBackgroundResource(R.drawable.sort_up_bg);
        } else {
            popupSortTv.setText(R.string.sort_down);
            popupSortTv.setBackgroundResource(R.drawable.sort_down_bg);
        }
        popupReadSwitch = (ReadDownloadSwitch) contentView.findViewById(R.id.read_download_switch);
        RelativeLayout.LayoutParams popupReadSwitchLp = (RelativeLayout.LayoutParams) popupReadSwitch.getLayoutParams();
        popupReadSwitchLp.rightMargin = MyApplication.sScreenWidth * 9 / 480;
        popupReadSwitch.setLayoutParams(popupReadSwitchLp);
        popupReadSwitch.setup();
        // The popup switch is flipped once when its mode differs from the header switch.
        if (mReadSwitch != null && (popupReadSwitch.isRead() != mReadSwitch.isRead())) {
            popupReadSwitch.onSwitch();
        }
        popupReadSwitch.setOnClickListener(this);

        popup = new PopupWindow(contentView, toolBar.getWidth(), toolBar.getHeight());
        popup.setAnimationStyle(R.style.popup_anim);
    }

    /**
     * Builds the popup spinner with the same page ranges as setUpSpinner and the header spinner's
     * current position.
     */
    public void setupPopupSpinner() {
        ArrayList<String> list = new ArrayList<String>();
        // With 100 episodes, the ranges are 1-48, 49-96 and 97-100, because the last end is capped
        // at the total.
        int totalCount = sumAccount == 0 ? mAlbum.episodeList.size() : sumAccount;
        for (int i = 1; i <= totalCount; i += LIST_SHOW_COUNT) {
            int j = (int) (i + LIST_SHOW_COUNT - 1);
            j = j > totalCount ? totalCount : j;
            list.add(getString(R.string.episode_select, i, j));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        popupSelect.setAdapter(adapter);
        if (mSelect != null && mSelect.getAdapter() != null) {
            popupSelect.setSelection(mSelect.getSelectedItemPosition());
        }

        popupSelect.setOnItemSelectedListener(this);
    }

    /**
     * Uses the top of the window's visible display frame as the status bar height.
     */
    public int getStatusBarHeight() {
        Rect frame = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * A finger lifted on the description or arrow switches between 2 lines and up to 100 lines,
     * unless the text has fewer than 3 lines. Returning true consumes every touch event on these
     * views.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == mInfo || view == mArrow) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                if (mInfo.getLineCount() < 3) {
                    if (mArrow.getVisibility() != View.GONE) {
                        mArrow.setVisibility(View.GONE);
                    }
                } else {
                    if (mExpended) {
                        mInfo.setMaxLines(2);
                        mArrow.setBackgroundResource(R.drawable.arrow);
                    } else {
                        mInfo.setMaxLines(100);
                        mArrow.setBackgroundResource(R.drawable.arrow_up);
                    }
                    mExpended = !mExpended;
                }
            }
                break;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * The result comes back in onActivityResult under ConsumeTipActivity.REUQEST_CODE.
     */
    public void showDialogTip(int fees) {
        DebugUtil.verbose(TAG, "showDialogTip");
        Intent intent = new Intent(this, ConsumeTipActivity.class);
        intent.putExtra("episode_fee", fees);
        intent.putExtra("episode_msg", R.string.episode_download_tip);
        startActivityForResult(intent, ConsumeTipActivity.REUQEST_CODE);
    }

    /**
     * A cancelled result undoes the pending purchase whatever the request code. Any other result
     * for the tip request starts the purchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            doCancel();
        } else if (requestCode == ConsumeTipActivity.REUQEST_CODE) {
            doOk();
        }
    }

    /**
     * Starts the queued work, then clears the selection and refreshes the grid and the download
     * bar.
     */
    public void doOk() {
        ConsumeManager.startTaskIfNeed();
        mSelectedSet.clear();
        ((BaseAdapter) mAdapter).notifyDataSetChanged();
        updateDownloadInfo();
    }

    /**
     * Drops everything queued with ConsumeManager. For each selected episode, it resets
     * download_status to 0 in the episode table and its state on the shown page, then clears the
     * selection.
     */
    public void doCancel() {
        ConsumeManager.clear();
        // snapshot, since mSelectedSet is cleared below before the task runs
        final ArrayList<Episode> cancelledEpisodes = new ArrayList<Episode>(mSelectedSet);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();

                for (Episode episode : cancelledEpisodes) {
                    cv.put("download_status", 0);
                    DbService.update("episode", cv, "eid=" + episode.episodeId, null);
                    cv.clear();

                    if (mShowingEpisodes != null && mShowingEpisodes.size() > 0) {
                        for (Episode showingEpisode : mShowingEpisodes) {
                            if (episode.episodeId == showingEpisode.episodeId) {
                                showingEpisode.state = 0;
                            }
                        }
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                ((BaseAdapter) mAdapter).notifyDataSetChanged();
            }

        }.execute();

        for (Episode e : cancelledEpisodes) {
            e.selected = false;
        }
        mSelectedSet.clear();
        updateDownloadInfo();

    }

    /**
     * Locks the page spinner, sort label, mode switch and read button while a spinner-started
     * fetch is pending; enableViews undoes it.
     */
    public void disableViews() {
        mSelect.setEnabled(false);
        mSortTv.setEnabled(false);
        mReadSwitch.setEnabled(false);
        mReadBtn.setEnabled(false);
    }

    public void enableViews() {
        mSelect.setEnabled(true);
        mSortTv.setEnabled(true);
        mReadSwitch.setEnabled(true);
        mReadBtn.setEnabled(true);
    }

    /**
     * One entry per LIST_SHOW_COUNT episodes, and the entry count also becomes totalPageCount.
     */
    public void setUpSpinner() {
        ArrayList<String> list = new ArrayList<String>();
        int totalCount = sumAccount == 0 ? mAlbum.episodeList.size() : sumAccount;
        for (int i = 1; i <= totalCount; i += LIST_SHOW_COUNT) {
            int j = (int) (i + LIST_SHOW_COUNT - 1);
            j = j > totalCount ? totalCount : j;
            list.add(getString(R.string.episode_select, i, j));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.totalPageCount = adapter.getCount();
        mSelect.setAdapter(adapter);
        mSelect.setOnItemSelectedListener(this);
    }

    /**
     * Returns a new list with the episodes of all cached pages in the map's iteration order, or
     * null when nothing is cached. Callers may clear it without touching the cache.
     */
    public ArrayList<Episode> getEpisodeList() {
        ArrayList<Episode> listFromMap = null;
        for (Map.Entry<Long, ArrayList<Episode>> entry : savedDataHashMap.entrySet()) {
            if (listFromMap == null) {
                listFromMap = new ArrayList<Episode>();
            }
            ArrayList<Episode> value = entry.getValue();
            if (value != null) {
                listFromMap.addAll(value);
            }
        }
        return listFromMap;
    }

    /**
     * The comment view starts hidden. If the menu exists before the first page, setAlbum shows the
     * view; if isTablet was set because setAlbum ran first, the count is filled in here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.comment_menu, menu);
        final MenuItem item = menu.findItem(R.id.comment_action);
        commentTv = (TextView) item.getActionView().findViewById(R.id.comment_count_tv);
        commentTv.setVisibility(View.GONE);
        if (isTablet) {
            commentTv.setText(getString(R.string.comment_count,
                    PrefsUtil.getCommentCount(mAlbum.albumId)));
            commentTv.setVisibility(View.VISIBLE);
            commentTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 点击布局后直接调出评论页面
                    Intent intent = new Intent(DetailActivity.this, CommentActivity.class);
                    intent.putExtra("album_id", mAlbumId);
                    intent.putExtra("album_name", mAlbum.name);
                    startActivity(intent);

                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

}
