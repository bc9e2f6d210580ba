/*
 * Queues episode downloads on a single-thread executor, so they run one at a time, and tracks each
 * task in three shared collections: taskList for every queued or running task, runningTaskList for
 * tasks that reported starting, and futureHashMap for the Future used to cancel a queued task.
 * Start intents mark episodes pending through the content provider off the main thread, then
 * submit tasks. Pause intents cancel queued futures or ask running tasks to pause. The service
 * passes itself to each task as its TaskCallback, and every end callback clears the task from all
 * three collections, broadcasts the album's state and stops the service once taskList is empty.
 */
package com.dorvalor.rocket.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.asynctask.NotifyDownloadFinishedTask;
import com.dorvalor.rocket.db.DatabaseHelper;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.receiver.StorageReceiver;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.LightedGreenRoom;
import com.dorvalor.rocket.util.NetworkConnectivityListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements TaskCallback {
	private static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Reused by every status write in this class; each write clears it first so a column from an
	 * earlier write is not carried over.
	 */
	private final ContentValues contentValue = new ContentValues();

	/**
	 * Sent as ALBUM_STATE_EXTRA by broadcastNotRunning when an album has no episode left at status
	 * 1 or 2.
	 */
	public static final int NOT_DOWNLOADING = 1;
	public static final int DOWNLOADING = 0;

	public static final String START_A_TASK_ACTION = "com.dorvalor.rocket.add.task";
	public static final String PAUSE_TASK_ACTION = "com.dorvalor.rocket.pause.task";
	public static final String CANCEL_TASK_ACTION = "com.dorvalor.rocket.cancel.task";

	public final static String START_MULTIPLE_TASK_ACTION = "com.dorvalor.rocket.add.multiple.task";
	public final static String RESUME_A_TASK_ACTION = "com.dorvalor.rocket.resume.task";
	public final static String RESUME_MULTIPLE_TASK_ACTION = "com.dorvalor.rocket.resume.multiple.task";
	public final static String PAUSE_ALL_TASK_ACTION = "com.dorvalor.roket.pause.all.task";
	public final static String CHECK_DATABASE_ACTION = "com.dorvalor.roket.check.database.action";

	public static final String ALBUM_ID_EXTRA = "album_id";
	public static final String ALBUM_STATE_EXTRA = "album_state";

	public static final String PAUSE_TASK_EPISODE_EXTRA = "pause_task_episode";
	public static final String PAUSE_TASK_ALBUMS_EXTRA = "pause_task_album";
	public static final String ADD_TASK_EXTRA = "add_task_episode";
	public static final String ALBUM_STATUS_ACTION = "com.dorvalor.rocket.album.status";

	/**
	 * Keyed by the task object, so lookups with a newly built task depend on how
	 * ConsumeAndDownloadTask defines equals and hashCode; an entry lives from submission until a
	 * pause cancels it or an end callback removes it.
	 */
	private volatile ConcurrentHashMap<Runnable, Future> futureHashMap = new ConcurrentHashMap<Runnable, Future>();
	/**
	 * Every task submitted and not yet ended or dropped by a pause; stopServiceIfNecessary stops
	 * the service only when this is empty.
	 */
	private volatile CopyOnWriteArrayList<Runnable> taskList = new CopyOnWriteArrayList<Runnable>();
	/**
	 * Filled by taskStarted; tasks in here are paused through pauseDownload rather than by
	 * cancelling their Future.
	 */
	private volatile CopyOnWriteArrayList<Runnable> runningTaskList = new CopyOnWriteArrayList<Runnable>();

	private static final int CORE_POOL_SIZE = 1;
	private static final int MAX_POOL_SIZE = 1;

	private LinkedBlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * One core and one maximum thread with an unbounded queue, so downloads run strictly one after
	 * another while the rest wait in mBlockingQueue; the zero keep-alive has no effect because the
	 * only thread is a core thread.
	 */
	private ThreadPoolExecutor threadManagerService = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0, TimeUnit.NANOSECONDS, mBlockingQueue);

	private NetworkConnectivityListener mNetworkConnectivityListener;

	public static final String ADD_TASK_EPISODE_ARRAY_EXTRA = "add_task_episode_array";

	public static final String ADD_TASK_ALBUM_NAME_EXTRA = "album_name";
	public static final String ADD_TASK_ALBUM_ID_EXTRA = "album_id";

	private Handler mHandler;
	/**
	 * Code under which mHandler is registered with the connectivity listener; handleMessage
	 * ignores the message and always rescans.
	 */
	private final static int NETWORK_CHANGE = 1;
	public static volatile boolean isMobileTipHandled = false;
	private StorageReceiver mReceiver;

	private NotificationService mNotificationService;

	/**
	 * Runs on the main thread through mHandler and reports the current network to each running
	 * task; a running task whose Future was already removed from futureHashMap is skipped.
	 */
	protected void networkChange() {
		for (Runnable task : runningTaskList) {
			ConsumeAndDownloadTask consumeAndDownloadTask = (ConsumeAndDownloadTask) task;
			if (futureHashMap.containsKey(consumeAndDownloadTask)) {
				NetworkConnectivityListener.State state = mNetworkConnectivityListener.getState();
				// network codes: 102 disconnected, 101 mobile, 100 wifi, 98 other
				if (state == NetworkConnectivityListener.State.NOT_CONNECTED) {
					consumeAndDownloadTask.networkChanged(102);
				} else {
					NetworkInfo info = mNetworkConnectivityListener.getNetworkInfo();
					// Connected state with missing or unavailable network info is reported the
					// same way as no connection.
					if (info != null && info.isAvailable()) {
						int type = info.getType();
						if (ConnectivityManager.TYPE_MOBILE == type) {
							consumeAndDownloadTask.networkChanged(101);
						} else if (ConnectivityManager.TYPE_WIFI == type) {
							consumeAndDownloadTask.networkChanged(100);
						} else {
							consumeAndDownloadTask.networkChanged(98);
						}
					} else {
						consumeAndDownloadTask.networkChanged(102);
					}
				}
			}
		}
	}

	private Handler toastHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		DebugUtil.logVerbose(TAG, "onCreate");
		LightedGreenRoom.setup(getApplicationContext());
		LightedGreenRoom.s_registerClient();

		// Created on the main thread, since onCreate runs there, and handed to every task built by
		// this service.
		toastHandler = new Handler();

		// Also bound to the main looper, so network-change messages are handled one at a time and
		// networkChange never overlaps itself.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				networkChange();
			}
		};

		mNetworkConnectivityListener = NetworkConnectivityListener.getNetWorkListener();
		mNetworkConnectivityListener.startListening(getApplicationContext());
		mNetworkConnectivityListener.registerHandler(mHandler, NETWORK_CHANGE);

		mNotificationService = NotificationService.getInstance();

		registerStorageReceiver();
	}

	/**
	 * Registers StorageReceiver for two app-defined storage actions for the life of the service;
	 * onDestroy unregisters it.
	 */
	private void registerStorageReceiver() {
		mReceiver = new StorageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dorvalor.rocket.storage.unmounted");
		intentFilter.addAction("com.dorvalor.rocket.storage.insufficient");
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");

		// Shutdown refuses new submissions, but tasks already queued would still run, which is why
		// StopAllTask then cancels their futures.
		threadManagerService.shutdown();

		// Runs after the service is torn down and touches only tasks that have not started, so a
		// download in progress is left to end through its callbacks.
		new StopAllTask().execute();

		LightedGreenRoom.s_unRegisterClient();

		mNetworkConnectivityListener.unregisterHandler(mHandler);
		mHandler = null;
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	/**
	 * Cancels every queued task that has a Future, resets its episode to status 3 and drops it
	 * from taskList, then broadcasts one paused event listing the affected album ids and a
	 * not-running check per album.
	 */
	public class StopAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			HashSet<Integer> albumIdSet = new HashSet<Integer>();
			for (Runnable runnable : taskList) {
				ConsumeAndDownloadTask consumeAndDownloadTask = (ConsumeAndDownloadTask) runnable;
				if (!runningTaskList.contains(consumeAndDownloadTask)) {
					if (futureHashMap.containsKey(consumeAndDownloadTask)) {
						Future future = futureHashMap.get(consumeAndDownloadTask);
						futureHashMap.remove(consumeAndDownloadTask);
						if (future != null) {
							future.cancel(true);
						}
						runnables.add(consumeAndDownloadTask);
						// A set, so each album gets a single not-running broadcast however many of
						// its episodes were queued.
						albumIdSet.add((int) consumeAndDownloadTask.mEpisode.albumId);

						contentValue.clear();
						contentValue.put("download_status", 3);
						getContentResolver().update(EpisodeContentProvider.CONTENT_URI, contentValue, "eid=" + consumeAndDownloadTask.mEpisode.eid,
								null);
					}
				}
			}
			taskList.removeAll(runnables);

			Intent intent = new Intent("com.dorvalor.rocket.receiver.task.paused");
			intent.putExtra("album_ids_extra", albumIdSet.toArray());
			sendBroadcast(intent);

			for (Integer id : albumIdSet) {
				broadcastNotRunning(id);
			}
			return null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugUtil.logVerbose(TAG, "onStartCommand");
		String action = intent.getAction();
		// Both actions carry a list of episodes of one album plus its name and id; a missing or
		// empty list does nothing.
		if (START_MULTIPLE_TASK_ACTION.equals(action) || RESUME_MULTIPLE_TASK_ACTION.equals(action)) {
			@SuppressWarnings("unchecked")
			final ArrayList<EpisodeEntity> episodeEntitys = (ArrayList<EpisodeEntity>) intent.getSerializableExtra(ADD_TASK_EPISODE_ARRAY_EXTRA);
			final String albumName = intent.getStringExtra(ADD_TASK_ALBUM_NAME_EXTRA);
			final int albumId = intent.getIntExtra(ADD_TASK_ALBUM_ID_EXTRA, 0);
			if (episodeEntitys != null && episodeEntitys.size() > 0) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Marks every episode pending inside one transaction; on SQLException the
						// step returns early, yet onPostExecute still runs and the tasks are
						// queued anyway.
						SQLiteDatabase writableDatabase = null;
						try {
							writableDatabase = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
							writableDatabase.beginTransaction();
							for (EpisodeEntity episodeEntity : episodeEntitys) {
								paddingEpisode(episodeEntity);
							}
							writableDatabase.setTransactionSuccessful();
						} catch (SQLException sqlException) {
							return null;
						} finally {
							writableDatabase.endTransaction();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Runs on the main thread; an episode is only submitted when no Future
						// exists for an equal task, so repeat requests for a queued episode are
						// skipped, while the toast and notification still use the size of the
						// whole list.
						for (final EpisodeEntity episodeEntity : episodeEntitys) {
							final ConsumeAndDownloadTask task = new ConsumeAndDownloadTask(episodeEntity, getApplicationContext(), DownloadService.this, toastHandler);
							Future future = futureHashMap.get(task);
							if (future == null) {
								Future submit = threadManagerService.submit(task);
								futureHashMap.putIfAbsent(task, submit);
								taskList.addIfAbsent(task);
								sendBroadcast(task, "com.dorvalor.rocket.receiver.task.padding");
							}
						}
						Toast.makeText(getApplicationContext(), getString(R.string.download_added), Toast.LENGTH_SHORT).show();
						notificationForNewDownload(albumName, episodeEntitys.size(), albumId);
					}
				}.execute();
			}
		} else if (PAUSE_TASK_ACTION.equals(action)) {
			pauseATask(intent);
		} else if (RESUME_A_TASK_ACTION.equals(action) || START_A_TASK_ACTION.equals(action)) {
			// Single start and resume are handled alike; the Future check happens before the
			// database write, and putIfAbsent keeps the first Future stored for an equal task.
			final EpisodeEntity episodeEntity = (EpisodeEntity) intent.getSerializableExtra(ADD_TASK_EXTRA);
			final ConsumeAndDownloadTask task = new ConsumeAndDownloadTask(episodeEntity, getApplicationContext(), this, toastHandler);
			Future future = futureHashMap.get(task);
			if (future == null) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						paddingEpisode(episodeEntity);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						Future submit = threadManagerService.submit(task);
						futureHashMap.putIfAbsent(task, submit);
						taskList.addIfAbsent(task);
						sendBroadcast(task, "com.dorvalor.rocket.receiver.task.padding");
					}
				}.execute();
			}
		} else if (CANCEL_TASK_ACTION.equals(action)) {

		} else if (PAUSE_ALL_TASK_ACTION.equals(action)) {
			// The album ids arrive as an Integer list and are copied into an array to fit the
			// varargs AsyncTask parameter.
			ArrayList<Integer> extras = intent.getIntegerArrayListExtra(PAUSE_TASK_ALBUMS_EXTRA);
			final Integer[] array = new Integer[extras.size()];
			extras.toArray(array);
			new PauseAlbumsAsyncTask().execute(array);
		} else if (CHECK_DATABASE_ACTION.equals(action)) {
			new CheckDataBaseTask().execute();
		}
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed unless a new intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Resets every episode at status 1 or 2 to 3 in one transaction on the raw episode table, then
	 * stops the service if taskList is empty.
	 */
	public class CheckDataBaseTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			DebugUtil.logVerbose(TAG, "CheckDataBaseTask");
			SQLiteDatabase writableDatabase = null;
			try {
				writableDatabase = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
				writableDatabase.beginTransaction();
				contentValue.clear();
				contentValue.put("download_status", 3);
				writableDatabase.update("episode", contentValue, "download_status=2 or download_status=1", null);
				writableDatabase.setTransactionSuccessful();
			} catch (SQLException sqlException) {
				return null;
			} finally {
				writableDatabase.endTransaction();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopServiceIfNecessary();
		}
	}

	/**
	 * Pauses whole albums in three passes: reset rows of albums with no task, cancel queued tasks
	 * of those albums, then ask their running tasks to pause.
	 */
	public class PauseAlbumsAsyncTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Album ids with no task in taskList have their episodes still at status 1 or 2 reset
			// to 3, matched on the album_id column.
			for (Integer id : params) {
				boolean out = true;
				for (Runnable runnable : taskList) {
					ConsumeAndDownloadTask consumeAndDownloadTask = (ConsumeAndDownloadTask) runnable;
					if (consumeAndDownloadTask.mEpisode.albumId == id) {
						out = false;
						break;
					}
				}
				if (out) {
					DebugUtil.logVerbose(TAG, "episode id==" + id + " status is wrong,not running now");
					contentValue.clear();
					contentValue.put("download_status", 3);
					getContentResolver().update(EpisodeContentProvider.CONTENT_URI, contentValue,
							"album_id=" + id + " and ( download_status=2 or download_status=1 )", null);
				}
			}
			// Queued tasks of the requested albums are cancelled through their Future, reset to
			// status 3 and collected for removal from taskList after the loop.
			ArrayList<Runnable> runnables = new ArrayList<Runnable>();
			for (Runnable runnable : taskList) {
				ConsumeAndDownloadTask consumeAndDownloadTask = (ConsumeAndDownloadTask) runnable;
				int albumId = (int) consumeAndDownloadTask.mEpisode.albumId;
				if (hasIdInGroup(albumId, params)) {
					if (!runningTaskList.contains(consumeAndDownloadTask)) {
						if (futureHashMap.containsKey(consumeAndDownloadTask)) {
							DebugUtil.logVerbose(TAG, "future hash map contains");
							Future future = futureHashMap.get(consumeAndDownloadTask);
							futureHashMap.remove(consumeAndDownloadTask);
							if (future != null) {
								future.cancel(true);
							}
							runnables.add(consumeAndDownloadTask);
							contentValue.clear();
							contentValue.put("download_status", 3);
							getContentResolver().update(EpisodeContentProvider.CONTENT_URI, contentValue, "eid=" + consumeAndDownloadTask.mEpisode.eid,
									null);
						}
					}
				}
			}
			// Running tasks only get pauseDownload; they stay in all three collections until they
			// report back through a callback, which keeps the service alive until then.
			for (Runnable runnable : runningTaskList) {
				ConsumeAndDownloadTask consumeAndDownloadTask = (ConsumeAndDownloadTask) runnable;
				int albumId = (int) consumeAndDownloadTask.mEpisode.albumId;
				if (hasIdInGroup(albumId, params)) {
					consumeAndDownloadTask.pauseDownload();
				}
			}
			taskList.removeAll(runnables);
			Intent intent = new Intent("com.dorvalor.rocket.receiver.task.paused");
			intent.putExtra("album_ids_extra", params);
			sendBroadcast(intent);

			// Checked for every requested id; an album that still has an episode at status 1 or 2
			// gets no not-running broadcast.
			for (Integer id : params) {
				broadcastNotRunning(id);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopServiceIfNecessary();
		}

	}

	/**
	 * Builds a task only for lookup; when the episode is running, the matching instance is fetched
	 * from runningTaskList so pauseDownload reaches the task actually downloading.
	 */
	private void pauseATask(Intent intent) {
		EpisodeEntity episodeEntity = (EpisodeEntity) intent.getSerializableExtra(PAUSE_TASK_EPISODE_EXTRA);
		if (episodeEntity != null) {
			ConsumeAndDownloadTask task = new ConsumeAndDownloadTask(episodeEntity, getApplicationContext(), this, toastHandler);
			if (runningTaskList.contains(task)) {
				task = (ConsumeAndDownloadTask) runningTaskList.get(runningTaskList.indexOf(task));
				task.pauseDownload();
			} else {
				// A queued or unknown episode is dropped from the queue, its Future cancelled, and
				// its row set to status 3 even when no task was found.
				if (taskList.contains(task)) {
					taskList.remove(task);
				}
				if (futureHashMap.containsKey(task)) {
					DebugUtil.logVerbose(TAG, "future hash map contains");
					Future future = futureHashMap.get(task);
					futureHashMap.remove(task);
					if (future != null) {
						future.cancel(true);
					}
				}
				contentValue.clear();
				contentValue.put("download_status", 3);
				getContentResolver().update(EpisodeContentProvider.CONTENT_URI, contentValue, "eid=" + task.mEpisode.eid, null);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: returning null means clients cannot bind.
		return null;
	}

	/**
	 * Called by a task when it begins; from then on a pause goes through pauseDownload instead of
	 * Future.cancel.
	 */
	@Override
	public void taskStarted(ConsumeAndDownloadTask task) {
		DebugUtil.logVerbose(TAG, task.toString() + " running");
		runningTaskList.add(task);
	}

	/**
	 * Each end callback removes the task from all three collections and calls
	 * LightedGreenRoom.s_leave once for it before broadcasting and possibly stopping the service.
	 */
	@Override
	public void taskCanceled(ConsumeAndDownloadTask task) {
		futureHashMap.remove(task);
		taskList.remove(task);
		runningTaskList.remove(task);
		LightedGreenRoom.s_leave();
		sendBroadcast(task, "com.dorvalor.rocket.receiver.task.paused");
		broadcastNotRunning((int) task.mEpisode.albumId);
		stopServiceIfNecessary();
	}

	@Override
	public void taskDownloading(ConsumeAndDownloadTask task) {
		sendBroadcast(task, "com.dorvalor.rocket.receiver.task.downloading");
	}

	@Override
	public void taskFinished(ConsumeAndDownloadTask task) {
		futureHashMap.remove(task);
		taskList.remove(task);
		runningTaskList.remove(task);
		LightedGreenRoom.s_leave();
		sendBroadcast(task, "com.dorvalor.rocket.receiver.task.finished");
		// True only when no episode of the album remains at status 1 or 2; for example, if two
		// other episodes of the album are still at status 2 the count is 2 and no notification is
		// made.
		boolean needNotify = broadcastNotRunning((int) task.mEpisode.albumId);
		if (needNotify) {
			notificationForDownloadFinished(task.mAlbum);
		}
		// Runs for every finished task, whether or not the album notification was made.
		new NotifyDownloadFinishedTask(this).execute(task.mEpisode.albumId);
		stopServiceIfNecessary();
	}

	@Override
	public void taskStartFailed(ConsumeAndDownloadTask task) {
		futureHashMap.remove(task);
		taskList.remove(task);
		runningTaskList.remove(task);
		LightedGreenRoom.s_leave();
		sendBroadcast(task, "com.dorvalor.rocket.receiver.task.start.failed");
		broadcastNotRunning((int) task.mEpisode.albumId);
		stopServiceIfNecessary();
	}

	@Override
	public void taskFailed(ConsumeAndDownloadTask task) {
		futureHashMap.remove(task);
		taskList.remove(task);
		runningTaskList.remove(task);
		LightedGreenRoom.s_leave();
		sendBroadcast(task, "com.dorvalor.rocket.receiver.task.failed");
		broadcastNotRunning((int) task.mEpisode.albumId);
		stopServiceIfNecessary();
	}

	/**
	 * Checks taskList rather than runningTaskList, so the service stays up while any task is
	 * queued or still running after a pause request.
	 */
	private void stopServiceIfNecessary() {
		if (taskList.size() == 0) {
			stopSelf();
		}
	}

	/**
	 * Album-level event: receivers get only the episode's album id under album_id_extra, not which
	 * episode changed.
	 */
	private void sendBroadcast(ConsumeAndDownloadTask task, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("album_id_extra", task.mEpisode.albumId);
		sendBroadcast(intent);
	}

	/**
	 * The album id goes into the bundle as a String; count is the number of episodes in the
	 * request.
	 */
	protected void notificationForNewDownload(String albumName, int count, int albumId) {
		String title = getString(R.string.download_tip_title);
		String content = getString(R.string.download_tip_content, albumName, count);
		Bundle bundle = new Bundle();
		bundle.putString("album_id", String.valueOf(albumId));
		bundle.putString("album_name", albumName);
		bundle.putBoolean("is_from_notification", true);
		mNotificationService.makeNotificationNewDownload(getApplicationContext(), R.drawable.icon, title, content, bundle);
	}

	/**
	 * Does nothing when the task carries no album.
	 */
	protected void notificationForDownloadFinished(AlbumEntity album) {
		if (album != null) {
			String title = getString(R.string.downloaded_title_content);
			String content = getString(R.string.downloaded_tip_content, album.name);
			Bundle bundle = new Bundle();
			bundle.putString("album_id", String.valueOf(album.albumId));
			bundle.putString("album_name", album.name);
			bundle.putBoolean("is_from_notification", true);
			mNotificationService.makeNotificationDownloadFinished(getApplicationContext(), R.drawable.icon, title, content, bundle);
		}
	}

	/**
	 * Counts the album's episodes at status 1 or 2; with none it broadcasts NOT_DOWNLOADING on
	 * ALBUM_STATUS_ACTION and returns true, otherwise it returns false without broadcasting, and
	 * the cursor is closed on both paths.
	 */
	public boolean broadcastNotRunning(int albumId) {
		Cursor query = DbService.query(getApplicationContext(), "episode", null,
				"album_id=" + albumId + " and ( download_status=2 or download_status=1 )", null, null);
		if (query.getCount() == 0) {
			query.close();
			Intent intent = new Intent(ALBUM_STATUS_ACTION);
			intent.putExtra(ALBUM_ID_EXTRA, albumId);
			intent.putExtra(ALBUM_STATE_EXTRA, NOT_DOWNLOADING);
			sendBroadcast(intent);
			return true;
		} else {
			query.close();
		}
		return false;
	}

	/**
	 * Linear scan comparing unboxed values; for example hasIdInGroup(5, 3, 5) returns true at the
	 * second element, and an empty ids array returns false.
	 */
	public static boolean hasIdInGroup(int id, Integer... ids) {
		boolean contains = false;
		for (Integer i : ids) {
			if (id == i) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Marks the episode as pending in the database; call off the main thread.
	 */
	public void paddingEpisode(EpisodeEntity episodeEntity) {
		if (episodeEntity != null) {
			contentValue.clear();
			contentValue.put("download_status", 2);
			getContentResolver().update(EpisodeContentProvider.CONTENT_URI, contentValue, "eid=" + episodeEntity.eid, null);
		}
	}

}
