/*
 * Fetches one page of album search results for SearchAlbumActivity. The query is URL-encoded, and
 * the uid and uuid of the stored user go with it, the start index and the category id to
 * NetApi.getSearchData. Each entry of the reply's list becomes an AlbumEntity, and hasMore notes
 * whether a further page can be asked for. onPostExecute hands both to newSearchDataAvailable. The
 * list is null when the activity is gone, no user row exists, the server answers ERROR or the JSON
 * cannot be parsed.
 */
package com.dorvalor.rocket.asynctask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAsyncTask extends AsyncTask<String, Void, ArrayList<AlbumEntity>> {
	private static final String TAG = DebugUtil.makeTag(SearchAsyncTask.class);
	
	private WeakReference<SearchAlbumActivity> mSearchActivityRef;
	private int startIndex;
	private boolean hasMore;
	private int categoryId;
	public SearchAsyncTask(WeakReference<SearchAlbumActivity> searchActivityRef, int start, int _categoryId) {
		mSearchActivityRef = searchActivityRef;
		startIndex = start;
		categoryId = _categoryId;
	}
	
	@Override
	protected ArrayList<AlbumEntity> doInBackground(String... params) {
		String word = null;
		DebugUtil.logVerbose(TAG, "query text==" + params[0]);
		try {
			// On an encoding failure word remains null and is passed on as null.
			word = URLEncoder.encode(params[0], "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Context context = mSearchActivityRef.get();
		if (context != null) {
			Cursor cursor = DbService.query(context, "user", null, null, null, null);
			if (cursor.moveToFirst()) {
				User user = User.parseCursor(cursor);
				// Closed as soon as the user is read; when there is no row it is closed below
				// instead.
				cursor.close();
				String dataResponse = NetApi.getSearchData(user.uid, user.uuid, word, startIndex, categoryId);
				DebugUtil.logVerbose(TAG, "search response data==" + dataResponse);
				// An ERROR reply returns null and skips parsing.
				if ("ERROR".equals(dataResponse)) {
					return null;
				}
				ArrayList<AlbumEntity> searchAlbumList = null;
				try {
					searchAlbumList = new ArrayList<AlbumEntity>();
					JSONObject outerObject = new JSONObject(dataResponse);
					JSONObject jsonObject = outerObject.getJSONObject("data");
					int next = jsonObject.getInt("next");
					
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					if(jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject albumObject = jsonArray.getJSONObject(i);
							AlbumEntity albumEntry = new AlbumEntity();
							albumEntry.albumId = albumObject.getInt("albumId");
							albumEntry.name = albumObject.getString("name");
							albumEntry.author = albumObject.getString("author");
							albumEntry.coverPic = albumObject.getString("coverPic");
							// updateSize and updateTime fall back to 0 when absent; every other
							// field is required and a missing one throws into the catch.
							albumEntry.updateSize = albumObject.optInt("updateSize", 0);
							albumEntry.updateTime = albumObject.optLong("updateTime", 0);
							// A comma-separated cover list is cut to its first entry, e.g.
							// "x.png,y.png" becomes "x.png".
							int index = albumEntry.coverPic.indexOf(",");
							if (index != -1) {
								albumEntry.coverPic = albumEntry.coverPic.substring(0, index);
							}
							albumEntry.operator = albumObject.getString("operator");
							albumEntry.popular = albumObject.getInt("popular");
							albumEntry.status = albumObject.getInt("status");
							searchAlbumList.add(albumEntry);
						}
					}
					// True only when next is 1 and exactly 20 albums arrived, so a page of 20 with
					// next 1 gives true and a page of 12 gives false.
					hasMore = (next == 1 && searchAlbumList.size() == 20) ? true : false;
				} catch (Exception e) {
					DebugUtil.logWarn(TAG, e.toString(), e);
					// A failed parse returns no partial list and no further page.
					searchAlbumList = null;
					hasMore = false;
				}
				return searchAlbumList;
			}
			cursor.close();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<AlbumEntity> result) {
		SearchAlbumActivity activity = mSearchActivityRef.get();
		// Nothing is delivered after cancel or once the activity has been collected.
		if (!this.isCancelled() && activity != null) {
			activity.newSearchDataAvailable(result, hasMore);
		}
	}
	
	
}
