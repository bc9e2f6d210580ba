/*
 * Head page of an episode that can look up the preceding episode of the same album.
 * getPreviousEpisode queries for at most one row whose order is one below the given episode's
 * order, in the same album, and parses it. If parsing throws, the error is logged and null is
 * returned.
 */
package com.dorvalor.rocket.reader.model;

import android.content.Context;
import android.database.Cursor;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.DebugUtil;

public class HeadEpisodePage extends EpisodePage {

	private static final long serialVersionUID = 5987417481076329478L;

	private static final String TAG = DebugUtil.makeTag(HeadEpisodePage.class);

	public HeadEpisodePage(int index, EpisodeEntity episode) {
		super(index, episode);
	}

	public EpisodeEntity getPreviousEpisode(EpisodeEntity mCurrentEpisode, Context context) {
		// 取出上一章数据
		// select episode with order <prevOrderNum>
		// use query limit

		Cursor nextCursor = DbService.queryLimit(context, "episode", null, "_order=" + (mCurrentEpisode.orderNumber - 1)
				+ " and album_id=" + mCurrentEpisode.albumId, null, "_order ASC", "1");
		// The query asks for order minus one; e.g. order 4 in album 7 selects _order=3 and
		// album_id=7. The result of moveToFirst is not checked before parsing.
		nextCursor.moveToFirst();

		try {
			EpisodeEntity prevEpisode = EpisodeEntity.parseEpisodeEntity(nextCursor);
			return prevEpisode;
		} catch (Exception e) {
			DebugUtil.logError(TAG, e.toString(), e);
		} finally {
			// Closes the cursor whether parsing returned or threw.
			nextCursor.close();
		}

		return null;

	}

}
