/*
 * Deletes downloaded album or episode files in the background. Each start intent with a delete
 * action becomes a DeleteTask on a single-thread executor, so tasks run one at a time in
 * submission order. Each task's Future is queued, and a cancel action interrupts the head of that
 * queue. The task reports back through deleteFinished or deleteCanceled, which broadcast the
 * outcome and drop the head. onCreate registers with LightedGreenRoom; onDestroy unregisters and
 * shuts the executor down.
 */
package com.dorvalor.rocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.LightedGreenRoom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class DeleteDownloadService extends Service implements
		DeleteServiceCallback {
	private static final String TAG = DeleteDownloadService.class
			.getSimpleName();
	public static final String DELETE_ALBUM_ACTION = "com.dorvalor.rocket.delete.album";
	public static final String DELETE_EPISODE_ACTION = "com.dorvalor.rocket.delete.episodes";
	public static final String CANCEL_DELETE_ACTION = "com.dorvalor.rocket.cancel.delete";
	public static final String DELETE_FINISHED_ACTION = "delete_finished_action";
	public static final String DELETE_CANCELED_ACTION = "delete_canceled_action";
	public static final String DELETE_ALBUM_IDS_EXTRA = "album_id_extra";
	public static final String DELETE_EPISODES_EXTRA = "episodes_extra";

	/**
	 * With one thread, tasks never overlap, and the head of futureQueue is the task running or
	 * next to run.
	 */
	private final ExecutorService threadManagerService = Executors
			.newSingleThreadExecutor();
	/**
	 * Holds one Future per submitted task, in the same order the executor runs them, so the
	 * callbacks can remove from the head.
	 */
	private final LinkedBlockingQueue<Future> futureQueue = new LinkedBlockingQueue<Future>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugUtil.logVerbose(TAG, "onCreate");
		LightedGreenRoom.setup(getApplicationContext());
		LightedGreenRoom.s_registerClient();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");
		LightedGreenRoom.s_unRegisterClient();
		threadManagerService.shutdown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		DebugUtil.logVerbose(TAG, "onStartCommand action==" + action);
		// The HashSet drops duplicate album ids. Passing a null episode set makes DeleteTask take
		// its album branch.
		if (DELETE_ALBUM_ACTION.equals(action)) {
			HashSet<Integer> ids = new HashSet<Integer>();
			ArrayList<Integer> list = intent
					.getIntegerArrayListExtra(DELETE_ALBUM_IDS_EXTRA);
			for (Integer integer : list) {
				ids.add(integer);
			}
			DeleteTask task = new DeleteTask(ids, null,
					getApplicationContext(), this);
			Future future = threadManagerService.submit(task);
			futureQueue.add(future);
		} else if (DELETE_EPISODE_ACTION.equals(action)) {
			// Passing a null album set makes DeleteTask take its episode branch.
			ArrayList<Integer> list = intent
					.getIntegerArrayListExtra(DELETE_EPISODES_EXTRA);
			HashSet<Integer> episodeSet = new HashSet<Integer>();
			for (Integer episode : list) {
				episodeSet.add(episode);
			}
			DeleteTask task = new DeleteTask(null, episodeSet,
					getApplicationContext(), this);
			Future future = threadManagerService.submit(task);
			futureQueue.add(future);
		} else if (CANCEL_DELETE_ACTION.equals(action)) {
			// Only the oldest queued task is cancelled; tasks queued after it still run.
			cancelDelete();
		}

		// START_NOT_STICKY stops the system from restarting the service with a null intent after
		// it is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void deleteFinished() {
		DebugUtil.logVerbose(TAG, "deleteFinished");
		LightedGreenRoom.s_leave();
		sendBroadcast(DELETE_FINISHED_ACTION);
		futureQueue.remove();
	}

	@Override
	public void deleteCanceled() {
		DebugUtil.logVerbose(TAG, "deleteCanceled()");
		LightedGreenRoom.s_leave();
		sendBroadcast(DELETE_CANCELED_ACTION);
		futureQueue.remove();
	}

	/**
	 * cancel(true) interrupts the worker thread. DeleteTask checks the flag only between items, so
	 * the item being deleted completes first.
	 */
	private void cancelDelete() {
		DebugUtil.logVerbose(TAG, "cancelDelete");
		Future current = futureQueue.peek();
		if (current != null) {
			current.cancel(true);
		}
	}

	/**
	 * The broadcast carries only the action string and no extras.
	 */
	private void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
}
