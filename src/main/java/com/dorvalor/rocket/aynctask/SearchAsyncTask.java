/*
 * Runs one page of album search off the UI thread and returns the results to the search screen.
 * The query in params[0] is URL-encoded as UTF-8 and sent to NetApi.getSearchData with the app's
 * UID, UUID, start index and category. The JSON "data" array becomes Album objects. Unless the
 * task was cancelled, onPostExecute passes the list and a more-pages flag to the
 * SearchAlbumActivity.
 */
package com.dorvalor.rocket.aynctask;

import android.os.AsyncTask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.activity.SearchAlbumActivity;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.network.NetApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAsyncTask extends AsyncTask<String, Void, ArrayList<Album>> {
	private boolean hasMore;
	private SearchAlbumActivity mSearchActivity;
	private int startIndex;
	private int categoryId;
	public SearchAsyncTask(SearchAlbumActivity searchActivity, int start, int _categoryId) {
		mSearchActivity = searchActivity;
		startIndex = start;
		categoryId = _categoryId;
		
	}
	@Override
	protected ArrayList<Album> doInBackground(String... params) {
		String str = null;
		try {
			str = URLEncoder .encode (params[0], "utf-8" );
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String JsonStr = NetApi.getSearchData(MyApplication.UID, MyApplication.UUID, str, startIndex, categoryId);
		// An "ERROR" reply or any parse exception yields null with hasMore false. A missing
		// required key such as albumId discards the whole page, while updateSize and updateTime
		// default to 0.
		if ("ERROR".equals(JsonStr)) {
			hasMore = false;
			return null;
		} else {
			try {
				ArrayList<Album> list = new ArrayList<Album>();
				JSONObject jj = new JSONObject(JsonStr);
				JSONArray jsonArray = jj.getJSONArray("data");
				JSONObject tmpJson = null;
				
				if (jsonArray != null) {
					for (int i = 0 ; i < jsonArray.length(); i++){
						tmpJson = jsonArray.getJSONObject(i);
						Album album = new Album();
						album.albumId = tmpJson.getLong("albumId");
						album.name = tmpJson.getString("name");
						album.author = tmpJson.getString("author");
						album.recommandCoverUrl = tmpJson.getString("coverPic");
						album.recentlyUpdateEpisode = tmpJson.optInt("updateSize", 0);
						album.updateTime = tmpJson.optLong("updateTime", 0);
						// coverPic may hold several comma-separated URLs, and only the first is
						// kept: "a.jpg,b.jpg" becomes "a.jpg".
						int indexOf = album.recommandCoverUrl.indexOf(",");
						if (indexOf != -1) {
							album.recommandCoverUrl = album.recommandCoverUrl.substring(0, indexOf);
						}
						album.cp = tmpJson.getString("operator");
						album.popular = tmpJson.getInt("popular");
						album.status = tmpJson.getInt("status");
						list.add(album);
					}
				}
				// A full page of 10 albums means another page may exist, while 7 results set
				// hasMore false. The field carries the flag to onPostExecute.
				hasMore = list.size() == 10;
				return list;
			} catch (Exception e) {
				hasMore = false;
				return null;
			}
		}
	}
	@Override
	protected void onPostExecute(ArrayList<Album> result) {
		if (!isCancelled() && mSearchActivity != null) {
			mSearchActivity.newSearchDataAvailable(result, hasMore);
		}
	}
}
