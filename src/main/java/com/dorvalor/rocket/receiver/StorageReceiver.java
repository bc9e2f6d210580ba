/*
 * Reacts to the two storage failure broadcasts that the download task sends. Each one opens a
 * screen explaining the problem and stops the download service, while every other action is only
 * logged.
 */
package com.dorvalor.rocket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvalor.rocket.SdcardNotAvailableActivity;
import com.dorvalor.rocket.StorageInsufficientActivity;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.DebugUtil;

public class StorageReceiver extends BroadcastReceiver {

	public static final String TAG = StorageReceiver.class.getSimpleName();

	/**
	 * ConsumeAndDownloadTask sends this for storage error code 1, and sends
	 * EXTERNAL_STORAGE_UNMOUNTED for code 5.
	 */
	public static final String INSUFFICIENT_STORAGE_ACTION = "com.dorvalor.rocket.storage.insufficient";

	public static final String EXTERNAL_STORAGE_UNMOUNTED = "com.dorvalor.rocket.storage.unmounted";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DebugUtil.logVerbose(TAG, action);
		// Both storage failures open an explanatory activity (in a new task: the context is the
		// service's) and then stop DownloadService, so downloads halt until storage is usable again.
		if (INSUFFICIENT_STORAGE_ACTION.equals(action)) {
			Intent activityIntent = new Intent(context,
					StorageInsufficientActivity.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
			Intent serviceIntent = new Intent(context, DownloadService.class);
			// stopService stops the service however many times it was started, so the whole
			// service stops, not just the task that failed.
			context.stopService(serviceIntent);
		} else if (EXTERNAL_STORAGE_UNMOUNTED.equals(action)) {
			Intent activityIntent = new Intent(context,
					SdcardNotAvailableActivity.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
			Intent serviceIntent = new Intent(context, DownloadService.class);
			context.stopService(serviceIntent);
		}
	}

}
