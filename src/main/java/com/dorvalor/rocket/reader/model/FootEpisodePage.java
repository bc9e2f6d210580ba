/*
 * Foot page of an episode that can look up the following episode of the same album. getNextEpisode
 * queries the episode table for at most one row whose order is one past the given episode's order
 * and parses it into an entity. If parsing throws, the error is logged and null is returned.
 */
package com.dorvalor.rocket.reader.model;

import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.DebugUtil;

public class FootEpisodePage extends EpisodePage {

	private static final long serialVersionUID = 7851445705275943282L;

	private static final String TAG = DebugUtil.makeTag(FootEpisodePage.class);

	public FootEpisodePage(int index, EpisodeEntity episode) {
		super(index, episode);
	}

	public EpisodeEntity getNextEpisode(EpisodeEntity mCurrentEpisode, Context context) {
		// 取出下一章节数据
		// select episode with order <nextOrderNum>
		// use query limit

		DebugUtil.logVerbose(TAG, "getNextEpisode");

		// The filter is built by concatenating numbers; e.g. order 4 in album 7 selects _order=5
		// and album_id=7, limited to one row.
		Cursor nextCursor = DbService.queryLimit(context, "episode", null, "_order=" + (mCurrentEpisode.orderNumber + 1)
				+ " and album_id=" + mCurrentEpisode.albumId, null, "_order ASC", "1");
		// The result of moveToFirst is not checked; parsing runs on the cursor whatever its
		// position, and any exception it throws leads to null.
		nextCursor.moveToFirst();

		try {
			EpisodeEntity nextEpisode = EpisodeEntity.parseEpisodeEntity(nextCursor);
			return nextEpisode;
		} catch (Exception e) {
			DebugUtil.logError(TAG, e.toString(), e);
		} finally {
			// Closes the cursor on both the success path and the failure path.
			nextCursor.close();
		}

		return null;

	}

}
