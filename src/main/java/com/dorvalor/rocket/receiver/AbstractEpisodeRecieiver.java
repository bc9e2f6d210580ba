/*
 * Base broadcast receiver for episode download task events. It holds the action string for each
 * task state and the extra keys for one or several album ids. Every received intent is handed to
 * the subclass.
 */
package com.dorvalor.rocket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AbstractEpisodeRecieiver extends BroadcastReceiver {

	public static final String TASK_PADDING_ACTION = "com.dorvalor.rocket.receiver.task.padding";
	public static final String TASK_STARTED_ACTION = "com.dorvalor.rocket.receiver.task.started";
	public static final String TASK_START_FAILED_ACTION = "com.dorvalor.rocket.receiver.task.start.failed";
	public static final String TASK_FAILED_ACTION = "com.dorvalor.rocket.receiver.task.failed";
	public static final String TASK_PAUSED_ACTION = "com.dorvalor.rocket.receiver.task.paused";
	public static final String TASK_DOWNLOADING_ACTION = "com.dorvalor.rocket.receiver.task.downloading";
	public static final String TASK_FINISHED_ACTION = "com.dorvalor.rocket.receiver.task.finished";
	/**
	 * album extras key
	 */
	public static final String ALBUM_ID_EXTRA = "album_id_extra";
	public static final String ALBUM_IDS_EXTRA = "album_ids_extra";

	@Override
	public void onReceive(Context context, Intent intent) {
		// No action filtering happens here, so handleAction gets every intent and must check the
		// action itself.
		handleAction(context, intent);

	}

	public abstract void handleAction(Context context, Intent intent);

}
