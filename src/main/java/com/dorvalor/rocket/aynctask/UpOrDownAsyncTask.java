/*
 * Sends an up or down vote for the album id in params[0]. When the server answers with JSON, it
 * stores the returned upNum and downNum plus a vote marker in that album's database row.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class UpOrDownAsyncTask extends AsyncTask<Long, Void, Boolean> {
	private boolean mIsUp;

	public UpOrDownAsyncTask(boolean isup) {
		mIsUp = isup;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		long albumId = params[0];
		String jsonString = NetApi.upOrDown(MyApplication.UID,
				MyApplication.UUID, albumId, mIsUp);
		if (jsonString != null && !jsonString.equals("ERROR")) {
			// A malformed reply or a failed update is caught and ignored, so the row stays as it
			// was.
			try {
				JSONObject json = new JSONObject(jsonString);
				JSONObject data = json.getJSONObject("data");
				ContentValues cv = new ContentValues();
				cv.put("up_num", data.getInt("upNum"));
				cv.put("down_num", data.getInt("downNum"));
				// The marker is 3 after an up vote and 4 after a down vote.
				if (mIsUp) {
					cv.put("up_down_staus", 3);
				} else {
					cv.put("up_down_staus", 4);
				}
				DbService.update("album", cv, "album_id="
						+ albumId, null);
			} catch (Exception e) {
			}
		}
		return null;
	}
}
