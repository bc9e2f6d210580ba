/*
 * Shows an update prompt whose text and download URL come from the launching intent, and on
 * confirmation fetches the new APK. If external storage is unavailable it opens
 * SdcardNotAvailableActivity instead. On API 9 and up it hands the URL to the system
 * DownloadManager, or to any app that can view the URL when that service is missing; below API 9
 * it runs DownloadAsyncTask, which streams the file itself and drives a custom progress
 * notification. The DownloadManager and task paths both target update.apk in the app's external
 * "update" directory and store an id in CartoonApplication.downloadId before registering the
 * application's download receiver. In onCreate it reads the text colour and size of a throwaway
 * system notification so the custom notification can match them.
 */
package com.dorvalor.rocket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**更新弹出框
 */
public class AlertUpdateActivity extends Activity implements View.OnClickListener{

	/**
	 * Intent extra keys read in onCreate: the APK download URL and the text shown in the
	 * update_info view.
	 */
	public static final String EXTRA_UPDATEURL = "extra_updateurl";
	public static final String EXTRA_UPDATEINFO ="extra_updateinfo";
	private static final String TAG = "AlertUpdateActivity"; 
	
	/**
	 * Put as true on the completion broadcast that DownloadAsyncTask attaches to its finished
	 * notification.
	 */
	public static final String EXTRA_IS_FROM_NOTIFICATION = "extra_is_from_notification";
	
	
	private Button mBtnCancel;
	private Button mBtnOk;
	
	/**
	 * Read once in onCreate and used unchanged by every download branch; it is null if the
	 * launching intent lacks the extra.
	 */
	private String mUpdateUrl;
	
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugUtil.logVerbose(TAG, "onCreate");
		
		setContentView(R.layout.alert_update);
		
		// setFinishOnTouchOutside exists only from API 11, hence the guard; with it the prompt can
		// be dismissed only through its buttons.
		if(Build.VERSION.SDK_INT >= 11){
			setFinishOnTouchOutside(false);
		}
		
		mBtnCancel = (Button)findViewById(R.id.cancel);
		mBtnOk = (Button)findViewById(R.id.update);
		
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		
		mUpdateUrl = getIntent().getStringExtra(EXTRA_UPDATEURL);
		DebugUtil.logVerbose(TAG, "updateurl==" + mUpdateUrl);
		
		String updateInfo = getIntent().getStringExtra(EXTRA_UPDATEINFO);
		((TextView)findViewById(R.id.update_info)).setText(updateInfo);
		
		
		
		// Must run before any click can start DownloadAsyncTask, because the task's onPreExecute
		// reads getTextColor and getTextSize.
		extractColors();
		
	}
	
	@Override
	public void onClick(View v) {
		DebugUtil.logVerbose(TAG, "onClick");
		if (v.getId() == R.id.cancel){
			//关闭提示框
			finish();
			
		}
		else if (v.getId() == R.id.update)
		{
			
			// Every download branch below needs external storage, so this check comes first and
			// opens a separate screen instead of downloading.
			if(!DorvalorStorageManager.isSdcardAvailable())
			{
				Intent intent = new Intent();
				intent.setClass(this, SdcardNotAvailableActivity.class);
				startActivity(intent);
			}
			else
			{
				// DownloadManager is available only from API 9; older devices fall through to the
				// hand-written DownloadAsyncTask.
				if(Build.VERSION.SDK_INT>=9){
					//执行下载
					DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
					if(dm !=null)
					{
						Uri uri = Uri.parse(mUpdateUrl);
						DownloadManager.Request request = new DownloadManager.Request(uri);
						request.setTitle(getString(R.string.update_title));
						request.setDescription(getString(R.string.update_info));
						// setNotificationVisibility was added in API 11, so older devices keep the
						// request's default notification behaviour.
						if(Build.VERSION.SDK_INT>=11)
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
						
						// Clears any earlier update.apk at the same path that
						// setDestinationInExternalFilesDir targets below.
						File updateFile = new File(getExternalFilesDir("update"), "update.apk");
						if (updateFile.exists())
						{
							updateFile.delete();
						}
						
						request.setDestinationInExternalFilesDir(this, "update", "update.apk");
						// The enqueue id is stored in the application-wide field before the
						// receiver is registered, the same order DownloadAsyncTask uses.
						long id = dm.enqueue(request);
						CartoonApplication.downloadId = id;
						CartoonApplication.mGlobalApplicationContext.registerDownloadReceiver();
					}
					else
					{
						//其他浏览器下载
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(mUpdateUrl));
						startActivity(intent);
					}
					// The prompt closes in both sub-branches once the download or viewer has been
					// handed off.
					finish();
				}
				else
				{
					// The activity itself is passed as the context; the task casts it back to
					// AlertUpdateActivity for the notification colours, so it must be started from
					// here.
					new DownloadAsyncTask(this).execute(mUpdateUrl);
					finish();
				}
				
			}
					
		}
	}
	
	/**
	 * Streams the first URL argument into update.apk and posts one notification under UPDATE_ID
	 * that shows progress on each read. The result is always null. The context must be an
	 * AlertUpdateActivity, or onPreExecute fails on its casts.
	 */
	public static class DownloadAsyncTask extends AsyncTask<String, Integer, Long>{
		Context context;
		Notification notification;
		RemoteViews remoteViews;
		NotificationManager notifyManager;
		/**
		 * Created in the constructor, so it is bound to the thread that builds the task (the UI
		 * thread here); the error toasts posted from doInBackground run there.
		 */
		Handler handler;
		
		/**
		 * Fixed id used both for the progress notification and as the download id stored in
		 * CartoonApplication.
		 */
		public final static int UPDATE_ID = 1000;  
		
		public DownloadAsyncTask(Context context){
			super();
			this.context = context;
			notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
			handler = new Handler();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
			//设置Notification
			remoteViews = new RemoteViews(context.getPackageName(),R.layout.customize_notification_layout);
			remoteViews.setImageViewResource(R.id.status_icon,
					android.R.drawable.stat_sys_download);
			remoteViews.setTextViewText(R.id.notification_title,
					context.getString(R.string.update_title));
			remoteViews.setTextViewText(R.id.notification_info,
					context.getString(R.string.update_info));
			
			// Applies the colour and size that extractColors captured. The string "setTextSize"
			// makes RemoteViews call TextView.setTextSize(float), which takes sp, matching the sp
			// value recurseGroup computed.
			remoteViews.setTextColor(R.id.notification_title, ((AlertUpdateActivity)context).getTextColor());
			remoteViews.setFloat(R.id.notification_title,
					  "setTextSize",((AlertUpdateActivity)context).getTextSize());
			
			remoteViews.setTextColor(R.id.notification_info, ((AlertUpdateActivity)context).getTextColor());
			remoteViews.setFloat(R.id.notification_info,
					  "setTextSize",((AlertUpdateActivity)context).getTextSize());
			
			notification = new Notification(
					android.R.drawable.stat_sys_download,
					context.getString(R.string.update_title),
					System.currentTimeMillis());
			// An empty intent serves as the content intent while downloading. FLAG_NO_CLEAR keeps
			// the notification from being cleared until doInBackground replaces the intent or the
			// error path cancels it.
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentIntent = pendingIntent;
			notification.contentView = remoteViews;

		}


		@Override
		protected Long doInBackground(String... url) {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				DebugUtil.logVerbose(TAG, "url==" + url[0]);
				URL apkUrl = new URL(url[0]);			
				HttpURLConnection connection = (HttpURLConnection) apkUrl.openConnection();
				// getContentLength returns -1 when the server sends no length; the percentage text
				// below is then skipped.
				int length = connection.getContentLength();
				DebugUtil.logVerbose(TAG, "apk size=" + length + "bytes");
				
				//创建文件
				File updateFile = new File(context.getExternalFilesDir("update"), "update.apk");
				if (!updateFile.exists())
				{
					// Only the parent directories are created here; FileOutputStream below creates
					// the file or truncates an existing one.
					updateFile.getParentFile().mkdirs();
    			}
				byte[] data = new byte[16384];
				int count;
				int sumCount = 0;
				fos = new FileOutputStream(updateFile);
				is = connection.getInputStream();
				// Progress is posted before each chunk is written, so it shows the bytes saved so
				// far: with length 50000 and sumCount 32768 the text is 32768*100/50000 = 65%. The
				// 100L makes the product long, so a 30,000,000-byte file does not overflow int.
				while((count = is.read(data)) != -1){
					remoteViews.setProgressBar(R.id.pb, length, sumCount, false);
					if (length > 0) {
						remoteViews.setTextViewText(R.id.notification_info,sumCount*100L / length + "%");
					}
					// Reposts the notification once per read of up to 16384 bytes.
					notifyManager.notify(UPDATE_ID, notification);
					fos.write(data, 0, count);
					sumCount+=count;
					DebugUtil.logVerbose(TAG, "write bytes size=" + sumCount);
				}
				// After the last chunk, the text and icon switch to the finished state.
				remoteViews.setTextViewText(R.id.notification_info,context.getString(R.string.download_finish));
				remoteViews.setImageViewResource(R.id.status_icon,android.R.drawable.stat_sys_download_done);
				
				//获取到下载任务的ID  
	            CartoonApplication.downloadId = UPDATE_ID;  
	            //注册一个广播  
	            CartoonApplication.mGlobalApplicationContext.registerDownloadReceiver();
	            
	            // Mimics DownloadManager's completion broadcast, carrying UPDATE_ID and the
	            // from-notification flag, so tapping the finished notification sends it to the
	            // receiver registered just above.
	            Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) UPDATE_ID);  
	            intent.putExtra(AlertUpdateActivity.EXTRA_IS_FROM_NOTIFICATION, true);  
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
                notification.contentIntent = pendingIntent;  
                notifyManager.notify(UPDATE_ID, notification);  
				
				return null;
			} catch (MalformedURLException e) {
				// Both failure branches post to the handler, so the toast and the notification
				// cancel run on its thread rather than the background thread.
				e.printStackTrace();
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(context, context.getString(R.string.download_error), Toast.LENGTH_SHORT).show();
						SystemUtils.cancelNotification(context, UPDATE_ID);
					}
				});
			} catch (IOException e) {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(context, context.getString(R.string.download_error), Toast.LENGTH_SHORT).show();
						SystemUtils.cancelNotification(context, UPDATE_ID);
					}
				});
			} finally{
				// The input stream is closed only when the output stream was opened, and in the
				// same try, after fos.
				if (fos != null) {
					try {
						fos.close();						
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Does nothing beyond the superclass; all completion and error handling happens inside
		 * doInBackground.
		 */
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}
		
		
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Reports pause and resume to the Umeng analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Title text set on a probe notification so recurseGroup can find the TextView that displays
	 * it.
	 */
	private static final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
	/**
	 * Stays null until extractColors runs; a non-null value makes later extractColors calls return
	 * at once.
	 */
	private Integer notification_text_color = null;
	
	/**
	 * Depth-first search for the first TextView whose text equals the marker. It records that
	 * view's colour and its size converted from px to sp by dividing by scaledDensity; 33 px at
	 * scaledDensity 3.0 gives 11. It returns true so enclosing calls stop searching.
	 */
	private boolean recurseGroup(ViewGroup gp) {
		final int count = gp.getChildCount();

		for (int i = 0; i < count; i++) {
			if (gp.getChildAt(i) instanceof TextView) {
				final TextView text = (TextView) gp.getChildAt(i);
				final String szText = text.getText().toString();

				if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
					notification_text_color = text.getTextColors()
							.getDefaultColor();
					notification_text_size = text.getTextSize();
					
					DisplayMetrics metrics = new DisplayMetrics();
					// "window" is the value of Context.WINDOW_SERVICE.
					WindowManager systemWM = (WindowManager) getSystemService("window");
					systemWM.getDefaultDisplay().getMetrics(metrics);
					notification_text_size = notification_text_size/metrics.scaledDensity;
					
					return true;
				}

			} else if (gp.getChildAt(i) instanceof ViewGroup) {
				if (recurseGroup((ViewGroup) gp.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Default size in sp, kept when the marker view is not found or the probe throws.
	 */
	private float notification_text_size = 11;
	private void extractColors() {
		if (notification_text_color != null) {
			return;
		}
		try {
			// Builds the platform's standard notification content view with the marker as its
			// title, then inflates it into a throwaway LinearLayout so recurseGroup can walk real
			// TextViews.
			RemoteViews ntfView = new Notification.Builder(this).setContentTitle(COLOR_SEARCH_RECURSE_TIP)
					.setContentText("Utest").createContentView();

			LinearLayout group = new LinearLayout(this);
			ViewGroup event = (ViewGroup) ntfView.apply(this, group);

			if (!recurseGroup(event)) {
				// Use default
				notification_text_color = android.R.color.black;
			}

			// Detaches the inflated probe views once the search is done.
			group.removeAllViews();

		} catch (Exception e) {
			// Use default
			notification_text_color = android.R.color.black;
		}
	}

	/**
	 * Both getters are read by DownloadAsyncTask.onPreExecute through a cast of its context.
	 */
	public float getTextSize(){
		return notification_text_size;
	}
	public Integer getTextColor() {
		return this.notification_text_color;
	}
}
