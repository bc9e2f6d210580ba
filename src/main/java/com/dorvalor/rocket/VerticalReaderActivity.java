/*
 * Opens one episode by its database id and shows it as a continuous strip. Opening runs in order:
 * look up the episode, then load at once or ask the server for permission first, then read the
 * episode's page list through the decode service, then build the view in showDocument, which a
 * subclass may replace. Page changes come back through currentPageChanged into showReading, which
 * updates the title and writes the reading history to the episode and album tables. mReaderModel
 * and mDecodeService are made once and shared with subclasses; the retry button reruns
 * openEpisode.
 */
package com.dorvalor.rocket;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.db.AlbumContentProvider;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.BaseDecodeService;
import com.dorvalor.rocket.reader.DecodeService;
import com.dorvalor.rocket.reader.ReaderModel;
import com.dorvalor.rocket.reader.event.CurrentPageListener;
import com.dorvalor.rocket.reader.event.ToggleMenuListener;
import com.dorvalor.rocket.reader.model.CurrentPageModel;
import com.dorvalor.rocket.reader.model.DecodingProgressModel;
import com.dorvalor.rocket.reader.model.FootEpisodePage;
import com.dorvalor.rocket.reader.model.HeadEpisodePage;
import com.dorvalor.rocket.reader.model.ZoomModel;
import com.dorvalor.rocket.reader.view.CurlPage;
import com.dorvalor.rocket.reader.view.DocumentView;
import com.dorvalor.rocket.reader.view.Page;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ImageCache;
import com.dorvalor.rocket.util.NetworkUtils;
import com.dorvalor.rocket.util.PrefsUtil;
import com.dorvalor.rocket.util.ViewUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读页（竖向连续滚动模式）：以 "read_episodeid"、"read_album_name" 打开。已下载或已解锁的一话直接打开，
 * 其余先经 AlbumPermissionModel 向服务器确认权限；页面由 rocket.reader 的 DocumentView 显示，图片先取
 * 本地文件、没有时从服务器取，读到头尾时 StartPage、EndPage 接上前后话。翻到的每一页记为阅读记录。
 */
public class VerticalReaderActivity extends RetryActivity implements View.OnClickListener,
		AlbumPermissionModel.PermissonCallback, CurrentPageListener, ToggleMenuListener {

	private static final String TAG = DebugUtil.makeTag(VerticalReaderActivity.class);
	public static final String EXTRA_EPISODE_ID = "read_episodeid";
	public static final String EXTRA_ALBUM_NAME = "read_album_name";

	protected EpisodeEntity mEpisode;
	protected String mAlbumName;
	protected final AlbumPermissionModel mPermissionModel = new AlbumPermissionModel();
	protected ReaderModel mReaderModel;
	protected BaseDecodeService mDecodeService;
	private DocumentView mDocumentView;
	protected ViewGroup mContainer;
	private View mTitleBar;
	private View mBottomBar;
	private TextView mTitleTv;
	/** The episode of the page shown now; the album's last read episode once it is recorded. */
	private EpisodeEntity mReadingEpisode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_layout);
		mContainer = (ViewGroup) findViewById(R.id.reader_container);
		// Sets the loading and retry views and wires the retry button before openEpisode can show
		// either.
		setupRetryViews();
		mTitleBar = findViewById(R.id.read_title_bar);
		mBottomBar = findViewById(R.id.read_bottom_bar);
		mTitleTv = (TextView) findViewById(R.id.read_title);

		mAlbumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
		// With no id the lookup uses eid 0; a null result closes the screen with an error toast
		// before anything else is set up.
		mEpisode = queryEpisode(this, getIntent().getLongExtra(EXTRA_EPISODE_ID, 0));
		if (mEpisode == null) {
			Toast.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mTitleTv.setText(mAlbumName);
		openEpisode();
	}

	@Override
	protected void setupRetryViews() {
		progressBar = findViewById(R.id.loading);
		retryContainer = findViewById(R.id.retry_container);
		retryContainer.findViewById(R.id.retry_btn).setOnClickListener(this);
	}

	private static EpisodeEntity queryEpisode(Context context, long episodeId) {
		Cursor cursor = DbService.query(context, "episode", null, "eid=" + episodeId, null, null);
		cursor.moveToFirst();
		EpisodeEntity episode = EpisodeEntity.parseEpisodeEntity(cursor);
		cursor.close();
		return episode;
	}

	/**
	 * The customer of the stored user, 0 without one.
	 */
	private static String customerId(Context context) {
		Cursor cursor = DbService.query(context, "user", null, null, null, null);
		String uid = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("uid")) : "0";
		cursor.close();
		return uid;
	}

	/**
	 * A downloaded or unlocked episode opens at once; any other needs the server's permission.
	 */
	private void openEpisode() {
		showLoading();
		// isRequestSuccess is set once the server grants access, so a retry after a later failure,
		// such as a failed data load, skips the permission request.
		if (mEpisode.downloadState == 5 || mEpisode.unLock == 1 || mPermissionModel.isRequestSuccess) {
			loadEpisode();
		} else if (!NetworkUtils.isConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network_tip, Toast.LENGTH_SHORT).show();
			showRetry();
		} else {
			// The task gets the customer id and album id as strings and holds this activity only
			// weakly.
			new AlbumPermissionModel.UserPermissonTask(new WeakReference<VerticalReaderActivity>(this))
					.execute(customerId(this), String.valueOf(mEpisode.albumId));
		}
	}

	@Override
	public void handleResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Code 101 grants access and loading goes on; any other code shows the server's "info"
			// and closes the screen; an unreadable reply offers a retry.
			if (json.getInt("code") == 101) {
				mPermissionModel.isRequestSuccess = true;
				loadEpisode();
			} else {
				Toast.makeText(getApplicationContext(), json.getString("info"), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (JSONException e) {
			DebugUtil.logWarn(TAG, e.toString(), e);
			showRetry();
		}
	}

	/**
	 * Reads the episode's page list (config.json, from its folder or the server), then shows it.
	 */
	private void loadEpisode() {
		// Built on the first load only, so retries reuse the same model and decode service; the
		// previous and next episodes are looked up once, here.
		if (mReaderModel == null) {
			mReaderModel = new ReaderModel(new HeadEpisodePage(-1, mEpisode).getPreviousEpisode(mEpisode, this),
					mEpisode, new FootEpisodePage(-1, mEpisode).getNextEpisode(mEpisode, this));
			mDecodeService = new BaseDecodeService(mReaderModel, this, ViewUtils.getScreenWidth(this),
					ViewUtils.getScreenHeight(this));
			mDecodeService.addImageCache(getSupportFragmentManager(),
					new ImageCache.ImageCacheParams(this, BaseDecodeService.IMAGE_CACHE_DIR));
		}
		mDecodeService.loadEpisodeData(this, mEpisode, new DecodeService.LoadDataCallback() {
			@Override
			public void loadDataComplete(final boolean didLoad) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The load can finish after the screen was closed, so nothing is shown
						// then.
						if (isFinishing()) {
							return;
						}
						if (didLoad) {
							showDocument();
						} else {
							showRetry();
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the loaded episode from its last read page: here as one strip of pages.
	 */
	protected void showDocument() {
		ZoomModel zoomModel = new ZoomModel();
		zoomModel.addEventListener(this);
		CurrentPageModel currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		mDocumentView = new DocumentView(this, zoomModel, new DecodingProgressModel(), currentPageModel,
				mReaderModel, mPermissionModel);
		mDocumentView.setDecodeService(mDecodeService);
		// Clamps the last read page into 0..page-1, e.g. lastReadPage 12 with 10 pages opens page
		// 9, and a negative value opens page 0.
		int page = Math.max(0, Math.min(mEpisode.lastReadPage, mEpisode.page - 1));
		mDocumentView.goToPage(new CurlPage(mDocumentView, page, mEpisode));
		mContainer.addView(mDocumentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		showContent();
	}

	@Override
	public void currentPageChanged(Page page) {
		// A null page, or one without an episode, is not recorded.
		if (page != null && page.mEpisode != null) {
			showReading(page.mEpisode, page.index);
		}
	}

	/**
	 * A page is read: its number in the title and in the reading history.
	 */
	protected void showReading(EpisodeEntity episode, int pageIndex) {
		mTitleTv.setText(mAlbumName + "  " + episode.name + "  " + (pageIndex + 1) + "/" + episode.page);
		// The first page shown always counts as a new episode, since mReadingEpisode starts null;
		// later only a move into another episode rewrites the album row.
		recordReading(episode, pageIndex, !episode.equals(mReadingEpisode));
		mReadingEpisode = episode;
	}

	/**
	 * The reading history: the page read in the episode and, when the episode changes, the
	 * album's last read episode, with their times; the album screens hear of it by the album
	 * broadcast.
	 */
	private void recordReading(EpisodeEntity episode, int pageIndex, boolean newEpisode) {
		// One timestamp for both rows, so the episode and album read times match.
		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("last_read_page", pageIndex);
		cv.put("last_read_time", now);
		getContentResolver().update(EpisodeContentProvider.CONTENT_URI, cv, "eid=?",
				new String[] { String.valueOf(episode.eid) });
		if (newEpisode) {
			// The same values object is reused for the album row, so it is cleared first to keep
			// the episode columns out.
			cv.clear();
			cv.put("lastepisodeid", episode.eid);
			cv.put("lastepisodeorder", episode.orderNumber);
			cv.put("last_read_time", now);
			getContentResolver().update(AlbumContentProvider.CONTENT_URI, cv, "album_id=?",
					new String[] { String.valueOf(episode.albumId) });
			sendBroadcast(new Intent("com.dorvalor.android.cartoon.album.dbchanged"));
		}
	}

	/**
	 * A tap in the middle of the page shows or hides the menu; any other tap, scroll or fling
	 * hides it.
	 */
	@Override
	public void toogleMenu(boolean isCenter) {
		// A centre tap with the menu hidden shows it, a second centre tap hides it, and any
		// off-centre event hides it whatever the state; the document view is then told the result.
		showMenu(isCenter && !isMenuShown());
		mDocumentView.isMenuVisible = isMenuShown();
	}

	protected boolean isMenuShown() {
		return mTitleBar.getVisibility() == View.VISIBLE;
	}

	protected void showMenu(boolean show) {
		mTitleBar.setVisibility(show ? View.VISIBLE : View.GONE);
		mBottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The other reading mode, which becomes the one the app opens from now on, at the episode read
	 * now.
	 */
	protected void switchMode() {
		PrefsUtil.setReadOrientation(PrefsUtil.READ_PORTRAIT);
		startReader(PortraitViewPagerModeActivity.class);
	}

	protected void startReader(Class<?> reader) {
		Intent intent = new Intent(this, reader);
		// Uses the episode being read, which may be a neighbour joined on since opening, so the
		// other reader resumes there; this screen then closes.
		intent.putExtra(EXTRA_EPISODE_ID, mReadingEpisode != null ? mReadingEpisode.eid : mEpisode.eid);
		intent.putExtra(EXTRA_ALBUM_NAME, mAlbumName);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.read_back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else if (v.getId() == R.id.read_mode) {
			switchMode();
		} else if (v.getId() == R.id.retry_btn) {
			openEpisode();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys page through the document once it exists and are consumed; before that, and
		// for other keys, the default handling applies.
		if (mDocumentView != null && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mDocumentView.handleVolumeUpEvent();
			return true;
		} else if (mDocumentView != null && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mDocumentView.handleVolumeDownEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when loading never started, e.g. when the permission request was refused or the
		// episode was missing.
		if (mDecodeService != null) {
			mDecodeService.recycle();
		}
	}
}
