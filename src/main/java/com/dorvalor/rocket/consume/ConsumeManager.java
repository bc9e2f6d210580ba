/*
 * Keeps a process-wide FIFO of episodes waiting to be bought and starts a BuyAsyncTask for its
 * head. Adding or removing an episode writes its download_status to the episode table on a
 * background task, while the in-memory queue changes at once on the caller's thread. Purchases
 * start through startTaskIfNeed, which waits until DownloadManager has no download running. They
 * also start through nextTask, which DownloadManager calls once its in-progress set is empty. peek
 * never removes the head, so an episode stays queued until a removeEpisode call drops it.
 */
package com.dorvalor.rocket.consume;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.rocket.activity.DetailActivity;
import com.dorvalor.rocket.aynctask.BuyAsyncTask;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DownloadManager;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.PrefsUtil;

import java.util.LinkedList;

public class ConsumeManager {
    private static final String TAG = "ConsumeManager";

    private static LinkedList<Episode> sQueue = new LinkedList<Episode>();

    /**
     * Latest purchase task; its status decides whether startTaskIfNeed and buyEpisodeWithQubi may
     * start another.
     */
    public static BuyAsyncTask mBuyTask;

    public static DetailActivity mContext;

    public static boolean isShowingDialog = false;
    public static boolean showDialog = true;

    public static void addEpisode(final Episode e, DetailActivity context) {
    	DebugUtil.verbose(TAG, "addEpisode");
        mContext = context;
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContentValues cv = new ContentValues();
	            cv.put("download_status", e.state);
	            DbService.update("episode", cv, "eid="
	                    + e.episodeId, null);
				return null;
			}
		}.execute();
        // contains relies on Episode.equals, so re-adding an equal episode only rewrites its
        // database status.
        if (!sQueue.contains(e)) {
            sQueue.add(e);
        }
    }

    public static void removeEpisode(final long episodeId) {
    	new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContentValues cv = new ContentValues();
		        cv.put("download_status", 0);
		        DbService.update("episode", cv, "eid="
		                + episodeId, null);
				return null;
			}
		}.execute();
        // Only the first episode with a matching id leaves the queue, and the database row is
        // reset to 0 whether or not the id was queued.
        Episode removeEpisode = null;
        for (Episode e : sQueue) {
            if (e.episodeId == episodeId) {
                removeEpisode = e;
                break;
            }
        }
        sQueue.remove(removeEpisode);
    }

    /**
     * Runs only when the queue is empty. It rebuilds the queue in cursor order from episode rows
     * whose download_status is 1. Each row goes through addEpisode with a null activity, which
     * also sets mContext to null.
     */
    public static void initWhenApplicationStart() {
        // 还在等待购买的队列
        if (sQueue.isEmpty()) {
            Cursor cursor = DbService.query("episode",
                    Episode.PROJECTION, "download_status=1",
                    null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Episode e = new Episode(cursor);
                addEpisode(e, null);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            return;
        }
    }

    public static void removeEpisode(Episode e) {
        if (sQueue.contains(e)) {
            sQueue.remove(e);
        }
    }

    /**
     * A task that is cancelled or finished counts as idle, and an empty queue starts nothing.
     */
    public static void startTaskIfNeed() {
        // 如果没有正在下载的 没有在购买的，则开始购买
        if (!DownloadManager.getInstance().hasDownloadNow() &&
                (mBuyTask == null || mBuyTask.isCancelled() || mBuyTask.getStatus() == AsyncTask.Status.FINISHED)) {
                Episode e = sQueue.peek();
                if (e != null) {
                    buyEpisode(e);
                }
        }
    }

    public static void nextTask() {
    	DebugUtil.verbose("ConsumeManager", "next Ttask");
        Episode e = sQueue.peek();
        if (e != null) {
            buyEpisode(e);
        }
    }

    /**
     * 开启一个异步任务去购买一集
     * 
     */
    public static void buyEpisode(Episode e) {
        if (PrefsUtil.isFirstBuy()) {
            PrefsUtil.setIsFirstBuy(false);
        }
        // No check on the previous mBuyTask is made here; the reference is simply replaced by the
        // new task.
        mBuyTask = new BuyAsyncTask(e, false);
        mBuyTask.execute();
        DebugUtil.verbose("ConsumeManager", "task started");
    }

    /**
     * 开启一个异步任务去购买一集
     * 
     */
    public static void buyEpisodeWithQubi(long episodeId) {
        // Acts only when the given id is the queue head: with head 42, id 42 starts a task and id
        // 43 does nothing.
        Episode e = sQueue.peek();
        if (e != null && e.episodeId == episodeId) {
            Log.v(TAG, "buyEpisodeWithQubi");
            buyEpisodeWithQubi(e);
        }
    }

    public static void buyEpisodeWithQubi(Episode e) {
        // 如果没有正在进行的购买任务，则开始购买
        if (mBuyTask == null || mBuyTask.getStatus() == AsyncTask.Status.FINISHED) {
            Log.v(TAG, "buyEpisodeWithQubi start task");
            mBuyTask = new BuyAsyncTask(e, true);
            mBuyTask.execute();
        } else {
            Log.v(
                    TAG,
                    "buyEpisodeWithQubi not launch mBuyTask != null"
                            + (mBuyTask != null)
                            + "mBuyTask.getStatus() == Status.FINISHED"
                            + (mBuyTask.getStatus() == AsyncTask.Status.FINISHED));
        }
    }

    public static void clear() {
        // Clears only the in-memory queue; download_status values in the episode table are
        // untouched.
        if (sQueue != null && sQueue.size() > 0) {
            sQueue.clear();
        }
    }
}
