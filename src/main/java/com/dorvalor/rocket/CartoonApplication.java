/*
 * Sets up app-wide services at process start: the image loader with its caches, preferences, push
 * messaging and storage. It also starts DownloadService with a check-database action. It keeps a
 * static reference to itself for code that needs a context without one at hand. For app updates,
 * registerDownloadReceiver listens for DownloadManager completions and, when the finished
 * download's id equals downloadId, opens the downloaded package for installation. It then
 * unregisters itself and may clear the download notification.
 */
package com.dorvalor.rocket;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.service.DeleteDownloadService;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;

import java.io.File;

/** The current app on the older one (MyApplication), whose state the older screens read. */
public class CartoonApplication extends MyApplication {

	public static CartoonApplication mGlobalApplicationContext; // 缓存全局上下文
	private static final String TAG =
			DebugUtil.makeTag(CartoonApplication.class);
	private BroadcastReceiver receiver=null;
	public String activity;
	/**
	 * The receiver compares the id of each ACTION_DOWNLOAD_COMPLETE broadcast with this value, so
	 * it must hold the update download's id for the install step to run.
	 */
	public static long downloadId=1;
	@Override
	public void onCreate() {
		super.onCreate();
		DebugUtil.logVerbose(TAG,"onCreate");
		mGlobalApplicationContext = this;
		initImageLoader();
		PrefsUtil.init(CartoonApplication.this);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		DorvalorStorageManager.getStorageManager().initStorage(this.getApplicationContext());
		checkDownloadDatabase();
	}
	
	
	/**
	 * Only sends the intent; whatever checking happens is done by DownloadService when it handles
	 * this action.
	 */
	private void checkDownloadDatabase()
	{
		DebugUtil.logVerbose(TAG,"checkDownloadDatabase()");
		Intent intent=new Intent(this,DownloadService.class);
		intent.setAction("com.dorvalor.roket.check.database.action");
		this.startService(intent);
	}
	

	private void initImageLoader() {

		// One cached size per image in memory, MD5-based disk cache file names, and LIFO order so
		// the most recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

	}
	
	
	@Override
	public void onTerminate()
	{
		DebugUtil.logVerbose(TAG,"onTerminate()");
		super.onTerminate();
		 stopAllService();
		 unRegisterDownloadReceiver();
	}
	
	private void stopAllService()
	{
		Intent intent=new Intent(this,DownloadService.class);
		stopService(intent);
		Intent deleteIntent=new Intent(this,DeleteDownloadService.class);
		stopService(deleteIntent);
	}
	
	
	public void registerDownloadReceiver()
	{
		// Unregistering first keeps at most one receiver registered, however many times this is
		// called.
		unRegisterDownloadReceiver();
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				long reference = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				if (downloadId == reference) {

					// open the downloaded update package for installation
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Points the system installer at update.apk in the app's external "update"
					// directory; the NEW_TASK flag is needed because the start is made from a
					// non-activity context.
					i.setDataAndType(
							Uri.fromFile(new File(getExternalFilesDir("update"),
									"update.apk")),
							"application/vnd.android.package-archive");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					// After the first matching completion the receiver removes itself, so later
					// completions are ignored until registerDownloadReceiver is called again.
					unRegisterDownloadReceiver();
					boolean fromNotification=intent.getBooleanExtra("extra_is_from_notification", false);
					if(fromNotification)removeNotification();
				}

			}

		};

		registerReceiver(receiver, filter);
	}
	
	
	public void unRegisterDownloadReceiver()
	{
		// The null check makes repeat calls harmless, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if(receiver!=null)
		{
			unregisterReceiver(receiver);	
			receiver=null;
		}
		
	}
	
    protected  void removeNotification()
    {	
    	 final NotificationManager n = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE);
         n.cancel( 1000);
    	
    }


}
