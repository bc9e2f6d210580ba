/*
 * Schedules episode downloads. DownloadItems wait in an insertion-ordered map keyed by id, and
 * startDownloadThread moves them into the in-progress map, one running at a time. When
 * dequeueDownload retires an item, the listener writes the outcome to the episode and album tables
 * and messages every registered Handler. The next queued item then starts, and once nothing is in
 * progress ConsumeManager.nextTask resumes purchasing. The static init must run first, on a thread
 * with a Looper, because it creates the toast and auto-restart Handlers; the queue maps are
 * guarded by the instance's monitor.
 */
package com.dorvalor.rocket.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.consume.ConsumeManager;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.RocketDownloadProvider;
import com.dorvalor.rocket.util.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DownloadManager {
    /**
     * Result codes for enqueueDownload.
     */
    public static final int ENQUEUE_SUCCESS = 1;
    public static final int ENQUEUE_QUEUEISFULL = 2;
    public static final int ENQUEUE_FAILURE = 3;
    public static final int ENQUEUE_ALREADY_INQUEUE = 4;
    /**
     * enqueueDownload refuses new items once 500 are waiting.
     */
    private static final int MAX_DOWNLOADNUN_INQUEUE = 500;
    private static final int MAX_DOWNLOADINPROGRESS_ALLOWED = 1;// 最多同时下载1集

    /**
     * WHAT_SHOW_TOAST and WHAT_AUTO_RESTART are handled by the static handlers built in init, and
     * the other codes go to registered handlers.
     */
    public static final int WHAT_SHOW_TOAST = 100;
    public static final int WHAT_AUTO_RESTART = 200;
    public static final int WHAT_DOWNLOAD_SIZEDCHANED = 20;
    public static final int WHAT_DOWNLOAD_COMPLETE = 21;
    public static final int WHAT_DOWNLOAD_EXCEPTION = 24;
	public static final int WHAT_NET_ERROR = 25;

    /**
     * Scanned and re-enqueued by the auto-restart handler, always while holding its own lock.
     */
    private static final ArrayList<DownloadItem> mPausedList = new ArrayList<DownloadItem>();

    private static final DownloadManager mDownloadManager = new DownloadManager();
    private static final String TAG = "com.dorvalor.rocket.download.DownloadManager";
    /**
     * Guards the swap of mHandlers in registerHandler and unregisterHandler, but the broadcast
     * loops read the array without it.
     */
    private static final Object HANDLER_LOCK = new Object();
    public static DownloadManager getInstance() {
        return mDownloadManager;
    }

    /**
     * Last item handed to a DownloadThread. It is not cleared when that download ends, and
     * pauseDownloadByEpisodeId compares against it.
     */
    private static DownloadItem mCurrentDownloadItem = null;

    private static Handler sMsgbroadcastHandler;
    private static Handler sAutoStartHandler;
    /**
     * Waiting downloads, iterated in insertion order so the oldest enqueued item starts first.
     */
    private final LinkedHashMap<Long, DownloadItem> mDownloadsQueue = new LinkedHashMap<Long, DownloadItem>();
    /**
     * Items handed to a thread and not yet retired by dequeueDownload; hasDownloadNow tests
     * whether this map is empty.
     */
    private final HashMap<Long, DownloadItem> mDownloadsInProgress = new HashMap<Long, DownloadItem>();
    /**
     * Registered receivers, replaced by a new array on every change rather than modified in place.
     */
    private Handler[] mHandlers = new Handler[0];

    public void registerHandler(Handler _handler) {
        // Copies the array into one that is one slot longer and appends the handler. Registering
        // the same handler twice gives it two slots, so it receives each message twice.
        Handler[] handlers = new Handler[mHandlers.length + 1];
    	synchronized(HANDLER_LOCK) {
	        System.arraycopy(mHandlers, 0, handlers, 0, mHandlers.length);
	        handlers[handlers.length - 1] = _handler;
	        mHandlers = handlers;
    	}
    }

    public void unregisterHandler(Handler _handler) {
    	if (mHandlers == null || mHandlers.length < 1) {
    	    return;
    	}
        // Copies every other handler into an array one slot shorter, stopping when it is full: [A,
        // B, C] without B becomes [A, C].
        Handler[] handlers = new Handler[mHandlers.length - 1];
        synchronized(HANDLER_LOCK) {
	        int count = 0;
	        for (Handler handler : mHandlers) {
	        	if (count == handlers.length) break;
	        	if (handler != _handler) {
	        		handlers[count++] = handler;
	        	}
	        }
	        mHandlers = handlers;
        }
    }

    public static void init() {
        // Shows a long toast whose text is the string resource id in arg1; storageError posts
        // these.
        sMsgbroadcastHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case WHAT_SHOW_TOAST:
                    Toast.makeText(MyApplication.INSTANCE,
                            MyApplication.INSTANCE.getString(msg.arg1),
                            Toast.LENGTH_LONG).show();
                    break;
                }
            };
        };

        sAutoStartHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case WHAT_AUTO_RESTART:
                    // Rescheduling first keeps the 180-second cycle running even when the network
                    // is unavailable.
                    sAutoStartHandler.sendEmptyMessageDelayed(
                            WHAT_AUTO_RESTART, 180 * 1000);
                    if (MyApplication.INSTANCE
                            .netAvailable()) {
                        // 筛选下载任务就好了
                        synchronized (mPausedList) {
                            for (DownloadItem item : mPausedList) {
                            	// Items with control 200, the value pauseDownload sets, are
                            	// skipped. Items in status 3 or 4 are reset to status 1 with
                            	// control 202 and re-enqueued.
                            	if (item.control != 200 &&
                                        (item.status == 4 ||
                                         item.status == 3)) {
                                    item.status = 1;
                                    item.control = 202;
                                    DownloadManager.getInstance()
                                            .enqueueDownload(item);
                                }
                            }
                        }
                    }
                    break;
                }
            };
        };

        // First auto-restart scan runs 180 seconds after init.
        sAutoStartHandler.sendEmptyMessageDelayed(WHAT_AUTO_RESTART,
                180 * 1000);
        // 修复下没下完的集数
        ContentValues values = new ContentValues();
        // Provider rows left in _status 3 are set back to 1 before any row is read.
        values.put("_status", 1);
        MyApplication
                .INSTANCE
                .getContentResolver()
                .update(RocketDownloadProvider.CONTENT_URI, values,
                        "_status=3",
                        null);

        Cursor cursor = MyApplication
                .INSTANCE
                .getContentResolver()
                .query(RocketDownloadProvider.CONTENT_URI, null, null, null,
                        "_id asc");
        // Only the first row, the lowest _id, becomes a DownloadItem and is enqueued, and an empty
        // table enqueues nothing.
        if (cursor.moveToFirst()) {
            DownloadItem item = new DownloadItem(cursor);
            DownloadManager.getInstance().enqueueDownload(item);
            cursor.moveToNext();
        }
        cursor.close();

    }

    /**
     * Records a retired download's outcome in the database, then sends arg1 episodeId and arg2
     * albumId to every registered handler.
     */
    private final DownloadStatusChangeListener mDownloadStatusChangeListener = new DownloadStatusChangeListener() {

        @Override
        public void onDownloadFinish(final DownloadItem item) {
        	ContentValues values = new ContentValues();
            // The episode gets download_status 8 and its album gets local 1. values is cleared
            // between the two updates so the episode column is not written to the album row.
            values.put("download_status", 8);
            DbService.update("episode", values, "eid="
                    + item.episodeId, null);
            values.clear();
            values.put("local", 1);
            DbService.update("album", values, "album_id="
                    + item.albumId, null);
            for (int i = 0; i < mHandlers.length; i++) {
            	if (mHandlers[i] != null) {
            		Message msg = mHandlers[i].obtainMessage(WHAT_DOWNLOAD_COMPLETE);
            		msg.arg1 = item.episodeId;
            		msg.arg2 = item.albumId;
            		mHandlers[i].sendMessage(msg);
            	}
            }
        }

        @Override
        public void onDownloadError(final DownloadItem item) {
        	ContentValues values = new ContentValues();
            // Failure sets download_status 7 and leaves the album untouched.
            values.put("download_status", 7);
            DbService.update("episode", values, "eid="
                    + item.episodeId, null);
            for (int i = 0; i < mHandlers.length; i++) {
            	if (mHandlers[i] != null) {
            		Message msg = mHandlers[i].obtainMessage(WHAT_DOWNLOAD_EXCEPTION);
            		msg.arg1 = item.episodeId;
            		msg.arg2 = item.albumId;
            		mHandlers[i].sendMessage(msg);
            	}
            }
        }

    };

    /**
     * 判断是否可以再添加队列
     */
    public synchronized boolean isQueueFull() {
        return mDownloadsQueue.size() >= MAX_DOWNLOADNUN_INQUEUE;
    }

    /**
     * 添加待下载的任务
     */
    public synchronized int enqueueDownload(DownloadItem downloadItem) {
        // A full queue is reported before the duplicate check. Duplicates are detected by id in
        // the waiting queue only, so an id already in progress is accepted again.
        if (mDownloadsQueue.size() >= MAX_DOWNLOADNUN_INQUEUE) {
            return ENQUEUE_QUEUEISFULL;
        }
        if (mDownloadsQueue.containsKey(downloadItem.id)) {
            return ENQUEUE_ALREADY_INQUEUE;
        } else {
            mDownloadsQueue.put(downloadItem.id, downloadItem);
            // Offline, the item stays queued but onDownloadError marks the episode 7 and notifies
            // handlers, and ENQUEUE_SUCCESS is still returned.
            if (MyApplication.INSTANCE.netAvailable()) {
                startDownloadThread();
            } else {
                mDownloadStatusChangeListener.onDownloadError(downloadItem);
            }
            return ENQUEUE_SUCCESS;
        }
    }

    private synchronized void startDownloadThread() {
        Iterator<Long> it = mDownloadsQueue.keySet().iterator();
        // 先记录已启动的id，遍历结束后再从队列中移除
        ArrayList<Long> ids = new ArrayList<Long>();
        // With the limit of 1, queue {7, 9} and nothing running starts only 7, and 9 waits until
        // dequeueDownload calls this again.
        while (mDownloadsInProgress.size() < MAX_DOWNLOADINPROGRESS_ALLOWED
        		&& it.hasNext()) {
            Long id = it.next();
            ids.add(id);
            DownloadItem downloadItem = mDownloadsQueue.get(id);
            mDownloadsInProgress.put(id, downloadItem);
            // Status 2 marks an item handed to a thread.
            downloadItem.status = 2;
            new DownloadThread(MyApplication.INSTANCE, downloadItem).start();
            mCurrentDownloadItem = downloadItem;

        }
        // Removing after the loop avoids a ConcurrentModificationException from changing the map
        // under its live key iterator.
        for (Long id : ids) {
            mDownloadsQueue.remove(id);
        }
    }

    /**
     * 判断是否还在下载
     */
    public synchronized boolean hasDownloadNow() {
        return mDownloadsInProgress.size() > 0;
    }

    public synchronized void pauseDownload(long downoadId) {
        DownloadItem item = mDownloadsInProgress.get(downoadId);
        if (item == null) {
            item = mDownloadsQueue.get(downoadId);
        }
        if (item != null) {
            // Only the control flag is set. A running item stays in mDownloadsInProgress, and a
            // waiting one is removed from the queue below.
            item.control = 200;
        }

        mDownloadsQueue.remove(Long.valueOf(downoadId));
    }

    public synchronized void pauseDownloadByEpisodeId(long episodeId) {
        // Acts only when the episode matches the last started item, so a queued but not yet
        // started episode is not paused here.
        if (mCurrentDownloadItem != null
                && mCurrentDownloadItem.episodeId == episodeId) {
            pauseDownload(mCurrentDownloadItem.id);
        }
    }

    public synchronized void resumeDownloadByEpisodeId(long episodeId) {
        Cursor cursor = MyApplication
                .INSTANCE
                .getContentResolver()
                .query(RocketDownloadProvider.CONTENT_URI, 
                        null,
                        "episodeid=" + episodeId,
                        null,
                        null);
        // A matching provider row is rebuilt and enqueued, subject to the full and duplicate
        // checks. With no row, the episode gets download_status 2 and handlers receive
        // WHAT_NET_ERROR for it.
        if (cursor.moveToFirst()) {
            DownloadItem item = new DownloadItem(cursor);
            enqueueDownload(item);
        } else {
            ContentValues values = new ContentValues();
            values.put("download_status", 2);
            DbService.update("episode", values, "eid="
                    + episodeId, null);
            onNetError(episodeId);
        }
        cursor.close();

    }

    public synchronized boolean hasDownloadInQueue(long id) {
        return mDownloadsQueue.containsKey(id)
                || mDownloadsInProgress.containsKey(id);
    }

    // 触发下一集下载
    public synchronized void dequeueDownload(long id) {
    	DebugUtil.verbose(TAG, "dequeueDownload");
        // Ids not in progress skip the listener and startDownloadThread, but nextTask may still
        // run below.
        if (mDownloadsInProgress.containsKey(id)) {
            DownloadItem item = mDownloadsInProgress.remove(Long.valueOf(id));
            // Status 5 counts as finished, and any other status is reported as an error.
            if (item.status == 5) {
                mDownloadStatusChangeListener.onDownloadFinish(item);
            } else {
                mDownloadStatusChangeListener.onDownloadError(item);
            }
            startDownloadThread();
        }
        // With one download allowed, this is true only when no queued item was started, so
        // purchases wait until the download queue is empty.
        if (mDownloadsInProgress.isEmpty()) {
        	DebugUtil.verbose(TAG, "consumeManager nextTask");
        	ConsumeManager.nextTask();
        }
    }

    /**
     * Needs init to have run, since sMsgbroadcastHandler is created there, and the toast appears
     * on init's thread.
     */
    public void storageError(int resid) {
        Message msg = sMsgbroadcastHandler.obtainMessage(WHAT_SHOW_TOAST);
        msg.arg1 = resid;
        sMsgbroadcastHandler.sendMessage(msg);
    }

    public void onNetError(long episodeId) {
        for (int i = 0; i < mHandlers.length; i++) {
        	if (mHandlers[i] != null) {
        		Message msg = mHandlers[i].obtainMessage(WHAT_NET_ERROR);
        		// The long id is narrowed to int, so ids above Integer.MAX_VALUE wrap.
        		msg.arg1 = (int) episodeId;
        		mHandlers[i].sendMessage(msg);
        	}
        }
    }

    public void onBuySuccess(long episodeId) {

    }

    public void sizeChanged(DownloadItem item) {
        for (int i = 0; i < mHandlers.length; i++) {
        	if (mHandlers[i] != null) {
        		Message msg = mHandlers[i].obtainMessage(WHAT_DOWNLOAD_SIZEDCHANED);
        		msg.arg1 = item.episodeId;
        		// Percent done, truncated: 512 of 2048 bytes gives 25. A totalBytes of 0 makes the
        		// float division Infinity or NaN, which the cast turns into Integer.MAX_VALUE or
        		// 0.
        		msg.arg2 = (int) (item.currentBytes * 100.0F / item.totalBytes);
        		mHandlers[i].sendMessage(msg);
        	}
        }
    }

}
