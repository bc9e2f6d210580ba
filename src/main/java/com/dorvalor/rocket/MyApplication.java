/*
 * Application class that keeps process-wide state in static fields: the signed-in user and product
 * loaded from the local database at startup, the screen size, and the id of the update download
 * being tracked. onCreate starts the third-party SDKs, publishes INSTANCE, and loads the user and
 * product rows on a background task. If no UUID was found, it falls back to the Wi-Fi MAC address.
 * The image worker is built lazily once BaseActivity has measured the screen.
 * registerDownloadReceiver waits for the completion broadcast whose id matches downloadId, then
 * opens update.apk in the installer.
 */
package com.dorvalor.rocket;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.AlertUpdateActivity.DownloadAsyncTask;
import com.dorvalor.rocket.consume.ConsumeManager;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.imagecache.ImageCache;
import com.dorvalor.rocket.imagecache.ImageFetcher;
import com.dorvalor.rocket.imagecache.ImageWorker;
import com.dorvalor.rocket.pojo.Product;
import com.dorvalor.rocket.pojo.User;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.File;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	/**
	 * -1 means the screen has not been measured yet; BaseActivity.initActionBar fills both sizes
	 * on its first run and then calls initImageWorker.
	 */
	public static int sScreenWidth = -1;
	public static int sScreenHeight = -1;
	public static long UID = 0;
	public static String UUID = null;
	public static String PHONENUM = null;
	public static int qubi = 0;
	public static String nickName = null;
	public static long pid = -1;
	public static int remainQuantity = 0;
	public static long expireDate = 0;
	public static long balancesyncTime = -1;
	public static String activity = null;
	public static MyApplication INSTANCE = null;
	/**
	 * Compared against the id in each completion broadcast. AlertUpdateActivity sets it either to
	 * the DownloadManager enqueue id or to DownloadAsyncTask.UPDATE_ID (1000).
	 */
	public static long downloadId = 1;
	public ImageWorker imageWorker;
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Holds at most one registered receiver; it is null when none is registered.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		TCAgent.init(this);
		CommonUtils.init(getApplicationContext());
		JPushInterface.init(this);
		INSTANCE = this;
		// The statics are written on a worker thread, so code that reads them before this task
		// finishes sees the defaults declared above.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Cursor cursor = DbService.query("user", User.PROJECTION,
						null, null, null);
				// Only the first row of each table is used; an empty table leaves the defaults in
				// place.
				if (cursor.moveToFirst()) {
					User user = new User(cursor);
					UID = user.uid;
					UUID = user.uuid;
					PHONENUM = user.phoneNum;
					qubi = user.qubi;
					nickName = user.nickName;
					DebugUtil.verbose(TAG, "database has user detail");
				}
				cursor.close();

				cursor = DbService.query("product",
						Product.PROJECTION, null, null, null);
				if (cursor.moveToFirst()) {
					Product product = new Product(cursor);
					pid = product.id;
					remainQuantity = product.remainQuantity;
					expireDate = product.expire_time;
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the main thread after the rows are loaded; with no stored user, or a
				// stored null uuid, UUID is filled from the Wi-Fi MAC.
				if (UUID == null) {
					getLocalMacAddress();
				}
			}

		}.execute();
		new InitAsyncTask().execute();
	}
	
	/**
	 * Static nested task, so it keeps no reference to the enclosing Application.
	 */
	private static class InitAsyncTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			ConsumeManager.initWhenApplicationStart();
			return null;
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself available; a missing
	 * ConnectivityManager gives false.
	 */
	public boolean netAvailable() {
		boolean netSataus = false;
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager != null) {
			NetworkInfo networkInfo = cwjManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				netSataus = true;
			}
		}
		return netSataus;
	}

	/**
	 * Once UUID is non-null it is returned as cached and Wi-Fi is never queried again.
	 */
	public String getLocalMacAddress() {
		if (UUID != null) {
			return UUID;
		} else {
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			UUID = info.getMacAddress();
			return UUID;
		}

	}

	public String getModel() {
		String model = Build.MODEL;
		if (model == null)
			model = "Unknown_model";
		int sdk = Build.VERSION.SDK_INT;
		// The SDK level is appended before spaces are removed, e.g. model "Nexus 5" on SDK 19
		// gives "Nexus519".
		return new StringBuilder(String.valueOf(model)).append(sdk).toString()
				.replace(" ", "");
	}

	/**
	 * Expects sScreenWidth to be measured already; the null check makes repeated calls do nothing.
	 */
	public void initImageWorker() {
		DebugUtil.verbose(TAG, "initImageWorker()");
		if (imageWorker == null) {
			// Cover size scales with a 160x213 cell on a 720-pixel-wide screen; a 1080-pixel
			// screen gives 240x319.
			int imageWidth = sScreenWidth * 160 / 720;
			int imageHeight = sScreenWidth * 213 / 720;
			final String IMAGE_CACHE_DIR = "cover_cache";
			ImageCache.ImageCacheParams paramsloudiu = new ImageCache.ImageCacheParams(
					IMAGE_CACHE_DIR);
			// Room for 50 covers at 4 bytes per pixel, e.g. 160*213*4*50 = 6,816,000 bytes at
			// width 720.
			paramsloudiu.memCacheSize = imageWidth * imageHeight * 4 * 50;
			paramsloudiu.diskCacheSize = 1024 * 1024 * 30;
			imageWorker = new ImageFetcher(this, imageWidth, imageHeight);
			imageWorker.setLoadingImage(R.drawable.cover_loading);
			imageWorker.setImageCache(ImageCache.findOrCreateCache(this,
					paramsloudiu));
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// imageWorker stays null until initImageWorker runs, hence the guard.
		if (imageWorker != null) {
			imageWorker.getImageCache().clearCaches();
		}
	}

	public void registerDownloadReceiver() {
		// Drops any earlier receiver first, so repeated calls never leave two registered.
		unRegisterDownloadReceiver();
		final IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long reference = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Broadcasts for other downloads, and those without the extra (read as -1), are
				// ignored and the receiver stays registered.
				if (downloadId == reference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(
							Uri.fromFile(new File(getExternalFilesDir("update"),
									"update.apk")),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					// Unregistering after launching the installer makes the receiver fire only
					// once per registration.
					unRegisterDownloadReceiver();
					// Only set by the fallback downloader's broadcast, whose progress notification
					// must then be cancelled by hand.
					if (intent.getBooleanExtra(
							AlertUpdateActivity.EXTRA_IS_FROM_NOTIFICATION,
							false)) {
						MyApplication.this.removeNotification();
					}
				}

			}
		};
		registerReceiver(receiver, filter);
	}

	protected void removeNotification() {
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyManager.cancel(DownloadAsyncTask.UPDATE_ID);
	}

	public void unRegisterDownloadReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

}
