/*
 * Shows the details of one recommended app and lets the user download its APK, install it, or
 * launch it once it is installed. The app data arrives either as a full RecommendApp extra or is
 * fetched by GetSingleAppTask from a slide item's appid, while the public setAppInfo and
 * failGetAppInfo switch the screen to content or retry. A download runs as a DownloadThread on a
 * cached thread pool. It shares isPauseThread and isDownloaded with the activity and posts
 * progress and outcome messages through DownloadHandler to upDateDownloadInfo on the main thread.
 * The install button's label and colors follow isInstalled, isDownloaded and isDownloading, which
 * are recomputed in fillAppInfo and onResume.
 */
package com.dorvalor.rocket.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.GetSingleAppTask;
import com.dorvalor.rocket.asynctask.RequestForDownloadAppTask;
import com.dorvalor.rocket.imagecache.Utils;
import com.dorvalor.rocket.entity.RecommendApp;
import com.dorvalor.rocket.entity.RecommendAppSlideItem;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ExceptionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecommendAppActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = RecommendAppActivity.class.getSimpleName();
	/**
	 * Intent extra key. Its value is either a RecommendAppSlideItem, whose appid is fetched, or is
	 * cast to a RecommendApp.
	 */
	public static final String EXTRA_DATA_TAG = "extra_data";
	private View loadingView;
	private View infoContainer;
	private View downloadContainer;
	private View retryContainer;
	private View retryBtn;

	private ImageView iconIv;
	private TextView appNameTv;
	private TextView authorTv;
	private TextView sizeTv;
	private TextView staticDescTv;
	private TextView descTv;
	private TextView downloadInfoTv;
	private ProgressBar downloadPb;
	private Button installBtn;

	private HorizontalScrollView screenContainer;
	private LinearLayout screenLayout;

	private RecommendApp appInfo;

	/**
	 * Last byte count reported by a DOWNLOADING message, reused by cancelDownload to show how much
	 * arrived before the pause.
	 */
	private long currentReadCount = 0;
	private File downloadFile;
	/**
	 * Volatile because the worker writes it after a complete read and checks it in its outer loop,
	 * while the UI thread also reads and writes it.
	 */
	private volatile boolean isDownloaded;
	/**
	 * Touched only on the UI thread: set when a download starts, and cleared by the cancel, fail
	 * and success handlers.
	 */
	private boolean isDownloading = false;
	private boolean isInstalled;

	DisplayImageOptions optionsIcon;
	DisplayImageOptions slideOptions;

	/**
	 * Holds the single DownloadThread; onDestroy shuts it down with shutdownNow and then drops the
	 * reference.
	 */
	private ExecutorService threadExecutor = Executors.newCachedThreadPool();
	/**
	 * Set by the UI to stop the read loop and by the worker after an IOException; while it is true
	 * the worker waits on this activity's monitor.
	 */
	private volatile boolean isPauseThread = false;
	/**
	 * The first start submits a DownloadThread; later starts wake that same thread with notify
	 * instead of submitting another one.
	 */
	private boolean isFirstLaunchDownloadThread = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail);

		// Installs the process-wide default handler for uncaught exceptions; the weak reference
		// does not keep this activity alive.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(new WeakReference<Context>(this)));

		initActionBar(true, 0);
		setTitle(getString(R.string.recommend_title));

		// Both option sets show one placeholder while loading, for an empty URI and on failure,
		// and cache in memory and on disk; this set is for the icon, the next for screenshots.
		optionsIcon = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover_loading).showImageForEmptyUri(R.drawable.cover_loading).showImageOnFail(R.drawable.cover_loading)
				.cacheInMemory(true).cacheOnDisc(true).build();

		slideOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_screen_default).showImageForEmptyUri(R.drawable.app_screen_default)
				.showImageOnFail(R.drawable.app_screen_default).cacheInMemory(true).cacheOnDisc(true).build();

		// Must run before either branch below, because showLoading and fillAppInfo both use the
		// views found here.
		setupViews();
		Intent data = this.getIntent();
		Serializable dataExtra = data.getSerializableExtra(EXTRA_DATA_TAG);
		// A slide item carries only an id, so the full record is fetched with the loading view
		// shown. Any other extra is cast to RecommendApp; a missing extra leaves appInfo null and
		// fillAppInfo does nothing.
		if (dataExtra instanceof RecommendAppSlideItem) {
			RecommendAppSlideItem slideItem = (RecommendAppSlideItem) dataExtra;
			showLoading();
			GetSingleAppTask task = new GetSingleAppTask(new WeakReference<RecommendAppActivity>(this));
			task.execute(slideItem.appid);
		} else {
			appInfo = (RecommendApp) dataExtra;
			fillAppInfo();
		}
	}

	private void setupViews() {
		infoContainer = findViewById(R.id.top_content_rl);
		screenContainer = (HorizontalScrollView) findViewById(R.id.screenshot_hs);
		screenContainer.setSmoothScrollingEnabled(true);
		screenLayout = (LinearLayout) findViewById(R.id.image_container_ll);

		downloadContainer = findViewById(R.id.download_container);
		iconIv = (ImageView) findViewById(R.id.app_icon_iv);
		appNameTv = (TextView) findViewById(R.id.app_name_tv);
		authorTv = (TextView) findViewById(R.id.app_author_tv);
		sizeTv = (TextView) findViewById(R.id.app_size_tv);
		descTv = (TextView) findViewById(R.id.desc_tv);
		descTv.setMovementMethod(new ScrollingMovementMethod());
		staticDescTv = (TextView) findViewById(R.id.desc_tv_static);
		downloadInfoTv = (TextView) findViewById(R.id.download_progress_tv);
		downloadPb = (ProgressBar) findViewById(R.id.pb_download);
		installBtn = (Button) findViewById(R.id.install_btn);

		LayoutParams installBtnlp = installBtn.getLayoutParams();
		// Sizes scale with the screen width: on a 720 px screen the button is 720*70/312 = 161 px
		// wide and the icon 150 x 120 px.
		installBtnlp.width = (int) (MyApplication.sScreenWidth * 70.0f / 312.0f);
		installBtnlp.height = this.getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new);
		installBtn.setLayoutParams(installBtnlp);
		LayoutParams lp = iconIv.getLayoutParams();
		lp.width = (int) (MyApplication.sScreenWidth * 150.0f / 720.0f);
		lp.height = (int) (MyApplication.sScreenWidth * 120.0f / 720.0f);
		iconIv.setLayoutParams(lp);

		loadingView = findViewById(R.id.loading);
		retryContainer = findViewById(R.id.retry_container);
		retryBtn = retryContainer.findViewById(R.id.retry_btn_item);
		retryBtn.setOnClickListener(this);
		installBtn.setOnClickListener(this);
	}

	/**
	 * Entry point for an app record fetched later: fills the views, then hides loading in favour
	 * of content.
	 */
	public void setAppInfo(RecommendApp app) {
		this.appInfo = app;
		fillAppInfo();
		showContent();
	}

	/**
	 * showContent, showLoading and showRetry each make exactly one of the content group, the
	 * loading view and the retry container visible.
	 */
	private void showContent() {
		loadingView.setVisibility(View.GONE);
		retryContainer.setVisibility(View.GONE);
		infoContainer.setVisibility(View.VISIBLE);
		screenContainer.setVisibility(View.VISIBLE);
		descTv.setVisibility(View.VISIBLE);
		staticDescTv.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		infoContainer.setVisibility(View.GONE);
		screenContainer.setVisibility(View.GONE);
		descTv.setVisibility(View.GONE);
		staticDescTv.setVisibility(View.GONE);
	}

	private void showRetry() {
		loadingView.setVisibility(View.GONE);
		retryContainer.setVisibility(View.VISIBLE);
		infoContainer.setVisibility(View.GONE);
		screenContainer.setVisibility(View.GONE);
		descTv.setVisibility(View.GONE);
		staticDescTv.setVisibility(View.GONE);
	}

	private void fillAppInfo() {
		if (null != appInfo) {
			appNameTv.setText(appInfo.name);
			authorTv.setText(getString(R.string.provider_prefix, appInfo.provider));
			// apkSize in bytes is shown in MiB with two decimals, e.g. 5,242,880 becomes "5.00".
			float fSize = appInfo.apkSize / (1024f * 1024f);
			sizeTv.setText(getString(R.string.apksize_prefix, String.format("%.2f", fSize)));
			descTv.setText(appInfo.desc);
			MyApplication.imageLoader.displayImage(appInfo.iconUrl, iconIv, optionsIcon);
			fillScreenShot();
			// downloadFile must exist before appDownloadedOrNot reads it, and both flags must be
			// set before setInstallBtnState uses them.
			initDownloadFileDir();
			appDownloadedOrNot();
			appInstalledOrNot(appInfo.packageName.trim());
			setInstallBtnState();
		}
	}

	/**
	 * slides is a comma-separated list of URLs. Each one gets an ImageView tagged with its index
	 * and sharing one LayoutParams, with a height of 316/720 of the screen width (316 px on a 720
	 * px screen).
	 */
	private void fillScreenShot() {
		if (null != appInfo.slides) {
			int width = LinearLayout.LayoutParams.WRAP_CONTENT;
			int height = (int) (MyApplication.sScreenWidth * 316.0f / 720.0f);
			String[] screenImages = TextUtils.split(appInfo.slides, ",");

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.leftMargin = 10;
			for (int i = 0; i < screenImages.length; i++) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setScaleType(ScaleType.CENTER_CROP);
				iv.setAdjustViewBounds(true);
				screenLayout.addView(iv);
				iv.setTag(i);
				iv.setOnClickListener(this);
				MyApplication.imageLoader.displayImage(screenImages[i], iv, slideOptions);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == retryBtn) {
			getAppInfo();
		} else if (view == installBtn) {
			// Precedence: launch if installed, install if the file is complete or the label
			// already reads install (set by downloadSuccess), otherwise toggle between starting
			// and pausing the download.
			if (isInstalled) {
				launchApp();
			} else if (isDownloaded) {
				installApp();
			} else if (installBtn.getText().equals(getString(R.string.install_app))) {
				installApp();
			} else {
				// Starting or resuming: clears the pause flag before notify so that the waiting
				// worker does not block again.
				if (!isDownloading) {
					isDownloading = true;
					installBtn.setBackgroundResource(R.drawable.collect_btn_bg);
					installBtn.setTextColor(getResources().getColor(R.color.normal));
					installBtn.setText(getString(R.string.cancel));
					isPauseThread = false;
					if (isFirstLaunchDownloadThread) {
						downloadApk();
					} else {
						// wake the paused download thread, which waits on this activity
						synchronized (this) {
							notify();
						}
					}
				} else {
					// Pausing: the worker's read loop sees the flag, exits and sends
					// CANCEL_DOWNLOAD, whose handler resets isDownloading; the worker then waits
					// on its next pass.
					isPauseThread = true;
				}
			}
		} else if (view instanceof ImageView) {
			String[] screens = TextUtils.split(appInfo.slides, ",");
			Intent intent = new Intent(this, AppImagePageActivity.class);
			int position = (Integer) view.getTag();
			intent.putExtra("array_string", screens);
			intent.putExtra("image_position", position);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void launchApp() {
		Intent i = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
		this.startActivity(i);
	}

	private void cancelDownloadApk() {
		threadExecutor.shutdownNow();
	}

	/**
	 * Shows the progress area at "0.0", builds the handler on the UI thread so its messages arrive
	 * there, submits the worker and runs RequestForDownloadAppTask with the app id.
	 */
	private void downloadApk() {
		downloadContainer.setVisibility(View.VISIBLE);
		float fSize = appInfo.apkSize / (1024f * 1024f);
		updateDownloadText(R.string.download_percent, "0.0", String.format("%.2f", fSize));

		DownloadHandler handler = new DownloadHandler(new WeakReference<RecommendAppActivity>(this));
		threadExecutor.execute(new DownloadThread(appInfo.downloadUrl, handler, downloadFile, new WeakReference<RecommendAppActivity>(this)));
		new RequestForDownloadAppTask().execute(appInfo.id);
		isFirstLaunchDownloadThread = false;
	}

	/**
	 * 获取App单个信息失败，显示重试界面
	 */
	public void failGetAppInfo() {
		showRetry();
	}

	/**
	 * 只在加载App信息失败情况下调用
	 */
	public void getAppInfo() {
		Intent data = this.getIntent();
		Serializable dataExtra = data.getSerializableExtra(EXTRA_DATA_TAG);
		if (dataExtra instanceof RecommendAppSlideItem) {
			RecommendAppSlideItem slideItem = (RecommendAppSlideItem) dataExtra;
			showLoading();
			GetSingleAppTask task = new GetSingleAppTask(new WeakReference<RecommendAppActivity>(this));
			task.execute(slideItem.appid);
		}
	}

	public void upDateDownloadInfo(Message message) {
		int state = message.what;
		final float fSize = appInfo.apkSize / (1024f * 1024f);
		// Example: 3,145,728 bytes is 3.00 MiB and uses the MB string, while 524,288 bytes is 0.5,
		// not above 1, so it is shown as 512.00 with the KB string. The bar then gets
		// 3,145,728*100/5,242,880 = 60, computed in long to avoid int overflow.
		if (state == DownloadThread.DOWNLOADING) {
			currentReadCount = (Long) message.obj;
			float percent = currentReadCount / (1024f * 1024f);
			if (percent > 1.0f) {
				updateDownloadText(R.string.download_percent, String.format("%.2f", percent), String.format("%.2f", fSize));
			} else {
				percent = currentReadCount / 1024f;
				updateDownloadText(R.string.download_percent_kb, String.format("%.2f", percent), String.format("%.2f", fSize));
			}
			int pbPer = (int) (currentReadCount * 100l / appInfo.apkSize);
			downloadPb.setProgress(pbPer);
		} else if (state == DownloadThread.SUCCESS_DOWNLOAD) {
			downloadSuccess();
		} else if (state == DownloadThread.FAIL_DOWNLOAD) {
			downloadFail();
		} else if (state == DownloadThread.CANCEL_DOWNLOAD) {
			cancelDownload();
		}
	}

	/**
	 * Uses the same MB-or-KB threshold as progress, then resets the button to its download label.
	 */
	private void cancelDownload() {
		float percent = currentReadCount / (1024f * 1024f);
		float fSize = appInfo.apkSize / (1024f * 1024f);
		if (percent > 1.0f) {
			updateDownloadText(R.string.cancel_percent, String.format("%.2f", percent), String.format("%.2f", fSize));
		} else {
			percent = currentReadCount / 1024f;
			updateDownloadText(R.string.cancel_percent_kb, String.format("%.2f", percent), String.format("%.2f", fSize));
		}
		isDownloading = false;
		installBtn.setBackgroundResource(R.drawable.read_btn_bg);
		installBtn.setTextColor(Color.WHITE);
		installBtn.setText(getString(R.string.download_app));
	}

	private void downloadFail() {
		DebugUtil.verbose(TAG, "downloadFail");
		downloadInfoTv.setText(getString(R.string.download_fail));
		isDownloading = false;
		installBtn.setBackgroundResource(R.drawable.read_btn_bg);
		installBtn.setTextColor(Color.WHITE);
		installBtn.setText(getString(R.string.download_app));
	}

	/**
	 * Setting the install label and isDownloaded makes later clicks take the install path; the
	 * installer is opened at once.
	 */
	private void downloadSuccess() {
		DebugUtil.verbose(TAG, "downloadSucess then install");
		installBtn.setText(getString(R.string.install_app));
		isDownloading = false;
		installBtn.setBackgroundResource(R.drawable.read_btn_bg);
		installBtn.setTextColor(Color.WHITE);
		downloadInfoTv.setText(getString(R.string.download_finish));
		isDownloaded = true;
		installApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the state on return, for example from the installer, in the same order as
		// fillAppInfo: installed, downloaded, then the button.
		if (null != appInfo) {
			appInstalledOrNot(appInfo.packageName.trim());
			appDownloadedOrNot();
			setInstallBtnState();

		}
	}

	private void installApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the saved file with the APK MIME type through a file URI.
		intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	private void updateDownloadText(int resourceId, String downloaded, String totalSize) {
		// The resource text holds two format placeholders and HTML: it is formatted first, then
		// parsed into styled text.
		String progress = String.format(getText(resourceId).toString(), downloaded, totalSize);
		CharSequence showedText = Html.fromHtml(progress);
		downloadInfoTv.setText(showedText);
	}

	private void initDownloadFileDir() {
		if (null != appInfo) {
			File fbookDiskCached = Utils.getDiskCacheDir(getApplicationContext(), "download");
			if (!fbookDiskCached.exists()) {
				fbookDiskCached.mkdirs();
			}
			if (null == downloadFile) {
				// Path separators in the name become underscores and the version is appended, e.g.
				// name "A/B", version 3 gives "A_B_v3.apk". The name is computed once and reused.
				String baseName = appInfo.name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
				downloadFile = new File(fbookDiskCached.getAbsolutePath(), String.format("%1$s_v%2$d.apk", baseName, appInfo.versionNumber));
			}
		}
	}

	/**
	 * PackageManager throws NameNotFoundException for a package that is not installed; the result
	 * is stored in isInstalled and also returned.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			isInstalled = true;
			return true;
		} catch (NameNotFoundException e) {
		}
		isInstalled = false;
		return false;
	}

	private void appDownloadedOrNot() {
		// Only a file whose length equals apkSize exactly counts as downloaded; a partial file
		// does not.
		if (null != appInfo && downloadFile.exists() && downloadFile.length() == appInfo.apkSize) {
			isDownloaded = true;
		} else {
			isDownloaded = false;
		}
	}

	/**
	 * Precedence matches onClick: installed, then downloaded, then downloading (cancel label),
	 * else the download label.
	 */
	private void setInstallBtnState() {
		if (isInstalled) {
			installBtn.setText(getString(R.string.launch_app));
			installBtn.setBackgroundResource(R.drawable.red_button_selector);
		} else {
			if (isDownloaded) {
				installBtn.setBackgroundResource(R.drawable.read_btn_bg);
				installBtn.setTextColor(Color.WHITE);
				installBtn.setText(getString(R.string.install_app));
			} else {
				if (isDownloading) {
					installBtn.setBackgroundResource(R.drawable.collect_btn_bg);
					installBtn.setTextColor(getResources().getColor(R.color.normal));
					installBtn.setText(getString(R.string.cancel));
				} else {
					installBtn.setBackgroundResource(R.drawable.read_btn_bg);
					installBtn.setTextColor(Color.WHITE);
					installBtn.setText(getString(R.string.download_app));
				}
			}
		}
	}

	/**
	 * Static with a weak reference so queued messages do not hold the activity; messages arriving
	 * after it is gone are dropped.
	 */
	private static class DownloadHandler extends Handler {
		private WeakReference<RecommendAppActivity> weakRef;

		public DownloadHandler(WeakReference<RecommendAppActivity> ref) {
			weakRef = ref;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecommendAppActivity mContext = weakRef.get();
			if (null != mContext) {
				mContext.upDateDownloadInfo(msg);
			}
		}

	}

	static class DownloadThread implements Runnable {
		/**
		 * Negative codes mark outcomes; 0 carries a byte count in obj.
		 */
		public static final int SUCCESS_DOWNLOAD = -1;
		public static final int FAIL_DOWNLOAD = -2;
		public static final int CANCEL_DOWNLOAD = -3;
		public static final int DOWNLOADING = 0;
		private File file;
		private String downloadUrl;
		private Handler mHandler;
		private WeakReference<RecommendAppActivity> wrContext;

		public DownloadThread(String downloadUrl, Handler hander, File file, WeakReference<RecommendAppActivity> ref) {
			super();
			this.downloadUrl = downloadUrl;
			this.mHandler = hander;
			this.file = file;
			this.wrContext = ref;
		}

		@Override
		public void run() {
			HttpURLConnection con = null;
			InputStream in = null;
			OutputStream out = null;
			byte[] buffer = new byte[1024 * 16];
			// Returns at once if the activity is gone; otherwise keeps a strong reference for the
			// whole run.
			final RecommendAppActivity mContext = wrContext.get();
			if (null == mContext) {
				return;
			}
			// Each pass is one download attempt, repeated after a pause or failure until the file
			// is complete or the thread is interrupted, e.g. by shutdownNow in onDestroy.
			while (!mContext.isDownloaded && !Thread.currentThread().isInterrupted()) {
				// block here while the user has paused the download
				synchronized (mContext) {
					if (mContext.isPauseThread) {
						try {
							mContext.wait();
						} catch (InterruptedException e3) {
							e3.printStackTrace();
							return;
						}
					}
				}

				// A partial wake lock keeps the CPU running during the attempt and is released in
				// finally.
				PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = null; 
				try {
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					wakeLock.acquire();
					long totalCountRead = 0;
					int count;
					URL url = new URL(downloadUrl);
					con = (HttpURLConnection) url.openConnection();
					DebugUtil.verbose(TAG, con.getResponseCode() + "");
					// On a 206 reply with an existing file, the count starts at the file's length
					// so progress includes those bytes.
					if (con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && file.length() > 0) {
						con.setRequestProperty("Range", file.length() + "-");
						totalCountRead += file.length();
						DebugUtil.verbose(TAG, "file.length()=" + file.length());
					}
					in = new BufferedInputStream(con.getInputStream());
					out = new BufferedOutputStream(new FileOutputStream(file));

					int i = 0;
					// Stops at end of stream, on pause or on interrupt. Progress goes out every
					// tenth 16 KiB buffer (about 160 KiB) and once more after the loop.
					while ((count = in.read(buffer)) > 0 && !mContext.isPauseThread && !Thread.currentThread().isInterrupted()) {
						out.write(buffer, 0, count);
						totalCountRead += count;
						DebugUtil.verbose(TAG, "total read  count=" + totalCountRead);
						if (i % 10 == 0) {
							publishProgress(totalCountRead);
						}
						i++;
					}
					out.flush();
					DebugUtil.verbose(TAG, totalCountRead + "");
					publishProgress(totalCountRead);

					// A stopped loop reports cancel; a full read reports success and sets
					// isDownloaded, which ends the outer loop.
					if (mContext.isPauseThread || Thread.currentThread().isInterrupted()) {
						cancelDownload();
					} else {
						finishDownlad();
						mContext.isDownloaded = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// wait for the user to start the download again
					mContext.isPauseThread = true;
					// Reports failure and leaves the thread to wait on the next pass until the
					// user restarts it.
					failDownload();
				} finally {
					// Disconnects, closes and nulls everything so the next pass opens fresh
					// streams.
					if (null != con) {
						con.disconnect();
					}
					if (null != in) {
						try {
							in.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						in = null;
					}
					if (null != out) {
						try {
							out.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						out = null;
					}
					if (null != wakeLock) {
						wakeLock.release();
					}
				}
			}
		}

		private void cancelDownload() {
			// Cancel and finish remove only pending messages with their own code; failDownload and
			// publishProgress clear the whole queue, so only the latest progress or the failure is
			// delivered.
			mHandler.removeMessages(CANCEL_DOWNLOAD);
			mHandler.sendEmptyMessage(CANCEL_DOWNLOAD);
		}

		private void failDownload() {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessage(FAIL_DOWNLOAD);
		}

		private void finishDownlad() {
			mHandler.removeMessages(SUCCESS_DOWNLOAD);
			mHandler.sendEmptyMessage(SUCCESS_DOWNLOAD);
		}

		private void publishProgress(long total) {
			mHandler.removeCallbacksAndMessages(null);
			Message msg = mHandler.obtainMessage(DOWNLOADING);
			msg.obj = total;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts the worker: a waiting worker gets InterruptedException and returns, and a
		// reading one leaves its loops.
		threadExecutor.shutdownNow();
		threadExecutor = null;
	}

}
