/*
 * Loads one page of an album's episodes for DetailActivity on a background thread. It first reads
 * the album row and the requested page slice from the local database, and returns that cached copy
 * when it is fresh and complete enough. Otherwise it fetches the page from the server and merges
 * the counters into the album. It posts the album to the optional handler, writes the album row,
 * then merges and upserts each episode. Both threads read and write the activity's sumAccount and
 * totalPageCount fields. onPostExecute passes a non-empty result to the activity or asks it to
 * show a retry.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.activity.DetailActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.pojo.Album;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.PrefsUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumAsyncTask extends AsyncTask<Long, Void, Album> {

    private final static String TAG = "AlbumAsyncTask";

    private DetailActivity mActivity;
    private Handler handler;

    /**
     * Ten minutes in milliseconds (600000); an album row updated more recently than this may be
     * served from the database without a network call.
     */
    private final static int NONEED_UPDATE_ELAPSE = 10 * 60 * 1000;

    /**
     * The handler may be null, in which case no early message is sent.
     */
    public AlbumAsyncTask(DetailActivity activity, Handler handler) {
        mActivity = activity;
        this.handler = handler;
    }

    @Override
    protected Album doInBackground(Long... params) {
        // params[0] is album id
        // params[1] is page number
        // params[2] is episode count per page
        Album album = null;
        ArrayList<Episode> episodes;
        int sumAccount = -1;
        Cursor cursor = null;
        cursor = DbService.query("album", Album.PROJECTION, "album_id=?", new String[]{String.valueOf(params[0]),},
                null);

        if (cursor.moveToFirst()) {
            album = new Album(cursor);
        }
        cursor.close();

        if (album != null) {
            // Selects the episodes of one page by order number; for page 2 at 20 per page the
            // window is _order > 20 and _order <= 40.
            cursor = DbService.query("episode", Episode.PROJECTION, "album_id=? and _order >"
                            + (params[1] - 1) * params[2] + " and _order <="
                            + params[1] * params[2],
                    new String[]{String.valueOf(params[0])}, "_order ASC");

            episodes = new ArrayList<Episode>(cursor.getCount());
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                episodes.add(new Episode(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            album.episodeList = episodes;
            // Sets the activity's count from the cached album before deciding whether the network
            // path is needed.
            mActivity.sumAccount = album.totalEpisodeCount;
            if (episodes.size() > 0) {
                // The cache is used only if the activity knows its page count, or the album was
                // updated within ten minutes. In addition, the page must be either a full non-last
                // page of LIST_SHOW_COUNT rows, or a fresh last page that completes the total.
                // Example: 3 pages of 20 with 15 rows on page 3 and a total of 55 gives
                // (3-1)*20+15 = 55.
                if ((mActivity.totalPageCount != 0
                        || mActivity.totalPageCount == 0 && System.currentTimeMillis()
                        - album.lastupdate < NONEED_UPDATE_ELAPSE)
                        && ((params[1] != mActivity.totalPageCount && episodes.size() == DetailActivity.LIST_SHOW_COUNT)
                        || System.currentTimeMillis() - album.lastupdate < NONEED_UPDATE_ELAPSE
                        && (mActivity.totalPageCount - 1) * DetailActivity.LIST_SHOW_COUNT + episodes.size() == album.totalEpisodeCount)) {
                    return album;
                }
            }
        }

        // Reached when there is no local album, the page is empty, or the cache test fails.
        try {
            String res = NetApi.getPageAlbum(MyApplication.UID,
                    MyApplication.INSTANCE.getLocalMacAddress(), params[0], params[1],
                    params[2]);

            JSONObject jsonObject = new JSONObject(res);

            // The "data" object carries album, total, postCommentTotal and works.
            jsonObject = jsonObject.getJSONObject("data");

            JSONObject json = jsonObject.getJSONObject("album");

            int count = jsonObject.optInt("total");
            sumAccount = count;
            mActivity.sumAccount = count;

            DebugUtil.verbose(TAG, "mActivity.sumAccount=" + mActivity.sumAccount);

            // true means a local row exists and is updated; false means a new row is inserted.
            boolean needUpdate = true;

            if (album == null) {
                needUpdate = false;
                album = new Album();
            }

            album.albumId = json.getLong("albumId");
            album.author = json.getString("author");
            album.coverUrl = json.getString("coverPic");
            album.cp = json.getString("operator");
            album.description = json.getString("descriptions");
            int downNum = json.getInt("downNum");
            // Keeps the larger of the local and server down counts, so a lower server value never
            // lowers the stored one; upNum below follows the same rule.
            if (album.downNum > downNum) {
                downNum = album.downNum;
            }
            album.downNum = downNum;

            // lastupdate is refreshed only when the last page is fetched, so the freshness checks
            // above depend on last-page requests.
            if (params[1] == mActivity.totalPageCount) {
                album.lastupdate = System.currentTimeMillis();
            }
            album.name = json.getString("name");
            album.popular = json.getInt("popular");
            int upNum = json.getInt("upNum");
            if (album.upNum > upNum) {
                upNum = album.upNum;
            }
            album.upNum = upNum;
            album.totalEpisodeCount = sumAccount;


            int commentCount = jsonObject.getInt("postCommentTotal");

            PrefsUtil.setCommentCount(commentCount, album.albumId);

            // The message carries the same Album object that the episode merge below still changes
            // on this thread.
            if (handler != null) {
                Message msg = Message.obtain();
                msg.obj = album;
                handler.sendMessage(msg);
            }

            ContentValues values = new ContentValues();
            values.put("album_id", album.albumId);
            values.put("_author", album.author);
            values.put("cover_url", album.coverUrl);
            values.put("cp", album.cp);
            values.put("discription", album.description);
            values.put("down_num", album.downNum);
            values.put("lastupdate", album.lastupdate);
            values.put("_name", album.name);
            values.put("popular", album.popular);
            values.put("up_num", album.upNum);
            values.put("_episode_count", album.totalEpisodeCount);

            // Chooses update or insert from whether the album was found locally at the start.
            if (needUpdate) {
                DbService.update("album", values, "album_id=?",
                        new String[]{String.valueOf(album.albumId)});
            } else {
                DbService.save("album", values);
            }

            // A newly created album has no list yet, and the merge below needs one.
            if (album.episodeList == null) {
                album.episodeList = new ArrayList<Episode>();
            }

            JSONArray array = jsonObject.getJSONArray("works");
            Episode episode;
            episodes = album.episodeList;

            // For each returned work, this searches the current list linearly by id. Only unknown
            // episodes get their fixed fields filled and are appended; price and order are
            // refreshed for all of them.
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                long id = json.getLong("workId");
                episode = null;
                for (Episode e : episodes) {
                    if (e.episodeId == id) {
                        episode = e;
                        break;
                    }
                }
                if (episode == null) {
                    episode = new Episode();
                    episode.episodeId = id;
                    episode.albumId = json.getLong("albumId");
                    episode.albumName = album.name;
                    episode.downloadSize = json.getLong("size");
                    episode.page = json.getInt("page");
                    episodes.add(episode);
                }
                episode.price = json.getInt("price");
                episode.order = json.getInt("orderNumber");

                values.clear();
                values.put("album_id", episode.albumId);
                values.put("price", episode.price);
                values.put("name", album.name);
                values.put("_order", episode.order);
                values.put("download_size", episode.downloadSize);
                values.put("pages", episode.page);
                values.put("eid", episode.episodeId);

                // Upsert by eid: insert only when the update touched no row.
                int r = DbService.update("episode", values, "eid=?",
                        new String[]{String.valueOf(episode.episodeId)});
                if (r == 0) {
                    DbService.save("episode", values);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing album or an empty episode list both become null, which onPostExecute turns
        // into a retry prompt.
        if (album == null || album.episodeList == null || album.episodeList.size() <= 0) {
            album = null;
        }
        return album;
    }

    @Override
    protected void onPostExecute(Album result) {
        // Drops the result when the task was cancelled or no activity was given.
        if (isCancelled() || mActivity == null) {
            return;
        }
        if (result != null) {
            // Fills albumName on every episode, including those read from the database, which
            // never got it set.
            for (Episode e : result.episodeList) {
                e.albumName = result.name;
            }

            mActivity.setAlbum(result);
        } else {
            mActivity.showRetry();
        }
    }
}
