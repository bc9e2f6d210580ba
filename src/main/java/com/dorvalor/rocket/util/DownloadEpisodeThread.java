/*
 * Background thread that syncs one album's episode list from the server into the local database.
 * run first reads the album row and its stored episodes, ordered by _order, and returns early if
 * the local copy is recent and complete. Otherwise it fetches the works list, stamps the album's
 * lastupdate and writes each work to the episode table. A work that matches an existing episode id
 * keeps its stored size and pages; only its price and order are refreshed. albumId and
 * totalPageCount come from the constructor before start() is called.
 */
package com.dorvalor.rocket.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Process;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.pojo.Episode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadEpisodeThread extends Thread {

	private static final String TAG = DownloadEpisodeThread.class.getSimpleName();
	private long albumId;
	private int totalPageCount;
	/**
	 * Ten minutes in milliseconds (600000); a local copy updated more recently than this can skip
	 * the network.
	 */
	private static final int NONEED_UPDATE_ELAPSE = 10 * 60 * 1000;// 10 MIN
	private static final long START_PAGE_INDEX = 1l;

	@Override
	public void run() {
		DebugUtil.verbose(TAG, "run start");
		// Background priority keeps the database and network work from competing with the UI
		// thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Cursor cursor = DbService.query("album",
				Album.PROJECTION, "album_id=?",
				new String[]{String.valueOf(albumId)}, null);
		Album album = null;
		if (cursor.moveToFirst()) {
			album = new Album(cursor);
		}
		cursor.close();
		if (album != null) {
			cursor = DbService.query("episode",
					Episode.PROJECTION, "album_id=? ",
					new String[]{String.valueOf(albumId)}, "_order ASC");
			ArrayList<Episode> epList = new ArrayList<Episode>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				epList.add(new Episode(cursor));
				cursor.moveToNext();
			}
			cursor.close();
			album.episodeList = epList;
			
			// All three must hold to skip the fetch: lastupdate 4 minutes ago with 20 stored
			// episodes and totalPageCount 20 returns here, while 19 stored episodes fetch again.
			if (epList.size() > 0
					&& ((System.currentTimeMillis() - album.lastupdate) < NONEED_UPDATE_ELAPSE) && epList.size() == totalPageCount) {
				return;
			}
		}
		try {
			String json = NetApi.getPageAlbum(MyApplication.UID, MyApplication.INSTANCE.getLocalMacAddress(),
					albumId, START_PAGE_INDEX, totalPageCount);
			JSONObject jsonobj = new JSONObject(json);
			JSONObject pageAlbum = jsonobj.getJSONObject("data");
			// The timestamp is saved before the works are parsed, so a failure inside the episode
			// loop still leaves the album marked as fresh.
			album.lastupdate = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("lastupdate", album.lastupdate);
			DbService.update("album", values, "album_id=?",
					new String[]{String.valueOf(album.albumId)});
			JSONArray Jarray = pageAlbum.getJSONArray("works");
			ArrayList<Episode> list = album.episodeList;
			// a single instance is reused for every episode not yet stored locally
			Episode reuseEp = new Episode();
			for (int i = 0; i < Jarray.length(); i++) {
				JSONObject object = Jarray.getJSONObject(i);
				long workId = object.getLong("workId");
				Episode targetEp = null;
				// Linear search over the stored episodes; a match is updated in place and keeps
				// its stored albumId, size and pages.
				for (Episode episode : list) {
					if (episode.episodeId == workId) {
						targetEp = episode;
						break;
					}
				}
				if (targetEp == null) {
					targetEp = reuseEp;
					targetEp.episodeId = workId;
					targetEp.albumId = object.getLong("albumId");
					targetEp.albumName = album.name;
					targetEp.downloadSize = object.getLong("size");
					targetEp.page = object.getInt("page");
				}
				targetEp.price = object.getInt("price");
				targetEp.order = object.getInt("orderNumber");
				// The same ContentValues is cleared and refilled for each work, so no columns
				// carry over from the album update or from a previous episode.
				values.clear();
				values.put("album_id", targetEp.albumId);
				values.put("price", targetEp.price);
				values.put("name", album.name);
				values.put("_order", targetEp.order);
				values.put("download_size", targetEp.downloadSize);
				values.put("pages", targetEp.page);
				values.put("eid", targetEp.episodeId);
				// Upsert keyed on eid: the row is updated, and if no row matched it is inserted.
				if (DbService.update("episode",
						values, "eid=?",
						new String[]{String.valueOf(targetEp.episodeId)}) == 0) {
					DbService.save("episode",
							values);
				}
			} // episode loop
		} catch (Exception e) {
			// Any network, JSON or database error is printed and the thread simply ends, leaving
			// whatever rows were already written.
			e.printStackTrace();
		}
	}

	public DownloadEpisodeThread(long albumId,int totalPageCount) {
		this.albumId = albumId;
		this.totalPageCount = totalPageCount;
	}

}
