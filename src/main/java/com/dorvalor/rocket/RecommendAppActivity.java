/*
 * Shows the details of one recommended app and lets the user download, install or launch its APK.
 * The intent extra is either a full RecommendApp, which is shown at once, or a slide item whose id
 * is fetched by GetSingleAppTask; the public setAppInfo and failGetAppInfo methods receive that
 * result. Downloads run in DownloadThread on a one-thread executor, which posts messages through
 * DownloadHandler to upDateDownloadInfo on the main thread. The worker and the activity share the
 * volatile isPauseThread flag (the user's stop request) and isDownloaded. The button's label and
 * action follow from isInstalled, isDownloaded and isDownloading.
 */
package com.dorvalor.rocket;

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
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.rocket.asynctask.GetSingleAppTask;
import com.dorvalor.rocket.asynctask.RequestForDownloadAppTask;
import com.dorvalor.rocket.entity.RecommendApp;
import com.dorvalor.rocket.entity.RecommendAppSlideItem;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.ExceptionHandler;
import com.dorvalor.rocket.util.SystemUtils;
import com.dorvalor.rocket.util.ViewUtils;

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

/**
 * One listener serves the retry button, the install button and every screenshot image, and onClick
 * tells them apart by identity or type.
 */
public class RecommendAppActivity extends BaseActivity implements OnClickListener {

  private static final String TAG = RecommendAppActivity.class.getSimpleName();

  /**
   * Intent key whose value is either a RecommendAppSlideItem or, in every other case, cast to
   * RecommendApp.
   */
  public static final String EXTRA_DATA_TAG = "extra_data";

  private View infoContainer;

  private View downloadContainer;

  private ImageView iconIv;

  private TextView appNameTv;

  private TextView authorTv;

  private TextView sizeTv;

  private HorizontalScrollView screenContainer;

  private LinearLayout screenLayout;

  private TextView descTv;

  private TextView downloadInfoTv;

  private TextView staticDescTv;

  private Button installBtn;

  private RecommendApp appInfo;

  /**
   * Set once by initDownloadFileDir; it is both the download target and the file handed to the
   * installer.
   */
  private File downloadFile;

  /**
   * Refreshed on every onCreate; view sizes below are scaled against a 720 px reference width.
   */
  private static int sScreenWidth = 0;

  private ProgressBar downloadPb;

  private boolean isInstalled;

  /**
   * Volatile because the download thread writes it as well as the main thread.
   */
  private volatile boolean isDownloaded;

  private View loadingView;

  private View retryContainer;

  private View retryBtn;

  /**
   * Last byte count received in a progress message, reused by cancelDownload to show how far the
   * download got.
   */
  private long currentReadCount = 0L;

  /**
   * True from the tap that starts a download until a success, fail or cancel message arrives;
   * while true the button reads cancel.
   */
  private boolean isDownloading = false;

  /**
   * A single thread, so at most one DownloadThread runs at a time and any later submission waits
   * in the queue.
   */
  private ExecutorService threadExecutor = Executors.newFixedThreadPool(1);

  /**
   * Set by a second tap during a download; the worker checks it on every chunk and stops, then
   * reports CANCEL_DOWNLOAD.
   */
  private volatile boolean isPauseThread = false;

  /**
   * Guards against submitting a second worker while one is still running; cleared by downloadApk
   * and set again on cancel or failure.
   */
  private volatile boolean isFirstLaunchDownloadThread = true;

  DisplayImageOptions optionsIcon, slideOptions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_detail);
    // Replaces the default handler for every thread in the process, not only this screen; it holds
    // the activity weakly.
    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
        new WeakReference<RecommendAppActivity>(this)));
    initActionbar(true, 0);
    setTitle(getString(R.string.recommend_title));

    optionsIcon =
        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover_loading)
            .showImageForEmptyUri(R.drawable.cover_loading).showImageOnFail(
                R.drawable.cover_loading).cacheInMemory(true).cacheOnDisc(true).build();

    slideOptions =
        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_screen_default)
            .showImageForEmptyUri(R.drawable.app_screen_default).showImageOnFail(
                R.drawable.app_screen_default).cacheInMemory(true).cacheOnDisc(true).build();

    sScreenWidth = ViewUtils.getScreenWidth(this);
    setupViews();

    Serializable serial = getIntent().getSerializableExtra(EXTRA_DATA_TAG);
    // A slide item carries only an app id, so the full record is fetched and the loading state
    // stays up until the result arrives. A missing extra leaves appInfo null, and fillAppInfo then
    // does nothing.
    if (serial instanceof RecommendAppSlideItem) {
      RecommendAppSlideItem rasi = (RecommendAppSlideItem) serial;
      showLoading();
      GetSingleAppTask task =
          new GetSingleAppTask(new WeakReference<RecommendAppActivity>(RecommendAppActivity.this));
      task.execute(rasi.appid);
    } else {
      appInfo = (RecommendApp) serial;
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

    ViewGroup.LayoutParams installBtnlp = installBtn.getLayoutParams();
    // Example: on a 720 px screen, 720 * 70 / 312 = 161 px after integer division.
    installBtnlp.width = sScreenWidth * 70 / 312;
    installBtnlp.height = getResources().getDimensionPixelSize(R.dimen.amazingbtn_height_new);
    installBtn.setLayoutParams(installBtnlp);

    ViewGroup.LayoutParams lp = iconIv.getLayoutParams();
    // Example: 720 px wide gives a 150 x 120 icon, and 1080 px gives 225 x 180.
    lp.width = sScreenWidth * 150 / 720;
    lp.height = sScreenWidth * 120 / 720;
    iconIv.setLayoutParams(lp);

    loadingView = findViewById(R.id.loading);
    retryContainer = findViewById(R.id.retry_container);
    retryBtn = retryContainer.findViewById(R.id.retry_btn_item);
    retryBtn.setOnClickListener(this);

    installBtn.setOnClickListener(this);
  }

  /**
   * Entry point for the fetched record; it fills the views, then swaps the loading state for the
   * content.
   */
  public void setAppInfo(RecommendApp ra) {
    this.appInfo = ra;
    fillAppInfo();
    showContent();
  }

  /**
   * Content, loading and retry are exclusive states; each method sets all the shared views so that
   * only one state is visible.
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

  /**
   * Order matters: initDownloadFileDir must set downloadFile before appDownloadedOrNot reads it,
   * and both flag checks must run before setInstallBtnState.
   */
  private void fillAppInfo() {
    if (appInfo != null) {
      appNameTv.setText(appInfo.name);
      authorTv.setText(getString(R.string.provider_prefix, appInfo.provider));
      // 1048576 bytes per MB; for example, 5,242,880 bytes prints as "5.00".
      float sizeInMb = appInfo.apkSize / 1048576f;
      sizeTv.setText(getString(R.string.apksize_prefix, String.format("%.2f", sizeInMb)));
      descTv.setText(appInfo.desc);

      ImageLoader.getInstance().displayImage(appInfo.iconUrl, iconIv, optionsIcon);
      fillScreenShot();
      initDownloadFileDir();
      appDownloadedOrNot();
      appInstalledOrNot(appInfo.packageName.trim());
      setInstallBtnState();
    }
  }

  /**
   * The slides field is a comma-separated URL list. Each image is tagged with its index so that
   * onClick can open the gallery at that picture. Images are appended and never cleared, and all
   * of them share one LayoutParams with a 10 px left margin and a height of 316/720 of the screen
   * width (316 px on a 720 px screen).
   */
  private void fillScreenShot() {
    if (appInfo.slides != null) {
      int width = LinearLayout.LayoutParams.WRAP_CONTENT;
      int height = sScreenWidth * 316 / 720;
      String[] urls = TextUtils.split(appInfo.slides, ",");
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
      lp.leftMargin = 10;
      for (int i = 0; i < urls.length; i++) {
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);
        screenLayout.addView(imageView);
        imageView.setTag(i);
        imageView.setOnClickListener(this);
        ImageLoader.getInstance().displayImage(urls[i], imageView, slideOptions);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Retry and install are matched by identity before the ImageView test, so those views never
    // reach the screenshot branch.
    if (v == this.retryBtn) {
      getAppInfo();
    } else if (v == installBtn) {
      // Priority: an installed app launches; a complete file installs; a button already reading
      // install also installs; otherwise the tap toggles the download.
      if (isInstalled) {
        launchApp();
      } else if (isDownloaded) {
        installApp();
      } else {
        if (installBtn.getText().equals(getString(R.string.install_app))) {
          installApp();
        } else {
          // A new worker is submitted only when isFirstLaunchDownloadThread is true; otherwise
          // this branch just clears the pause flag. The cancel tap below only sets the flag, and
          // the UI resets when the CANCEL message arrives.
          if (!isDownloading) {
            isDownloading = true;
            installBtn.setBackgroundResource(R.drawable.collect_btn_bg);
            installBtn.setTextColor(getResources().getColor(R.color.normal));
            installBtn.setText(getString(R.string.cancel));
            isPauseThread = false;
            if (isFirstLaunchDownloadThread) {
              downloadApk();
            }
          } else {
            isPauseThread = true;
          }
        }
      }
    } else if (v instanceof ImageView) {
      String[] urls = TextUtils.split(appInfo.slides, ",");
      Intent intent = new Intent(this, AppImagePageActivity.class);
      // The index set in fillScreenShot tells the gallery which picture to show first.
      int position = (Integer) v.getTag();
      intent.putExtra("array_string", urls);
      intent.putExtra("image_position", position);
      startActivity(intent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  private void launchApp() {
    PackageManager packageManager = RecommendAppActivity.this.getPackageManager();
    Intent LaunchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
    RecommendAppActivity.this.startActivity(LaunchIntent);
  }

  private void cancelDownloadApk() {
    threadExecutor.shutdownNow();
  }

  /**
   * Shows the progress area at 0.0 of the total, submits the worker, and sends the download
   * request for the app id without waiting for it. It then clears the first-launch flag so that
   * further taps cannot queue a second worker.
   */
  private void downloadApk() {
    downloadContainer.setVisibility(View.VISIBLE);
    float sizeInMb = appInfo.apkSize / 1048576f;
    updateDownloadText(R.string.download_percent, "0.0", String.format("%.2f",
        sizeInMb));
    // Built with the no-argument Handler constructor on the main thread, so it binds to the main
    // looper and handleMessage runs on the UI thread.
    DownloadHandler mHandler =
        new DownloadHandler(new WeakReference<RecommendAppActivity>(this));
    threadExecutor.execute(new DownloadThread(appInfo.downloadUrl, mHandler, downloadFile,
        new WeakReference<RecommendAppActivity>(this)));

    RequestForDownloadAppTask task = new RequestForDownloadAppTask();
    task.execute(appInfo.id);
    isFirstLaunchDownloadThread = false;

  }

  public void failGetAppInfo() {
    showRetry();
  }

  /**
   * Retry path: it repeats the onCreate fetch, but only when the extra is a slide item.
   */
  public void getAppInfo() {
    Serializable serial = getIntent().getSerializableExtra(EXTRA_DATA_TAG);
    if (serial instanceof RecommendAppSlideItem) {
      RecommendAppSlideItem rasi = (RecommendAppSlideItem) serial;
      showLoading();
      GetSingleAppTask task =
          new GetSingleAppTask(new WeakReference<RecommendAppActivity>(RecommendAppActivity.this));
      task.execute(rasi.appid);
    }
  }

  /**
   * Runs on the main thread. Amounts above 1 MB are shown in MB; smaller ones in KB, so 524,288
   * bytes shows "512.00" KB. The percentage multiplies by 100 before dividing so integer division
   * does not truncate it to 0; 2,621,440 of 5,242,880 gives 50.
   */
  public void upDateDownloadInfo(Message msg) {
    int messageType = msg.what;
    float totalSizeInMB = appInfo.apkSize / 1048576f;
    if (messageType == DownloadThread.DOWNLOADING) {
      currentReadCount = (Long) msg.obj;
      float downloadMB = currentReadCount / 1048576f;
      if (downloadMB > 1) {
        updateDownloadText(R.string.download_percent, String.format("%.2f", downloadMB), String
            .format("%.2f", totalSizeInMB));
      } else {
        float sizeInKB = currentReadCount / 1024f;
        updateDownloadText(R.string.download_percent_kb, String.format("%.2f", sizeInKB), String
            .format("%.2f", totalSizeInMB));
      }
      downloadPb.setProgress((int) (currentReadCount * 100 / appInfo.apkSize));
    } else if (messageType == DownloadThread.SUCCESS_DOWNLOAD) {
      downloadSuccess();
    } else if (messageType == DownloadThread.FAIL_DOWNLOAD) {
      downloadFail();
    } else if (messageType == DownloadThread.CANCEL_DOWNLOAD) {
      cancelDownload();
    }
  }

  /**
   * Uses the same MB/KB rule with the cancel strings; the total is in MB in both branches. It
   * resets every download flag so that the next tap submits a fresh worker.
   */
  private void cancelDownload() {
    float currentReadBytes = currentReadCount / 1048576f;
    float totalSizeBytes = appInfo.apkSize / 1048576f;
    if (currentReadBytes > 1) {
      updateDownloadText(R.string.cancel_percent, String.format("%.2f", currentReadBytes), String
          .format("%.2f", totalSizeBytes));
    } else {
      currentReadBytes = currentReadCount / 1024f;
      updateDownloadText(R.string.cancel_percent_kb, String.format("%.2f", currentReadBytes), String
          .format("%.2f", totalSizeBytes));
    }
    isDownloading = false;
    installBtn.setBackgroundResource(R.drawable.read_btn_bg);
    installBtn.setTextColor(Color.WHITE);
    installBtn.setText(getString(R.string.download_app));
    isPauseThread = false;
    isFirstLaunchDownloadThread = true;
  }

  /**
   * Resets the flags the same way as cancelDownload, so the user can start again, but shows the
   * fail text.
   */
  private void downloadFail() {
    DebugUtil.logVerbose(TAG, "downloadFail");
    downloadInfoTv.setText(getString(R.string.download_fail));

    isDownloading = false;
    installBtn.setBackgroundResource(R.drawable.read_btn_bg);
    installBtn.setTextColor(Color.WHITE);
    installBtn.setText(getString(R.string.download_app));
    isPauseThread = false;
    isFirstLaunchDownloadThread = true;
  }

  /**
   * Sets isDownloaded and leaves the first-launch flag false, so later taps install instead of
   * downloading; the installer opens at once.
   */
  private void downloadSuccess() {
    DebugUtil.logVerbose(TAG, "downloadSucess then install");
    installBtn.setText(getString(R.string.install_app));

    isDownloading = false;
    installBtn.setBackgroundResource(R.drawable.read_btn_bg);
    installBtn.setTextColor(Color.WHITE);

    downloadInfoTv.setText(getString(R.string.download_finish));
    isDownloaded = true;
    isFirstLaunchDownloadThread = false;
    installApp();
  }

  /**
   * Re-checks on return, for example from the system installer, so the button switches to launch
   * once the package is present.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (appInfo != null) {
      appInstalledOrNot(appInfo.packageName.trim());
      appDownloadedOrNot();
      setInstallBtnState();
    }
  }

  private void installApp() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // A file URI with the APK MIME type asks the system to open the package installer for the
    // downloaded file.
    intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
    RecommendAppActivity.this.startActivity(intent);

  }

  private void updateDownloadText(int resId, String arg1, String arg2) {
    // Resource strings take two %s arguments and are then parsed as HTML, so they may carry
    // markup.
    String text = String.format(getText(resId).toString(), arg1, arg2);
    Spanned showedText = Html.fromHtml(text);
    downloadInfoTv.setText(showedText);
  }

  /**
   * Creates the cache directory if it is missing and builds the name from the app name and
   * version, for example "Foo_v3.apk". Taking getName() keeps only the last path segment of that
   * name. The path is computed once per activity.
   */
  private void initDownloadFileDir() {
    if (appInfo != null) {
      File cacheDir = new File(SystemUtils.getDiskCacheDir(getApplicationContext(), "download"));
      if (!cacheDir.exists()) {
        cacheDir.mkdirs();
      }

      if (downloadFile == null) {
        String fileName = new File(String.format("%1$s_v%2$d.apk", appInfo.name,
            appInfo.versionNumber)).getName();
        downloadFile = new File(cacheDir.getAbsolutePath(), fileName);
      }
    }

  }

  /**
   * A package counts as installed when getPackageInfo finds it; NameNotFoundException means
   * absent. The result is both stored and returned.
   */
  private boolean appInstalledOrNot(String uri) {

    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
      isInstalled = true;
    } catch (NameNotFoundException e) {
      isInstalled = false;
    }

    return isInstalled;
  }

  private void appDownloadedOrNot() {
    // The file counts as downloaded only when its length equals apkSize exactly, so a partial file
    // reads as not downloaded.
    if (appInfo != null && downloadFile.exists() && downloadFile.length() == appInfo.apkSize) {
      isDownloaded = true;
    } else {
      isDownloaded = false;
    }

  }

  /**
   * Priority: installed, then downloaded, then downloading, then idle.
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts a running worker, which checks the interrupt flag on each chunk and
    // stops.
    threadExecutor.shutdownNow();
    threadExecutor = null;
  }

  /**
   * Streams the URL into the file and reports through the handler: 0 carries a byte count, and the
   * negative codes mark the final outcome.
   */
  static class DownloadThread implements Runnable {
    public static final int DOWNLOADING = 0;
    public static final int SUCCESS_DOWNLOAD = -1;
    public static final int FAIL_DOWNLOAD = -2;
    public static final int CANCEL_DOWNLOAD = -3;
    private String downloadUrl;
    private Handler mHandler;
    private File file;
    private WeakReference<RecommendAppActivity> wrContext;

    public DownloadThread(String downloadUrl, Handler mHandler, File file,
        WeakReference<RecommendAppActivity> wrContext) {
      super();
      this.downloadUrl = downloadUrl;
      this.mHandler = mHandler;
      this.file = file;
      this.wrContext = wrContext;
    }

    @Override
    public void run() {

      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      HttpURLConnection urlConnection = null;
      InputStream input = null;
      OutputStream output = null;
      byte data[] = new byte[16384];

      // A JVM system property, so it turns off HTTP keep-alive for the whole process, not only
      // this connection.
      System.setProperty("http.keepAlive", "false");
      // If the activity has already been collected, the thread does nothing and sends no message.
      RecommendAppActivity mContext = wrContext.get();
      if (mContext != null) {
        WakeLock wakeLock = null;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        try {
          // A partial wake lock keeps the CPU running while the screen is off; the finally block
          // releases it.
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
          wakeLock.acquire();
          long totalRead = 0;
          URL url = new URL(downloadUrl);
          urlConnection = (HttpURLConnection) url.openConnection();
          DebugUtil.logVerbose(TAG, "" + urlConnection.getResponseCode());
          // Only when the first response code is 206 and the file already has bytes does the count
          // start from the existing length and a Range property get set.
          if (urlConnection.getResponseCode() == 206) {
            if (file.length() > 0) {
              urlConnection.setRequestProperty("Range", file.length() + "-");
              totalRead += file.length();
              DebugUtil.logVerbose(TAG, "file.length()=" + file.length());
            }
          }
          input = new BufferedInputStream(urlConnection.getInputStream());
          // The stream is opened without append, so the file is written from its start.
          output = new BufferedOutputStream(new FileOutputStream(file));
          int count;
          int countIgrone = 0;
          // read returns -1 at end of stream, which ends the loop; each chunk first checks the
          // pause flag and the thread's interrupt status and breaks if either is set.
          while ((count = input.read(data)) > 0) {
            if (!mContext.isPauseThread && !Thread.currentThread().isInterrupted()) {
              output.write(data, 0, count);
              totalRead += count;
              DebugUtil.logVerbose(TAG, "total read  count=" + totalRead);
              // only every tenth chunk is reported to the UI
              if (countIgrone % 10 == 0) {
                publishProgress(totalRead);
              }
              countIgrone++;
            } else {
              break;
            }

          }
          output.flush();
          DebugUtil.logVerbose(TAG, "" + totalRead);
          // Sends the final count, because the last chunks may not have fallen on a tenth-chunk
          // report.
          publishProgress(totalRead);
          // The flags are read again to tell a break (cancel) from a natural end of stream
          // (success).
          if (!mContext.isPauseThread && !Thread.currentThread().isInterrupted()) {
            finishDownlad();
            mContext.isDownloaded = true;
          } else {
            cancelDownload();
          }
        } catch (IOException e) {
          // An I/O failure sends FAIL_DOWNLOAD after clearing every pending message, so no stale
          // progress lands after it.
          e.printStackTrace();
          failDownload();
        } finally {
          if (urlConnection != null) {
            urlConnection.disconnect();
          }

          if (input != null) {
            try {
              input.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          if (output != null) {
            try {
              output.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          if (wakeLock != null) {
            wakeLock.release();
          }
        }
      }
    }

    private void cancelDownload() {
      // Removes only earlier cancel messages, so a queued progress update still reaches the UI
      // before the reset.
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

    private void publishProgress(long totalRead) {
      // Drops any message still queued before posting, so the UI handles only the latest count.
      mHandler.removeCallbacksAndMessages(null);
      Message newMsg = mHandler.obtainMessage(DOWNLOADING);
      newMsg.obj = totalRead;
      mHandler.sendMessage(newMsg);
    }

  }

  /**
   * Holds the activity weakly so queued messages do not keep it alive; messages that arrive after
   * it has been collected are ignored.
   */
  private static class DownloadHandler extends Handler {

    private WeakReference<RecommendAppActivity> weakRef;

    public DownloadHandler(WeakReference<RecommendAppActivity> weakRef) {
      super();
      this.weakRef = weakRef;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      RecommendAppActivity mContext = weakRef.get();
      if (mContext != null) {
        mContext.upDateDownloadInfo(msg);
      }
    }

  }

}
