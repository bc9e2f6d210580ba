/*
 * Shows one episode of an album as full-screen page images, read from a per-episode work directory
 * or fetched from a base URL, with the page order taken from a config.json list. onCreate reads
 * the episode id and flags from the intent, then initEpisode loads the episode and its neighbours
 * from the database. With a page list and a base URL it opens the last-read page and starts a
 * background prefetch; otherwise it confirms the purchase through another screen or runs BuyTask,
 * which obtains the base URL and page list before showing page 1. Taps and flings go through a
 * GestureDetector and post delayed messages to MyHandler, which turns pages, pans wide pages, or
 * toggles the header and button layers. DecodingTask, BuyTask and the prefetch runnable share one
 * cached thread pool, and lifecycle callbacks write the read position and status back to the
 * database.
 */
package com.dorvalor.rocket.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SdcardNotAvailableActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.imagecache.BitmapUtil;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.PrefsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own touch, seek bar, click and gesture listener; its UI state lives in fields
 * shared by the main thread, the AsyncTasks and the prefetch runnable.
 */
public class ReadActivity extends SherlockFragmentActivity implements
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		GestureDetector.OnGestureListener {

	private static final String TAG = "ReadActivity";

	public static final String EXTRA_READ_ONLINE = "extra_read_online";

	/**
	 * 为true时, 将lastreadpage重置为1
	 */
	public static final String EXTAR_LAST_READ_PAGE_RESET = "extra_last_readpage_reset";
	/**
	 * Read into totalEpisodeCount; nextPage compares the episode order against it before toasting
	 * that there is no next episode, and passes it on to the next episode's intent.
	 */
	public static final String EXTAR_ALBUM_TOTAL_COUNT = "extra_total_count";

	/**
	 * onActivityResult answers a non-cancelled result with this code by running BuyTask with true,
	 * the path that calls buyEpisode with product id 0.
	 */
	public static final int REQUEST_CODE_BUY_WITH_QUBI = 1;

	/**
	 * One instance is passed to BitmapUtil with every decode; onPostExecute multiplies the decoded
	 * width by its sampleSize, which starts at 1, when choosing the display scale.
	 */
	public static class BitmapOptionSizeWrapper {
		public int sampleSize = 1;
	}

	/**
	 * Message codes for MyHandler. Page and center codes are posted 150 ms after a gesture;
	 * WHAT_SHOW_LOADING is posted 300 ms after a task starts and removed when a decode finishes
	 * first.
	 */
	private static final int WHAT_PRE_PAGE = 10;
	private static final int WHAT_NEXT_PAGE = 11;
	private static final int WHAT_CLICK_CENTER = 12;
	private static final int WHAT_SHOW_LOADING = 13;
	private static final int WHAT_DISMISS_LOADING = 14;
	private static final int WHAT_REMOVE_HELPLAYER = 15;

	private ImageView mIv;
	private ProgressBar mLoadingIv;
	private Rect mCenterRect;
	private GestureDetector mDetector;
	/**
	 * Set in onCreate to a fifth of the screen width, e.g. 216 px on a 1080 px wide screen; a
	 * horizontal fling longer than this turns the page even when slower than 1000 px/s.
	 */
	private int MIN_ONFLING_DISTANCE = 0;

	private int mOrder;

	private int totalEpisodeCount;

	/**
	 * The bitmap on screen; it is recycled when the next decode result replaces it and in
	 * onDestroy.
	 */
	private Bitmap mBp;
	/**
	 * Runs DecodingTask, BuyTask and the prefetch runnable. onDestroy shuts it down and sets it to
	 * null, which is why every submit checks for null first.
	 */
	private volatile ExecutorService mDecodingExecutor = Executors
			.newCachedThreadPool();
	/**
	 * Time of the last onDown. MyHandler skips a delayed tap or fling message if another touch
	 * went down less than 150 ms before the message is handled, so a quick second touch cancels
	 * the first one's action.
	 */
	private long mLastTouch;

	/**
	 * Set to null in onDestroy, so every poster checks it first.
	 */
	private volatile MyHandler mHandler = null;

	/**
	 * 1-based number of the page shown or being decoded; the mPageList index and the seek bar
	 * progress are both mCurrentPage - 1.
	 */
	private int mCurrentPage = 0;

	/**
	 * Page file names in reading order, read from config.json. An empty list makes initEpisode
	 * take the purchase route and makes the retry button run BuyTask.
	 */
	private ArrayList<String> mPageList;
	private Episode mEpisode;
	private Episode mPreEpisode;
	private Episode mNextEpisode;
	/**
	 * Work directory for this episode id; holds config.json and the page files, and
	 * resolvePageFile keeps page names inside it.
	 */
	private File mDir;
	private long mEpisodeId;
	private String mAlbumName;
	private int mScreenWidth;
	/**
	 * Lets only the first DecodingTask of this activity write the episode as the album's last
	 * episode; later tasks skip the update.
	 */
	private boolean mUpdateLastEpisode = false;

	private boolean mInfoLayerShowing = false;
	private boolean mBtnLayerShowing = false;
	/**
	 * True while a wide page is panned to its right end. The next forward gesture then turns the
	 * page, and a back gesture first pans back to the left edge.
	 */
	private boolean mScrollRight = false;
	/**
	 * Set per decoded page: true when its scale reaches 1.3, which makes forward and back gestures
	 * pan before they turn pages.
	 */
	private boolean mScrollable = false;
	/**
	 * Set by each task's onPreExecute and cleared when a DecodingTask finishes uncancelled;
	 * onTouch swallows touches while it is set, and WHAT_SHOW_LOADING shows the spinner only if it
	 * is still set.
	 */
	private boolean mLoadingStart;
	/**
	 * Set once the purchase is taken with qubi; the retry button passes it to BuyTask when no page
	 * list exists yet.
	 */
	private boolean mBuyWithQubi = false;
	private boolean mLastPageReset;
	private boolean mNetError;
	/**
	 * Checked before each prefetch download. onDestroy sets it so the loop stops at the next page,
	 * and each prefetch start clears it again.
	 */
	private volatile boolean mDownloadPageAbort = false;

	private View mReadLayer;
	private View mHeader;
	private View mHelperLayer;
	private View mRetryContainer;
	private SeekBar mReadProgress;
	private TextView mTitle1;
	private TextView mTitle2;
	private Button mPreBtn;
	private Button mReadAgainBtn;
	private Button mNextBtn;
	/**
	 * Created by the first pan to the right on newer platforms and reversed to pan back; MyHandler
	 * drops every message while it runs.
	 */
	ValueAnimator mAnimator;
	private BitmapOptionSizeWrapper mSizeWrapper = new BitmapOptionSizeWrapper();
	/**
	 * Keeps the resume toast to the first page shown, and only when the stored page was past page
	 * 1.
	 */
	private boolean isFirstToast = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugUtil.verbose(TAG, "onCreate");

		// Sends uncaught exceptions from any thread of the process to ExceptionHandler; the weak
		// reference does not keep the activity alive after it finishes.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));

		mUpdateLastEpisode = false;

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.read_layout);

		// When the id matches no episode row, initEpisode finishes the activity.
		mEpisodeId = getIntent().getLongExtra("extra_episodeid", 0);
		mAlbumName = getIntent().getStringExtra("extra_albumname");
		mOrder = getIntent().getIntExtra("extra_episodeorder", 1);
		totalEpisodeCount = getIntent().getIntExtra(EXTAR_ALBUM_TOTAL_COUNT, 0);

		mLastPageReset = getIntent().getBooleanExtra(
				EXTAR_LAST_READ_PAGE_RESET, false);

		mReadLayer = findViewById(R.id.root);
		mHelperLayer = (View) findViewById(R.id.helplayer);
		mReadLayer.setOnTouchListener(this);
		mIv = (ImageView) findViewById(R.id.iv);
		mLoadingIv = (ProgressBar) findViewById(R.id.loading);
		mHeader = findViewById(R.id.read_title_bar);
		mTitle1 = (TextView) findViewById(R.id.title1);
		mTitle2 = (TextView) findViewById(R.id.title2);
		mReadProgress = (SeekBar) findViewById(R.id.read_progress);
		mReadProgress.setOnSeekBarChangeListener(this);

		mRetryContainer = findViewById(R.id.retry_container);
		findViewById(R.id.retry_btn).setOnClickListener(this);

		mPreBtn = (Button) findViewById(R.id.pre_episode);
		mReadAgainBtn = (Button) findViewById(R.id.read_again);
		mNextBtn = (Button) findViewById(R.id.next_episode);

		mPreBtn.setOnClickListener(this);
		mReadAgainBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);

		// The header and seek bar start hidden; a center tap shows them.
		hideInfoLayer();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mScreenWidth = metrics.widthPixels;
		MIN_ONFLING_DISTANCE = mScreenWidth / 5;
		initRect(metrics);
		// Created before initEpisode because the tasks it may start post loading messages to this
		// handler.
		mHandler = new MyHandler(this);

		initEpisode();
		mDetector = new GestureDetector(this, this);

		TCAgent.setReportUncaughtExceptions(true);
	}

	/**
	 * Loads the episode row by id, then the same album's neighbours by _order (largest smaller
	 * order and smallest larger order, one row each) to enable or disable the previous and next
	 * buttons. If config.json yields a page list and a base URL is set, it opens the last-read
	 * page and starts prefetching; otherwise it asks for purchase confirmation or runs BuyTask
	 * directly.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initEpisode() {
		Cursor cursor = DbService.query(
				"episode",
				Episode.PROJECTION,
				"eid=" + mEpisodeId, null,
				null);
		if (cursor.moveToFirst()) {
			mEpisode = new Episode(cursor);
		}
		cursor.close();

		// With no row the activity finishes; the else keeps the rest of setup from touching a null
		// episode.
		if (mEpisode == null) {
			finish();
		} else {
			cursor = DbService.queryLimit("episode",
					Episode.PROJECTION, "_order"
							+ "<" + mEpisode.order + " and "
							+ "album_id" + "="
							+ mEpisode.albumId, null,
					"_order" + " DESC", "1");
			if (cursor.moveToFirst()) {
				mPreEpisode = new Episode(cursor);
			}
			cursor.close();

			// Applied after loading, so the intent flag overrides the stored page: an episode
			// stored at page 7 and opened from a next or previous button starts at page 1.
			if (mLastPageReset) {
				mEpisode.lastreadpage = 1;
			}

			cursor = DbService.queryLimit("episode",
					Episode.PROJECTION, "_order"
							+ ">" + mEpisode.order + " and "
							+ "album_id" + "="
							+ mEpisode.albumId, null,
					"_order" + " ASC", "1");
			if (cursor.moveToFirst()) {
				mNextEpisode = new Episode(cursor);
			}
			cursor.close();

			if (mPreEpisode == null) {
				mPreBtn.setEnabled(false);
			}

			if (mNextEpisode == null) {
				mNextBtn.setEnabled(false);
			}

			// Progress is 0-based: with 20 pages the max is 19, and progress 4 means page 5.
			mReadProgress.setMax(mEpisode.page - 1);
			mReadProgress.setProgress(0);
			mTitle2.setText(mEpisode.albumName);

			mPageList = new ArrayList<String>();
			mDir = DorvalorStorageManager.getWorkDir(mEpisodeId);

			File configFile = new File(mDir, "config.json");
			// parseConfigFile may lower lastreadpage and page to the number of listed entries.
			if (configFile != null && configFile.exists()) {
				parseConfigFile(configFile);
			}

			// Both a page list and a non-blank base URL are needed, since any page not yet on disk
			// is fetched from that URL.
			if (mPageList.size() != 0 && mEpisode.pageBaseUrl != null
					&& mEpisode.pageBaseUrl.trim().length() != 0) {

				// Stored values below 1, e.g. 0, become page 1.
				if (mEpisode.lastreadpage < 1) {
					mEpisode.lastreadpage = 1;
				}

				goToPage(mEpisode.lastreadpage, false);

				// Prefetch shares the pool with the decode; the abort flag is cleared here because
				// onDestroy sets it to stop a running loop.
				if (null != mDecodingExecutor) {
					mDecodingExecutor.execute(new Runnable() {
						@Override
						public void run() {
							mDownloadPageAbort = false;
							downloadPageFromNet();
						}
					});
				}
			} else {
				// A state of 3 or more is treated as already bought.
				boolean isBuy = mEpisode.state >= 3 ? true
						: false;
				// A paid, unbought episode goes through ConsumeTipActivity first when the
				// first-buy flag or the buy-tip preference is set; its result leads to doOk or
				// finishes the activity. The first-buy flag is cleared after this first prompt.
				if (mEpisode.price > 0 && !isBuy
						&& (PrefsUtil.isFirstBuy() || PrefsUtil.isHasBuyTip())) {
					showDialog(mEpisode);

					if (PrefsUtil.isFirstBuy()) {
						PrefsUtil.setIsFirstBuy(false);
					}
				} else {
					// isBuy true takes BuyTask's branch that calls buyEpisode with product id 0;
					// false tries to spend a product.
					if (mDecodingExecutor != null) {
						new BuyTask().executeOnExecutor(mDecodingExecutor,
								isBuy);
					}
				}
			}
		}
	}

	/**
	 * Appends each string of the JSON array to mPageList and returns true. Example: three entries
	 * with lastreadpage 5 and page 20 give lastreadpage 3, page 3 written to the episode row, and
	 * seek bar max 2. An empty array changes no page count. Malformed JSON deletes the file and
	 * returns false, so the next purchase attempt downloads it again.
	 */
	private boolean parseConfigFile(File configFile) {
		DebugUtil.verbose(TAG, "parseConfigFile(File file)");

		String fileContent = FileUtils.getFileContent(configFile);
		if (mPageList == null) {
			mPageList = new ArrayList<String>();
		}

		try {
			JSONArray array = new JSONArray(fileContent);
			int length = array.length();
			for (int i = 0; i < length; i++) {
				mPageList.add(array.getString(i));
			}

			if (mEpisode.lastreadpage > length) {
				mEpisode.lastreadpage = length;
			}

			if (length > 0 && mEpisode.page != length) {
				mEpisode.page = length;
				ContentValues values = new ContentValues();
				values.put("pages", mEpisode.page);
				DbService.update("episode", values,
						"eid" + "="
								+ mEpisode.episodeId, null);
				mReadProgress.setMax(mEpisode.page - 1);
			}

			DebugUtil.verbose(TAG, "parseConfigFile(File file) end");
			return true;
		} catch (JSONException e) {
			configFile.delete();
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles a forward gesture. Being on the last page counts as past the end (page 12 of 12
	 * gives 12 > 11): with a next episode a new reader opens it from page 1 and this one finishes;
	 * without one the button layer appears. Any other page advances by one.
	 */
	private void nextPage() {

		if (mCurrentPage > mEpisode.page - 1 && mNextEpisode != null) {
			Intent intent = new Intent(this, ReadActivity.class);
			intent.putExtra("extra_albumname", mNextEpisode.albumName);
			intent.putExtra("extra_episodeorder", mNextEpisode.order);
			intent.putExtra("extra_episodeid", mNextEpisode.episodeId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_READ_ONLINE, true);
			intent.putExtra(EXTAR_LAST_READ_PAGE_RESET, true);
			intent.putExtra(EXTAR_ALBUM_TOTAL_COUNT, totalEpisodeCount);
			startActivity(intent);
			finish();
		} else {
			if (mNextEpisode == null && mCurrentPage > mEpisode.page - 1) {
				// The toast appears only when the order has reached totalEpisodeCount; with the
				// default total of 0 it appears for any order of 0 or more.
				if (mEpisode.order >= totalEpisodeCount) {
					Toast.makeText(this, getString(R.string.no_next_episode),
							Toast.LENGTH_LONG).show();
				}

				showBtnLayer();
			} else {
				goToPage(++mCurrentPage, false);
			}
		}
	}

	/**
	 * While this layer shows, taps anywhere go to WHAT_CLICK_CENTER and flings are ignored.
	 */
	private void showBtnLayer() {
		mPreBtn.setVisibility(View.VISIBLE);
		mReadAgainBtn.setVisibility(View.VISIBLE);
		mNextBtn.setVisibility(View.VISIBLE);
		mBtnLayerShowing = true;
	}

	private void hideBtnLayer() {
		mBtnLayerShowing = false;
		if (mPreBtn.getVisibility() != View.GONE) {
			mPreBtn.setVisibility(View.GONE);
		}

		if (mReadAgainBtn.getVisibility() != View.GONE) {
			mReadAgainBtn.setVisibility(View.GONE);
		}

		if (mNextBtn.getVisibility() != View.GONE) {
			mNextBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Steps back one page; on page 1 it shows the button layer instead of leaving the episode.
	 */
	private void prePage() {
		if (mCurrentPage > 1) {
			goToPage(--mCurrentPage, false);
		} else {
			showBtnLayer();
		}
	}

	/**
	 * Sets mCurrentPage before starting the task because DecodingTask reads it on its worker
	 * thread; fromSeekBar keeps the task from moving the seek bar the user has just released.
	 */
	private void goToPage(int page, boolean fromSeekBar) {
		if (mRetryContainer.getVisibility() != View.GONE) {
			mRetryContainer.setVisibility(View.GONE);
		}
		mCurrentPage = page;
		if (mDecodingExecutor != null) {
			new DecodingTask().executeOnExecutor(mDecodingExecutor, fromSeekBar);
		}
	}

	/**
	 * Decodes the current page from the work directory when external storage is mounted, bounded
	 * by twice the screen width and the screen height. A missing file, or a name that resolves
	 * outside the directory, returns null so DecodingTask tries the network. With storage
	 * unmounted it opens SdcardNotAvailableActivity and returns null.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap loadBitmapFromLocal() {

		Bitmap bp = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File file = resolvePageFile(mPageList.get(mCurrentPage - 1));
			if (file == null || !file.exists()) {
				return null;
			}
			String path = file.getAbsolutePath();

			bp = BitmapUtil
					.decodeSampledBitmapFromFile(path, MyApplication.sScreenWidth*2,
							MyApplication.sScreenHeight, mSizeWrapper);

		} else {
			Intent intent = new Intent(this, SdcardNotAvailableActivity.class);
			startActivity(intent);
		}

		return bp;
	}

	/**
	 * Downloads the current page straight into its final file through 8 KB buffers, then decodes
	 * it with the same bounds as the local path. On any exception the partial file is deleted,
	 * mNetError is set and null is returned, which makes DecodingTask show the retry view.
	 */
	private Bitmap loadBitmapFromNet() {
		mNetError = false;
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		int SIZE = 8 * 1024;
		String fileName = mPageList.get(mCurrentPage - 1);
		File file = resolvePageFile(fileName);
		if (file == null) {
			mNetError = true;
			return null;
		}
		try {
			String url;

			// Adds one separator when the base lacks a trailing one, e.g. base .../ep1 and name
			// 003.jpg give .../ep1/003.jpg.
			if (mEpisode.pageBaseUrl.endsWith(File.separator)) {
				url = mEpisode.pageBaseUrl + fileName;
			} else {
				url = mEpisode.pageBaseUrl + File.separator + fileName;
			}

			URL uri = new URL(url);

			urlConnection = (HttpURLConnection) uri.openConnection();

			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream(), SIZE);
			out = new BufferedOutputStream(new FileOutputStream(file), SIZE);
			int cur = -1;
			while ((cur = in.read()) != -1) {
				out.write(cur);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
			mNetError = true;
			file.delete();
			return null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}

		// A zero-length file from an empty body is not decoded.
		if (file.exists() && file.length() > 0) {
			return BitmapUtil.decodeSampledBitmapFromFile(
					file.getAbsolutePath(), MyApplication.sScreenWidth * 2,
					MyApplication.sScreenHeight, mSizeWrapper);
		}

		return null;
	}

	/**
	 * Accepts a page name only when its canonical path lies strictly under the canonical work
	 * directory; names such as ../x or . give null, as does an I/O error while resolving paths.
	 */
	private File resolvePageFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		File file = new File(mDir, fileName);
		try {
			String base = mDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.startsWith(base + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error in resolvePageFile - " + e);
		}
		return null;
	}

	/**
	 * Runs on a pool thread and stores each page not yet on disk through a temp file that is
	 * renamed to the page name only after the whole body is written, so the local loader never
	 * finds a partial file from this loop. It stops between pages when the thread is interrupted,
	 * as shutdownNow in onDestroy does, or when mDownloadPageAbort is set.
	 */
	private void downloadPageFromNet() {
		DebugUtil.verbose(TAG, "downloadPageFromNet() start");
		if (mPageList != null) {
			int SIZE = 8 * 1024;
			int size = mPageList.size();
			// Starts at index 1 because entry 0 (page 1) is fetched by the DecodingTask that
			// goToPage starts alongside this prefetch. Files that already exist are skipped; a
			// failed transfer here leaves no file behind, so the page can be fetched again.
			for (int i = 1; i < size; i++) {

				final Thread thread = Thread.currentThread();
				if (thread.isInterrupted()) {
					break;
				}

				if (mDownloadPageAbort) {
					break;
				}

				String fileName = mPageList.get(i);
				File file = resolvePageFile(fileName);
				if (file == null || file.exists()) {
					continue;
				}

				HttpURLConnection urlConnection = null;
				BufferedOutputStream out = null;
				File tmp = null;

				try {
					String url;

					if (mEpisode.pageBaseUrl.endsWith(File.separator)) {
						url = mEpisode.pageBaseUrl + fileName;
					} else {
						url = mEpisode.pageBaseUrl + File.separator + fileName;
					}

					URL uri = new URL(url);

					urlConnection = (HttpURLConnection) uri.openConnection();

					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream(), SIZE);
					// The temp file is created next to its target so renameTo moves it within one
					// directory.
					tmp = File.createTempFile("page", ".tmp", file.getParentFile());
					out = new BufferedOutputStream(new FileOutputStream(tmp),
							SIZE);
					int cur = -1;
					while ((cur = in.read()) != -1) {
						out.write(cur);
					}
					out.close();
					// Set to null after closing so the finally block does not close it again.
					out = null;
					// A failed rename drops the temp copy, leaving the page to DecodingTask when
					// it is shown.
					if (!tmp.renameTo(file)) {
						tmp.delete();
					}
					// Cleared once the temp file has been renamed, so the catch block deletes a
					// temp file only after an unfinished transfer.
					tmp = null;
				} catch (Exception e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
					if (tmp != null) {
						tmp.delete();
					}
				} finally {
					DebugUtil.verbose(TAG, "downloadPageFromNet() end");
					if (urlConnection != null) {
						urlConnection.disconnect();
					}

					if (out != null) {
						try {
							out.close();
						} catch (final IOException e) {
							Log.e(TAG, "Error in downloadBitmap - " + e);
						}
					}
				}

			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The page loads only when the thumb is released, not on each progress change; progress 0 is
	 * page 1.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		goToPage(seekBar.getProgress() + 1, true);
	}

	/**
	 * Loads mCurrentPage off the main thread, local file first and network second, then sizes the
	 * image view and shows the page, or the retry view on a null result.
	 */
	private class DecodingTask extends AsyncTask<Boolean, Void, Bitmap> {
		private boolean fromSeekBar;

		/**
		 * A load that finishes within 300 ms removes the spinner message before it shows anything.
		 */
		@Override
		protected void onPreExecute() {
			DebugUtil.verbose(TAG, "DecodingTask====onPreExecute()");
			mLoadingStart = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(WHAT_SHOW_LOADING, 300);
			}
		}

		@Override
		protected Bitmap doInBackground(Boolean... params) {
			DebugUtil.verbose(TAG, "DecodingTask====doInBackground() start");
			// Runs on the first page load of this activity, writing this episode's id and order to
			// the album row as its last episode.
			if (!mUpdateLastEpisode) {
				ContentValues values = new ContentValues();
				values.put("lastepisodeid",
						mEpisode.episodeId);
				values.put("lastepisodeorder",
						mEpisode.order);
				DbService.update("album", values,
						"album_id" + "="
								+ mEpisode.albumId, null);

				mUpdateLastEpisode = true;
			}

			// Kept on the task for onPostExecute, which runs on the main thread.
			fromSeekBar = params[0];

			Bitmap bp = loadBitmapFromLocal();

			if (bp == null) {
				bp = loadBitmapFromNet();
			} else {
				DebugUtil.verbose(TAG, "DecodingTask====doInBackground() end");
			}
			return bp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			DebugUtil.verbose(TAG, "DecodingTask====onPostExecute() start");
			if (mHandler != null) {
				mHandler.removeMessages(WHAT_SHOW_LOADING);
				mHandler.sendEmptyMessage(WHAT_DISMISS_LOADING);
				// The help overlay goes away after the first load, whether it succeeded or not.
				if (mHelperLayer.getVisibility() != View.GONE) {
					mHandler.sendEmptyMessage(WHAT_REMOVE_HELPLAYER);
				}
			}

			// A cancelled task only recycles its bitmap.
			if (!isCancelled()) {

				if (result != null) {
					if (mAnimator != null) {
						// Resets any ObjectAnimator pan so a new page starts at its left edge;
						// clearAnimation does the same for the older TranslateAnimation path.
						mIv.setTranslationX(0);
					}
					mIv.clearAnimation();
					// The source width relative to 720 picks the scale: a 1440 px page decoded at
					// sample size 2 is 720 px wide, giving 720 / 720 * 2 = 2.0, so the view is
					// twice the screen wide and pannable; a 900 px page gives 1.25 and is shown at
					// screen width.
					int viewWidth = result.getWidth();
					double scale = (viewWidth / 720.0)
							* mSizeWrapper.sampleSize;

					if (scale < 1.3) { // 不需要横向滚动
						scale = 1;
						mScrollable = false;
					} else {
						mScrollable = true;
					}

					ViewGroup.LayoutParams params = mIv.getLayoutParams();
					// Height keeps the bitmap's aspect ratio, e.g. a 720x1280 bitmap in a 1080 px
					// wide view gets 1080 * 1280 / 720 = 1920 px.
					params.width = (int) (mScreenWidth * scale);
					params.height = params.width * result.getHeight()
							/ result.getWidth();
					mIv.setLayoutParams(params);

					mIv.setImageBitmap(result);

				} else {

					showNetError();
				}

				// The old bitmap is recycled only after the view has been given the new one or
				// cleared, so the view is not left holding a recycled bitmap.
				if (null != mBp && !mBp.isRecycled()) {
					mBp.recycle();
				}

				mBp = result;

				if (!fromSeekBar) {
					mReadProgress.setProgress(mCurrentPage - 1);
				}
				mTitle1.setText(getString(R.string.read_progress,
						mEpisode.order, mCurrentPage, mEpisode.page));

				mLoadingStart = false;

				if (isFirstToast && mEpisode.lastreadpage != 1
						&& mEpisode.lastreadpage != 0) {
					Toast.makeText(
							ReadActivity.this,
							getString(R.string.read_progress, mEpisode.order,
									mCurrentPage, mEpisode.page),
							Toast.LENGTH_SHORT).show();

					isFirstToast = false;
				}

			} else {
				if (result != null && !result.isRecycled()) {
					result.recycle();
				}
			}

			DebugUtil.verbose(TAG, "DecodingTask====onPostExecute() end");
		}

	}

	/**
	 * The center tap zone is the middle quarter of the width and middle third of the height: on
	 * 1080x1920 it spans x 405 to 675 and y 640 to 1280.
	 */
	private void initRect(DisplayMetrics metrics) {
		mCenterRect = new Rect();
		mCenterRect.left = 18 * metrics.widthPixels / 48;
		mCenterRect.right = 30 * metrics.widthPixels / 48;

		mCenterRect.top = metrics.heightPixels / 3;
		mCenterRect.bottom = metrics.heightPixels * 2 / 3;
	}

	private void showInfoLayer() {
		mHeader.setVisibility(View.VISIBLE);
		mReadProgress.setVisibility(View.VISIBLE);
		mInfoLayerShowing = true;
	}

	private void hideInfoLayer() {
		mHeader.setVisibility(View.INVISIBLE);
		mReadProgress.setVisibility(View.GONE);
		mInfoLayerShowing = false;
	}

	/**
	 * Pans a page wider than the screen until its right edge meets the screen's; distance is
	 * negative, e.g. 1080 - 2160 = -1080 px, over 800 ms. Above HONEYCOMB an ObjectAnimator on
	 * translationX is started and later reversed to pan back; older versions use a
	 * TranslateAnimation that keeps its end position.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void smoothScrollImageView(boolean scrollRight) {
		int distance = mScreenWidth - mIv.getWidth();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (scrollRight) {
				mAnimator = ObjectAnimator.ofFloat(mIv, "translationX", 0,
						distance);
				mAnimator.setDuration(800);
				mAnimator.start();
			} else {

				mAnimator.reverse();
			}
		} else {
			Animation animation;
			if (scrollRight) {
				animation = new TranslateAnimation(0, distance, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(800);
			} else {
				animation = new TranslateAnimation(distance, 0, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(800);
			}

			mIv.startAnimation(animation);
		}
	}

	/**
	 * Static with a plain reference that onDestroy clears, so messages still queued after
	 * destruction do nothing. Every message, loading ones included, is dropped while a pan
	 * animation is running.
	 */
	private static class MyHandler extends Handler {
		private ReadActivity mActivity;

		public MyHandler(ReadActivity activity) {
			mActivity = activity;
		}

		public void clearContext() {
			mActivity = null;
		}

		@Override
		public void handleMessage(Message msg) {

			if (null == mActivity) {
				return;
			}

			if (mActivity.mAnimator != null && mActivity.mAnimator.isRunning()) {
				return;
			}

			switch (msg.what) {
			case WHAT_CLICK_CENTER:
				// A center tap closes the button layer first; otherwise it toggles the header and
				// seek bar.
				if (System.currentTimeMillis() - mActivity.mLastTouch > 150) {
					if (mActivity.mBtnLayerShowing) {
						mActivity.hideBtnLayer();
					} else if (mActivity.mInfoLayerShowing) {
						mActivity.hideInfoLayer();
						mActivity.mInfoLayerShowing = false;
					} else {
						mActivity.showInfoLayer();
						mActivity.mInfoLayerShowing = true;
					}
				}
				break;
			case WHAT_PRE_PAGE:
				if (System.currentTimeMillis() - mActivity.mLastTouch > 150) {
					if (mActivity.mScrollable && mActivity.mScrollRight) {
						mActivity.mScrollRight = false;

						mActivity.smoothScrollImageView(false);

					} else {
						mActivity.prePage();
					}
				}

				break;
			case WHAT_NEXT_PAGE:
				if (System.currentTimeMillis() - mActivity.mLastTouch > 150) {
					// A wide page not yet panned pans right instead of turning: two forward
					// gestures on it first pan, then turn the page.
					if (mActivity.mScrollable && !mActivity.mScrollRight) {
						mActivity.mScrollRight = true;

						mActivity.smoothScrollImageView(true);
						Log.i(TAG, "next page 1 ");

					} else {
						mActivity.mScrollRight = false;

						mActivity.nextPage();
						Log.i(TAG, "next page 2 ");
					}

				}
				break;
			case WHAT_DISMISS_LOADING:
				mActivity.mLoadingIv.setVisibility(View.GONE);
				break;
			case WHAT_SHOW_LOADING:
				if (mActivity.mLoadingStart) {
					mActivity.mLoadingIv.setVisibility(View.VISIBLE);
				}

				break;

			case WHAT_REMOVE_HELPLAYER:
				mActivity.mHelperLayer.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Clearing the handler's reference makes queued messages no-ops; shutdownNow interrupts
	 * running pool threads, nulling the executor makes later task starts skip, and the abort flag
	 * stops the prefetch loop at its next page.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		DebugUtil.verbose(TAG, "onDestroy()");

		mHandler.clearContext();
		mHandler = null;
		mDecodingExecutor.shutdownNow();
		mDecodingExecutor = null;
		if (mPageList != null) {
			mPageList.clear();
		}
		mPageList = null;

		if (null != mBp && !mBp.isRecycled()) {
			mBp.recycle();
			mBp = null;
		}

		mDownloadPageAbort = true;

	}

	/**
	 * Resets the image view to screen size with no bitmap, cancels the pending spinner message and
	 * shows the retry container.
	 */
	private void showNetError() {
		ViewGroup.LayoutParams params = mIv.getLayoutParams();
		params.width = mScreenWidth;
		params.height = MyApplication.sScreenHeight;
		mIv.setLayoutParams(params);
		mIv.setImageBitmap(null);
		if (mHandler != null) {
			mHandler.removeMessages(WHAT_SHOW_LOADING);
		}
		if (mLoadingIv.getVisibility() != View.GONE) {
			mLoadingIv.setVisibility(View.GONE);
		}
		if (mRetryContainer.getVisibility() != View.VISIBLE) {
			mRetryContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Retry repeats what failed: a decode of the current page when a page list exists, otherwise
	 * the purchase with the last qubi choice. The previous and next buttons open the neighbour
	 * from page 1; initEpisode disables them when the neighbour is missing, so a disabled button
	 * gets no click.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry_btn) {
			mLoadingIv.setVisibility(View.VISIBLE);
			mRetryContainer.setVisibility(View.GONE);
			if (mPageList != null && mPageList.size() != 0) {
				if (null != mDecodingExecutor) {
					new DecodingTask().executeOnExecutor(mDecodingExecutor,
							false);
				}
			} else {
				if (null != mDecodingExecutor) {
					new BuyTask().executeOnExecutor(mDecodingExecutor,
							mBuyWithQubi);
				}
			}
		} else if (v.getId() == R.id.pre_episode) {
			Intent intent = new Intent(this, ReadActivity.class);
			intent.putExtra("extra_albumname", mPreEpisode.albumName);
			intent.putExtra("extra_episodeorder", mPreEpisode.order);
			intent.putExtra("extra_episodeid", mPreEpisode.episodeId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTAR_LAST_READ_PAGE_RESET, true);
			intent.putExtra(EXTRA_READ_ONLINE, true);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.read_again) {
			hideBtnLayer();
			goToPage(1, false);
		} else if (v.getId() == R.id.next_episode) {

			Intent intent = new Intent(this, ReadActivity.class);
			intent.putExtra("extra_albumname", mNextEpisode.albumName);
			intent.putExtra("extra_episodeorder", mNextEpisode.order);
			intent.putExtra("extra_episodeid", mNextEpisode.episodeId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(EXTRA_READ_ONLINE, true);
			intent.putExtra(EXTAR_LAST_READ_PAGE_RESET, true);
			startActivity(intent);

			finish();
		}

	}

	/**
	 * Result code 0, RESULT_CANCELED, from either screen ends reading; otherwise the qubi request
	 * retries the purchase with true and the confirmation screen leads to doOk.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 0) {
			finish();
		} else {
			if (requestCode == REQUEST_CODE_BUY_WITH_QUBI) {

				mBuyWithQubi = true;
				if (mDecodingExecutor != null) {
					new BuyTask().executeOnExecutor(mDecodingExecutor, true);
				}
			}

			else if (requestCode == ConsumeTipActivity.REUQEST_CODE) {
				doOk();
			}
		}

	}

	/**
	 * Requests the episode through NetApi.buyEpisode in the background and, on success, downloads
	 * config.json and fills mPageList. onPostExecute turns the resulting code into the next step:
	 * prefetch and show page 1, open BuyQubiTipActivity, show the retry view, toast and finish, or
	 * retry with qubi.
	 */
	private class BuyTask extends AsyncTask<Boolean, Void, Integer> {

		private static final int SUCCESS = 1;
		private static final int QUBI_NOTENOUGH = 2;
		private static final int NET_ERROR = 3;
		private static final int SPECIFIED_ERROR = 4;
		private static final int UNKNOWN_ERROR = 5;
		private static final int PRODUCT_NOTENOUGH = 6;

		private String errorInfo;

		@Override
		protected void onPreExecute() {
			DebugUtil.verbose(TAG, "BuyTask=====onPreExecute()");
			mLoadingStart = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(WHAT_SHOW_LOADING, 300);
			}
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			DebugUtil.verbose(TAG, "BuyTask=====doInBackground() start");
			mNetError = false;
			int state = NET_ERROR;
			boolean isWithQubi = params[0];
			// Free episodes and qubi purchases send product id 0. A product purchase needs a pid
			// of 0 or more and at least one remaining, otherwise PRODUCT_NOTENOUGH is returned
			// without a request.
			if (mEpisode.price == 0 || isWithQubi) {
				String result = NetApi.buyEpisode(MyApplication.UID,
						MyApplication.UUID, 0L, mEpisode.episodeId);
				// A result equal to the literal ERROR is handled as a network failure.
				if ("ERROR".equals(result)) {
					mNetError = true;
					state = NET_ERROR;
				} else {
					state = handleBuyWithQubi(result);
				}
			} else {
				if (MyApplication.pid < 0 || MyApplication.remainQuantity < 1) {
					state = PRODUCT_NOTENOUGH;
				} else {
					String result = NetApi.buyEpisode(MyApplication.UID,
							MyApplication.UUID, MyApplication.pid,
							mEpisode.episodeId);
					if ("ERROR".equals(result)) {
						mNetError = true;
						state = NET_ERROR;
					} else {
						state = handleBuyWithProduct(result);
					}
				}
			}

			return state;
		}

		@Override
		protected void onPostExecute(Integer result) {
			DebugUtil.verbose(TAG, "BuyTask=====onPostExecute() start");
			if (result == SUCCESS) {

				if (mHelperLayer.getVisibility() != View.GONE) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(WHAT_REMOVE_HELPLAYER);
					}
				}

				if (mDecodingExecutor != null) {
					mDecodingExecutor.execute(new Runnable() {
						@Override
						public void run() {
							mDownloadPageAbort = false;
							downloadPageFromNet();
						}
					});
				}

				goToPage(1, false);

			} else if (result == QUBI_NOTENOUGH) {
				Intent intent = new Intent(ReadActivity.this,
						BuyQubiTipActivity.class);
				startActivity(intent);
				finish();
			} else if (result == NET_ERROR) {
				if (mHelperLayer.getVisibility() != View.GONE) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(WHAT_REMOVE_HELPLAYER);
					}
				}
				// No retry view is shown when the activity is already finishing.
				if (isFinishing())
					return;
				showNetError();
			} else if (result == SPECIFIED_ERROR) {
				Toast.makeText(ReadActivity.this, errorInfo,
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == UNKNOWN_ERROR) {
				Toast.makeText(ReadActivity.this, R.string.unkown_error,
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == PRODUCT_NOTENOUGH && MyApplication.UID > 0) {
				if (null != mDecodingExecutor) {
					mBuyWithQubi = true;
					new BuyTask().executeOnExecutor(mDecodingExecutor, true);
				}
			}

			DebugUtil.verbose(TAG, "BuyTask=====onPostExecute() end");
		}

		/**
		 * A response starting with an info object is an error: code 602 maps to QUBI_NOTENOUGH and
		 * any other code to SPECIFIED_ERROR with its text kept for the toast, while a parse
		 * failure gives UNKNOWN_ERROR. Any other response must hold data.qubi.qubi and
		 * data.onlineUrl; the balance goes to the user row, the URL and download_status 3 to the
		 * episode row, and the config download decides the state.
		 */
		private int handleBuyWithQubi(String result) {
			int state = NET_ERROR;
			if (result != null && result.startsWith("{\"info")) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject info = json.getJSONObject("info");
					int code = info.getInt("code");
					String resultInfo = info.getString("info");
					if (code == 602) {
						state = QUBI_NOTENOUGH;
					} else {
						state = SPECIFIED_ERROR;
						errorInfo = resultInfo;
					}
				} catch (Exception egnore) {

					Log.i(TAG, "e", egnore);

					state = UNKNOWN_ERROR;
				}
			} else {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					JSONObject qubiJson = data.getJSONObject("qubi");
					MyApplication.qubi = qubiJson.getInt("qubi");
					ContentValues values = new ContentValues();
					values.put("qubi",
							MyApplication.qubi);
					DbService.update("user", values,
							"uid" + "="
									+ MyApplication.UID, null);

					mEpisode.pageBaseUrl = data.getString("onlineUrl");
					values.clear();
					values.put("pagebaseurl",
							mEpisode.pageBaseUrl);

					values.put("download_status",
							3);

					DbService.update("episode", values,
							"eid" + "="
									+ mEpisodeId, null);

					state = downloadCofigFile();

				} catch (Exception e) {
					Log.i("BuyAsyncTask", "e", e);
					mNetError = true;
				}

			}

			return state;
		}

		/**
		 * Reads data.setmeal.reserveQuantity into MyApplication.remainQuantity and the product
		 * row, stores onlineUrl and download_status 3 on the episode, then returns the config
		 * download's state; any exception along the way leaves NET_ERROR.
		 */
		private int handleBuyWithProduct(String result) {
			int state = NET_ERROR;
			try {
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("data");
				JSONObject setmeal = data.getJSONObject("setmeal");
				MyApplication.remainQuantity = setmeal
						.getInt("reserveQuantity");
				ContentValues values = new ContentValues();
				values.put("remain_quantity",
						MyApplication.remainQuantity);
				DbService.update("product", values,
						"pid" + "=" + MyApplication.pid, null);

				mEpisode.pageBaseUrl = data.getString("onlineUrl");
				values.clear();
				values.put("pagebaseurl",
						mEpisode.pageBaseUrl);

				values.put("download_status",
						3);

				DbService.update("episode", values,
						"eid" + "="
								+ mEpisodeId, null);

				state = downloadCofigFile();

			} catch (Exception e) {
				Log.i("BuyAsyncTask", "e", e);
				mNetError = true;
			}
			return state;
		}

		/**
		 * Fetches config.json from the base URL into the work directory and parses it into
		 * mPageList. A transfer error deletes the file and returns NET_ERROR; a parse failure also
		 * returns NET_ERROR after parseConfigFile deletes the file, so retry runs BuyTask again
		 * with an empty page list.
		 */
		private int downloadCofigFile() {
			DebugUtil.verbose(TAG, "downloadCofigFile()");
			mNetError = false;
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			int SIZE = 8 * 1024;
			// Created first because FileOutputStream does not create parent directories.
			mDir.mkdirs();
			File file = new File(mDir, "config.json");
			try {
				String url;

				if (mEpisode.pageBaseUrl.endsWith(File.separator)) {
					url = mEpisode.pageBaseUrl
							+ "config.json";
				} else {
					url = mEpisode.pageBaseUrl + File.separator
							+ "config.json";
				}

				URL uri = new URL(url);

				urlConnection = (HttpURLConnection) uri.openConnection();

				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream(), SIZE);
				out = new BufferedOutputStream(new FileOutputStream(file), SIZE);
				int cur = -1;
				while ((cur = in.read()) != -1) {
					out.write(cur);
				}
			} catch (IOException e) {
				Log.e(TAG, "e", e);
				mNetError = true;
				file.delete();
				return NET_ERROR;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error ", e);
					}
				}
			}

			boolean isParsSuccess = parseConfigFile(file);

			if (isParsSuccess) {
				return SUCCESS;
			} else {
				return NET_ERROR;
			}
		}
	}

	/**
	 * In the background, writes download_status 3 for an episode whose state is below 3 once its
	 * page list is loaded.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
		DebugUtil.verbose(TAG, "onPause");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				if (mEpisode.state < 3
						&& null != mPageList && mPageList.size() > 0) {
					DebugUtil.verbose(TAG, "onPause doInBackground");
					ContentValues values = new ContentValues();
					values.put("download_status",
							3);
					int count1 = DbService
							.update("episode",
									values,
									"eid" + "="
											+ mEpisodeId, null);

					Log.i(TAG, "count1--->" + count1);
				}

				return null;
			}
		}.execute();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mLastTouch = System.currentTimeMillis();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * A tap in the center rectangle, or any tap while a layer shows, toggles layers. Other taps go
	 * forward when right of the center zone, or below it and right of its left edge; the rest go
	 * back. On 1080x1920, a tap at (500, 1500) goes forward and one at (200, 1500) goes back.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (e == null) {
			return false;
		}

		int x = (int) e.getX();
		int y = (int) e.getY();

		boolean isVisible = mCenterRect.contains(x, y);

		if (isVisible || mInfoLayerShowing || mBtnLayerShowing) {
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(WHAT_CLICK_CENTER, 150);
			}
		} else {
			if ((x > mCenterRect.right)
					|| (x > mCenterRect.left && y > mCenterRect.bottom)) {
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(WHAT_NEXT_PAGE, 150);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(WHAT_PRE_PAGE, 150);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Ignored while a layer shows. A fling to the right goes back and one to the left goes
	 * forward, by distance past MIN_ONFLING_DISTANCE or speed past 1000 px/s; on a 1080 px screen
	 * a 150 px fling left at 1200 px/s turns forward.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (mBtnLayerShowing || mInfoLayerShowing || e1 == null || e2 == null) {
			return false;
		}

		float diff = e2.getX() - e1.getX();

		boolean handled = false;

		if ((diff > MIN_ONFLING_DISTANCE) || (velocityX > 1000)) {
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(WHAT_PRE_PAGE, 150);
			}
			handled = true;
		} else if ((diff < -MIN_ONFLING_DISTANCE) || (velocityX < -1000)) {
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(WHAT_NEXT_PAGE, 150);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Stores mCurrentPage as last_read_page only when it is above 1; leaving from page 1 keeps the
	 * stored value.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mCurrentPage > 1) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					ContentValues values = new ContentValues();
					values.put("last_read_page",
							mCurrentPage);
					DbService.update("episode", values,
							"eid" + "="
									+ mEpisode.episodeId, null);
					return null;
				}

			}.execute();
		}
	}

	/**
	 * Touches are consumed and ignored while a page loads, so no page turns queue up behind a
	 * decode.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (mLoadingStart || mLoadingIv.getVisibility() == View.VISIBLE) {
			return true;
		}
		return mDetector.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	/**
	 * Opens ConsumeTipActivity with the price and the tip message resource; its answer comes back
	 * in onActivityResult.
	 */
	public void showDialog(Episode e) {
		DebugUtil.verbose(TAG, "showDialog");


        Intent intent = new Intent(this,ConsumeTipActivity.class);
        intent.putExtra("episode_fee",e.price);
        intent.putExtra("episode_msg",R.string.episode_buy_tip);
        startActivityForResult(intent,ConsumeTipActivity.REUQEST_CODE);
	}

    /**
     * Runs the purchase with the same isBuy rule as initEpisode, after the user has confirmed.
     */
    public void doOk() {
        DebugUtil.verbose(TAG, "doOK");
        boolean isBuy = mEpisode.state >= 3;
        if (mDecodingExecutor != null) {
            new BuyTask().executeOnExecutor(mDecodingExecutor, isBuy);
        }
    }

    public void doCancel() {
        DebugUtil.verbose(TAG, "doCancel");
        finish();
    }
}
