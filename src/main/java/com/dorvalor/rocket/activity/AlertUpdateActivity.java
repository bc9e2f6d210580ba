/*
 * Dialog-style activity that offers an app update, using the URL and description from its intent
 * extras. Cancel just closes it. Confirm on API 9+ enqueues a DownloadManager request into the
 * external "update/update.apk", stores the id in MyApplication.downloadId and registers the
 * application's completion receiver; without a DownloadManager it opens the URL in another app. On
 * older APIs DownloadAsyncTask streams the file itself and shows progress in a custom
 * notification. When that finishes, tapping the notification sends the same completion broadcast,
 * so both paths end in MyApplication's receiver. extractColors reads the system notification text
 * style, which the custom notification copies.
 */
package com.dorvalor.rocket.activity;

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

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AlertUpdateActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AlertUpdateActivity";
	private Button mBtnCancel;
	private Button mBtnOk;
	private String mUpdateUrl;
	public static final String EXTRA_UPDATEINFO = "extra_updateinfo";
	public static final String EXTRA_UPDATEURL = "extra_updateurl";
	public static final String EXTRA_IS_FROM_NOTIFICATION = "extra_is_from_notification";
	/**
	 * Null until extractColors runs; recurseGroup fills both fields, and the size stays at 11 if
	 * no sample text is found.
	 */
	private Integer notification_text_color = null;
	private float notification_text_size = 11;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.verbose(TAG, "onCreate");
		setContentView(R.layout.alert_update);
		// setFinishOnTouchOutside exists only from API 11; false keeps the dialog open when the
		// user touches outside it.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		mBtnCancel = (Button) findViewById(R.id.cancel);
		mBtnOk = (Button) findViewById(R.id.update);
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		mUpdateUrl = getIntent().getStringExtra(EXTRA_UPDATEURL);
		DebugUtil.verbose(TAG, "updateurl==" + mUpdateUrl);
		String updateInfo = getIntent().getStringExtra(EXTRA_UPDATEINFO);
		TextView update_info = (TextView) findViewById(R.id.update_info);
		update_info.setText(updateInfo);
		TCAgent.setReportUncaughtExceptions(true);
		// Must run before DownloadAsyncTask.onPreExecute, which reads getTextColor and getTextSize
		// from this activity.
		extractColors();
	}

	@Override
	public void onClick(View v) {
		DebugUtil.verbose(TAG, "onClick");
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.update) {

			// DownloadManager is available from API 9, so older devices take the manual task
			// below.
			if (Build.VERSION.SDK_INT >= 9) {
				DownloadManager dm = (DownloadManager) this
						.getSystemService(Context.DOWNLOAD_SERVICE);
				if (dm != null) {
					Uri uri = Uri.parse(mUpdateUrl);
					DownloadManager.Request request = new DownloadManager.Request(uri);
					request.setTitle(this.getString(R.string.update_title));
					request.setDescription(this.getString(R.string.update_info));
					if (Build.VERSION.SDK_INT >= 11) {
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					}
					File updateFile = new File(getExternalFilesDir("update"),
							"update.apk");
					// Removes a previous file so the new download can take the exact path that
					// MyApplication's receiver hands to the installer.
					if (updateFile.exists()) {
						updateFile.delete();
					}
					request.setDestinationInExternalFilesDir(this, "update",
							"update.apk");
					long id = dm.enqueue(request);
					// The id is stored before the receiver is registered so the completion
					// broadcast can be matched to this download.
					MyApplication.downloadId = id;
					MyApplication.INSTANCE.registerDownloadReceiver();
				} else {
					// No DownloadManager service: the URL is handed to whatever app handles it.
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(mUpdateUrl));
					this.startActivity(intent);
				}
				finish();
			} else {
				// The task keeps this activity as its context after finish(), and onPreExecute
				// casts it to AlertUpdateActivity, so it must be built with this activity.
				new DownloadAsyncTask(this).execute(mUpdateUrl);
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	/**
	 * Manual downloader for devices below API 9. It streams the APK into the same path, updates a
	 * custom notification per chunk, and reports errors via toasts posted to the main thread.
	 */
	public static class DownloadAsyncTask extends
			AsyncTask<String, Integer, Long> {
		Context context;
		RemoteViews remoteViews;
		NotificationManager notifyManager;
		Notification notification;
		public static final int UPDATE_ID = 1000;
		Handler handler;

		public DownloadAsyncTask(Context context) {
			super();
			this.context = context;
			notifyManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created on the calling (main) thread, so posted toasts run there rather than on the
			// background thread.
			handler = new Handler();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.customize_notification_layout);
			remoteViews.setImageViewResource(R.id.status_icon,
					android.R.drawable.stat_sys_download);
			remoteViews
					.setTextViewText(R.id.notification_title,
							context.getString(R.string.update_title));
			remoteViews.setTextViewText(R.id.notification_info,
					context.getString(R.string.update_info));
			remoteViews.setTextColor(R.id.notification_title,
					((AlertUpdateActivity) context).getTextColor());
			remoteViews.setFloat(R.id.notification_title, "setTextSize",
					((AlertUpdateActivity) context).getTextSize());
			remoteViews.setTextColor(R.id.notification_info,
					((AlertUpdateActivity) context).getTextColor());
			remoteViews.setFloat(R.id.notification_info, "setTextSize",
					((AlertUpdateActivity) context).getTextSize());
			notification = new Notification(
					android.R.drawable.stat_sys_download,
					context.getString(R.string.update_title),
					System.currentTimeMillis());
			// Empty intent while downloading; it is replaced with the completion broadcast once
			// the file is written.
			Intent intent = new Intent();

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// FLAG_NO_CLEAR keeps the notification until it is cancelled in code.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentIntent = pendingIntent;
			notification.contentView = remoteViews;
		}

		@Override
		protected Long doInBackground(String... params) {
			int sumCount = 0;
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				DebugUtil.verbose(TAG, "url==" + params[0]);
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// Can be -1 when the server sends no length; the percentage text is then skipped.
				final int length = urlConnection.getContentLength();
				DebugUtil.verbose(TAG, "apk size=" + length + "bytes");
				File updateFile = new File(
						context.getExternalFilesDir("update"), "update.apk");
				if (!updateFile.exists())
					updateFile.getParentFile().mkdirs();
				int count = 0;
				byte[] data = new byte[16 * 1024];
				fos = new FileOutputStream(updateFile);
				is = urlConnection.getInputStream();
				while ((count = is.read(data)) != -1) {
					// Progress is drawn before the chunk is written, so it shows bytes already
					// saved.
					remoteViews.setProgressBar(R.id.pb, length, sumCount, false);
					if (length > 0) {
						remoteViews.setTextViewText(
								R.id.notification_info,
								new StringBuilder(String.valueOf(sumCount * 100L / length))
										.append("%").toString());
					}
					// Re-posting under the same id updates the existing notification for every 16
					// KB chunk.
					notifyManager.notify(UPDATE_ID, notification);
					fos.write(data, 0, count);
					sumCount += count;
					DebugUtil.verbose(TAG, "write bytes size=" + sumCount);
				}
				remoteViews.setTextViewText(R.id.notification_info,
						context.getString(R.string.download_finish));
				remoteViews.setImageViewResource(R.id.status_icon,
						android.R.drawable.stat_sys_download_done);
				// Arms the application receiver for UPDATE_ID. Tapping the notification then
				// broadcasts that id with EXTRA_IS_FROM_NOTIFICATION set, which opens the
				// installer and cancels this notification.
				MyApplication.downloadId = UPDATE_ID;
				MyApplication.INSTANCE.registerDownloadReceiver();
				Intent i = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				i.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) UPDATE_ID);
				i.putExtra(EXTRA_IS_FROM_NOTIFICATION, true);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = pendingIntent;
				notifyManager.notify(UPDATE_ID, notification);
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Toasts need the main looper, so the error toast and notification cancel are
				// posted through the handler; 0 is the short toast length.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								context.getString(R.string.download_error), 0).show();
						CommonUtils.cancelNotification(context, UPDATE_ID);
					}
				});
			} catch (IOException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								context.getString(R.string.download_error), 0).show();
						CommonUtils.cancelNotification(context, UPDATE_ID);
					}
				});
			} finally {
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
			// Every path yields null and onPostExecute ignores the result.
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Depth-first search for the TextView showing COLOR_SEARCH_RECURSE_TIP. It returns true as
	 * soon as one is found, after storing its color and its size converted from pixels to sp. For
	 * example, 33 px at scaledDensity 3.0 gives 11.
	 */
	private boolean recurseGroup(ViewGroup gp) {
		final int count = gp.getChildCount();
		for (int i = 0; i < count; ++i) {
			if (gp.getChildAt(i) instanceof TextView) {
				TextView text = (TextView) gp.getChildAt(i);
				String szText = text.getText().toString();
				if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
					notification_text_color = text.getTextColors()
							.getDefaultColor();
					notification_text_size = text.getTextSize();
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) AlertUpdateActivity.this
							.getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					notification_text_size /= metrics.scaledDensity;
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

	// Inflates a default notification to read the system's notification text color and size.
	private void extractColors() {
		// Runs once per activity instance; later calls keep the stored values.
		if (notification_text_color == null) {
			try {
				// The sample string is set as the title so recurseGroup can locate the title view
				// in the inflated layout.
				Notification ntf = new Notification();
				ntf.setLatestEventInfo(this, COLOR_SEARCH_RECURSE_TIP, "Utest",
						null);
				LinearLayout group = new LinearLayout(this);
				ViewGroup event = (ViewGroup) ntf.contentView.apply(this, group);
				if (!recurseGroup(event)) {
					// Fallback when no matching view is found; the catch below does the same if
					// building or inflating fails.
					notification_text_color = android.R.color.black;
				}
				group.removeAllViews();
			} catch (Exception e) {
				notification_text_color = android.R.color.black;
			}
		}
	}

	/**
	 * Returned in sp, matching how setTextSize interprets the float passed through
	 * RemoteViews.setFloat.
	 */
	public float getTextSize() {
		return notification_text_size;
	}

	public Integer getTextColor() {
		return notification_text_color;
	}

	/**
	 * Marker text shared by extractColors and recurseGroup to identify the title view.
	 */
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";
}
