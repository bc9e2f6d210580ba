/*
 * Deletes downloaded episode files and resets their download columns, either for every episode of
 * given albums or for a given set of episodes. run takes the album branch when albumIdSet is
 * non-empty, and the episode branch otherwise. Each episode's work and download directories are
 * removed before its row is reset. Between items the interrupt flag is checked: a set flag ends
 * the loop with deleteCanceled, otherwise deleteFinished is called once at the end.
 */
package com.dorvalor.rocket.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.db.EpisodeContentProvider;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.LightedGreenRoom;

import java.util.HashSet;

public class DeleteTask implements Runnable {
	private static final String TAG = DeleteTask.class.getSimpleName();
	private DeleteServiceCallback callback;
	private HashSet<Integer> albumIdSet;
	private HashSet<Integer> deleteEpisodes;
	private Context mGlobalContext;
	/**
	 * In the episode branch, this is looked up only while it is still 0, so it normally comes from
	 * the first episode's row. Later episodes do not change it.
	 */
	private long albumId;
	/**
	 * Shared by both update methods, so each one clears it before putting values.
	 */
	private final ContentValues cv = new ContentValues();

	public DeleteTask(HashSet<Integer> albumIdSet,
			HashSet<Integer> deleteEpisodes, Context globalContext,
			DeleteServiceCallback callback) {
		this.albumIdSet = albumIdSet;
		this.deleteEpisodes = deleteEpisodes;
		this.mGlobalContext = globalContext;
		this.callback = callback;
	}

	@Override
	public void run() {
		DebugUtil.logVerbose(TAG, "run");
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// If both sets are null or empty, run returns without entering LightedGreenRoom and
		// without calling back.
		if ((albumIdSet == null || albumIdSet.size() <= 0)
				&& (deleteEpisodes == null || deleteEpisodes.size() == 0)) {
			DebugUtil.logVerbose(TAG, "error....");
			return;
		}
		// The matching s_leave happens in the service's callback, not in this class.
		LightedGreenRoom.s_enter();
		if (albumIdSet != null && albumIdSet.size() > 0) {
			for (Integer albumId : albumIdSet) {
				// Checked before each album, so a cancel takes effect only after the current
				// album's episodes are all done.
				if (Thread.currentThread().isInterrupted()) {
					DebugUtil.logVerbose(TAG, "interrupted....");
					callback.deleteCanceled();
					// Nulling the callback ensures this task reports at most once.
					callback = null;
					return;
				}
				Cursor cursor = DbService.query(mGlobalContext, "episode",
						null, "album_id=" + albumId, null, null);
				// On an empty cursor, isAfterLast is already true, so the loop body is skipped.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long episodeId = cursor.getLong(cursor
							.getColumnIndex("eid"));
					DebugUtil.logVerbose(TAG, "delete episodeId==" + episodeId);
					deleteEpisodeFile(episodeId);
					updateEpisode(episodeId);
					cursor.moveToNext();
				}
				cursor.close();
				// The album is marked not local only after all its episodes have been reset.
				updateAlbumNoLocal(albumId);
			}
			callback.deleteFinished();
			callback = null;
		} else {
			for (Integer integer : deleteEpisodes) {
				if (albumId == 0) {
					Cursor cursor = DbService
							.query(mGlobalContext, "episode", null,
									"eid=" + integer, null, null);
					cursor.moveToFirst();
					albumId = cursor.getLong(cursor
							.getColumnIndex("album_id"));
					cursor.close();
				}
				if (Thread.currentThread().isInterrupted()) {
					DebugUtil.logVerbose(TAG, "interrupted....");
					callback.deleteCanceled();
					callback = null;
					return;
				}
				long episodeId = integer;
				DebugUtil.logVerbose(TAG, "delete episodeId==" + episodeId);
				deleteEpisodeFile(episodeId);
				updateEpisode(episodeId);
			}
			// Counts the album's episodes that still have download_status 5. For example, after 2
			// of 3 episodes are reset, a third with status 5 keeps the album local.
			Cursor cursor = DbService.query(
					mGlobalContext,
					"episode",
					null,
					"album_id=? and download_status=?",
					new String[] { String.valueOf(albumId),
							String.valueOf(5) }, null);
			if (cursor.getCount() == 0)
				updateAlbumNoLocal(albumId);
			cursor.close();
			callback.deleteFinished();
			callback = null;
		}
	}

	/**
	 * Removes both the work directory and the download directory for the episode.
	 */
	public synchronized void deleteEpisodeFile(long episodeId) {
		FileUtils.deleteByPath(DorvalorStorageManager.getWorkDir(episodeId)
				.getAbsolutePath());
		FileUtils.deleteByPath(DorvalorStorageManager.getDownloadDir(episodeId)
				.getAbsolutePath());
	}

	/**
	 * Sets four columns to 0 on row eid. With status 0, this episode no longer counts in the
	 * status-5 check.
	 */
	public void updateEpisode(long episodeId) {
		cv.clear();
		cv.put("download_progress", 0);
		cv.put("download_status", 0);
		cv.put("_currentBytes", 0);
		cv.put("_lastbytes", 0);
		mGlobalContext.getContentResolver().update(
				EpisodeContentProvider.CONTENT_URI, cv,
				"eid=" + episodeId, null);
	}

	/**
	 * Clears only the local flag of the album row.
	 */
	public void updateAlbumNoLocal(long albumId) {
		cv.clear();
		cv.put("local", 0);
		DbService.update(mGlobalContext, "album", cv, "album_id="
				+ albumId, null);
	}
}
