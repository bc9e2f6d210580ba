/*
 * Buys one episode on a background thread and then starts its download. First it resends every
 * pending recharge row to the server, storing the returned balance and deleting each row. It then
 * takes one of three purchase paths: free, qubi balance, or product package (MyApplication.pid and
 * remainQuantity). On success, a handler stores the new balance or quantity, marks the episode
 * row, makes sure a download provider row exists, and enqueues the download. The result marker
 * string drives onPostExecute, which coordinates the next step with ConsumeManager and
 * DownloadManager. It reads and writes static fields of MyApplication.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.consume.ConsumeManager;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DownloadItem;
import com.dorvalor.rocket.download.DownloadManager;
import com.dorvalor.rocket.db.RocketDownloadProvider;
import com.dorvalor.rocket.pojo.Episode;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.MD5Util;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class BuyAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "BuyAsyncTask";
    private Episode mEpisode;
    private boolean mBuyWithQubi;
    /**
     * These marker strings only pass from doInBackground to onPostExecute and are compared with
     * equals; each of the three paths sets one of them.
     */
    private static final String NET_ERROR = "net_error";
    private static final String QUBI_NOT_ENOUGH = "qibi_not_enough";
    private static final String PRODUCT_NOT_ENOUGH = "product_not_enough";
    private static final String CONSUME_SUCCESS = "consume_succuss";

    public BuyAsyncTask(Episode episode, boolean buyWithQubi) {
        this.mEpisode = episode;
        this.mBuyWithQubi = buyWithQubi;
        DebugUtil.verbose(TAG, "buyWithQubi=" + mBuyWithQubi);
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            Cursor cursor = DbService.query("recharge", null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                    int status = cursor.getInt(cursor.getColumnIndex("recharge_status"));
                    String rechargeId = cursor.getString(cursor.getColumnIndex("recharge_id"));
                    // Each recharge is signed with the MD5 of a fixed prefix plus its recharge id.
                    String res = NetApi.rechargeCallback(uid, MyApplication.UUID, rechargeId,
                            status, MD5Util.getMD5String("dorvalor" + rechargeId));
                    JSONObject json = new JSONObject(res).getJSONObject("data");
                    int qibi = json.getInt("qubi");
                    ContentValues values = new ContentValues();
                    values.put("qubi", qibi);
                    DbService.update("user", values, "uid=" + uid, null);
                    // A row is deleted only after the server reply has been parsed. An exception
                    // stops the loop, leaving the remaining rows for a later run, and the purchase
                    // below goes ahead anyway.
                    DbService.delete("recharge", "recharge_id=?", new String[]{rechargeId});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.i(TAG, "e", e);
        }

        // Free episodes are bought with product id 0, and their reply is parsed like a qubi
        // purchase.
        if (mEpisode.price == 0) {
            DebugUtil.verbose(TAG, "buy free");
            String res = NetApi.buyEpisode(MyApplication.UID, MyApplication.UUID, 0L,
                    mEpisode.episodeId);
            // NetApi reports a failed request as the literal string "ERROR".
            if ("ERROR".equals(res)) {
                onNetError();
                result = NET_ERROR;
            } else {
                result = handleBuyWithQubi(res);
            }
        } else if (mBuyWithQubi) {
            DebugUtil.verbose(TAG, "buy with qubi");
            String res = NetApi.buyEpisode(MyApplication.UID, MyApplication.UUID, 0L,
                    mEpisode.episodeId);
            if ("ERROR".equals(res)) {
                onNetError();
                result = NET_ERROR;
            } else {
                // A reply beginning with {"info is read as an insufficient balance rather than a
                // purchase.
                if (res != null && res.startsWith("{\"info")) {
                    result = QUBI_NOT_ENOUGH;
                } else {
                    result = handleBuyWithQubi(res);
                }
            }
        } else {
            // The product path needs a non-negative pid and at least one remaining unit. Otherwise
            // onPostExecute retries the purchase with qubi.
            if (MyApplication.pid < 0 || MyApplication.remainQuantity < 1) {
                result = PRODUCT_NOT_ENOUGH;
            } else {
                DebugUtil.verbose(TAG, "buy with product");
                String res = NetApi.buyEpisode(MyApplication.UID, MyApplication.UUID,
                        MyApplication.pid, mEpisode.episodeId);
                if ("ERROR".equals(res)) {
                    onNetError();
                    result = NET_ERROR;
                } else {
                    result = handleBuyWithProduct(res);
                }
            }
        }
        return result;
    }

    /**
     * Reads data.qubi.qubi into the static balance and the user row, then runs the download steps
     * shared with handleBuyWithProduct.
     */
    private String handleBuyWithQubi(String res) {
        String result;
        try {
            JSONObject json = (new JSONObject(res)).getJSONObject("data");
            JSONObject qibiObject = json.getJSONObject("qubi");
            int qubi = qibiObject.getInt("qubi");
            MyApplication.qubi = qubi;
            ContentValues values = new ContentValues();
            values.put("qubi", qubi);
            DbService.update("user", values, "uid=" + MyApplication.UID, null);

            values.clear();
            values.put("download_status", 3);
            // optString yields an empty string when onlineUrl is absent, so this line never
            // throws; getString for url below does throw.
            values.put("pagebaseurl", json.optString("onlineUrl"));
            DbService.update("episode", values, "eid=" + mEpisode.episodeId, null);

            DownloadItem downloadItem = new DownloadItem();

            downloadItem.uri = json.getString("url");
            // The long episode id is narrowed to int for the download item and provider row.
            downloadItem.episodeId = (int) mEpisode.episodeId;
            downloadItem.status = 1;

            Cursor cursor = MyApplication.INSTANCE.getContentResolver().query(
                    RocketDownloadProvider.CONTENT_URI, null, "episodeid=?",
                    new String[]{String.valueOf(downloadItem.episodeId)}, null);

            // Inserts a provider row only when none exists for this episode. The new id is the
            // second path segment of the returned URI, so a path of /items/17 gives 17. When a row
            // already exists, id keeps its default.
            if (!cursor.moveToFirst()) {
                values.clear();
                values.put("_status", downloadItem.status);
                values.put("_uri", downloadItem.uri);
                values.put("episodeid", downloadItem.episodeId);

                Uri uri = MyApplication.INSTANCE.getContentResolver().insert(
                        downloadItem.getContentUri(), values);
                downloadItem.id = Long.parseLong(uri.getPathSegments().get(1));
            }
            cursor.close();

            DebugUtil.verbose(TAG, "DownloadManager enqueue");
            DownloadManager.getInstance().enqueueDownload(downloadItem);
            result = CONSUME_SUCCESS;
        } catch (Exception e) {
            Log.i(TAG, "e", e);
            result = NET_ERROR;
        }

        return result;
    }

    /**
     * Same steps as handleBuyWithQubi, but stores data.setmeal.reserveQuantity as the remaining
     * quantity of product pid.
     */
    private String handleBuyWithProduct(String res) {
        String result;
        try {
            JSONObject json = (new JSONObject(res)).getJSONObject("data");
            JSONObject qibiObject = json.getJSONObject("setmeal");
            int reserve = qibiObject.getInt("reserveQuantity");
            MyApplication.remainQuantity = reserve;
            ContentValues values = new ContentValues();
            values.put("remain_quantity", reserve);
            DbService.update("product", values, "pid=" + MyApplication.pid, null);

            values.clear();
            values.put("download_status", 3);
            values.put("pagebaseurl", json.optString("onlineUrl"));
            DbService.update("episode", values, "eid=" + mEpisode.episodeId, null);

            DownloadItem downloadItem = new DownloadItem();

            downloadItem.uri = json.getString("url");
            downloadItem.episodeId = (int) mEpisode.episodeId;
            downloadItem.status = 1;

            Cursor cursor = MyApplication.INSTANCE.getContentResolver().query(
                    RocketDownloadProvider.CONTENT_URI, null, "episodeid=?",
                    new String[]{String.valueOf(downloadItem.episodeId)}, null);

            if (!cursor.moveToFirst()) {
                values.clear();
                values.put("_status", downloadItem.status);
                values.put("_uri", downloadItem.uri);
                values.put("episodeid", downloadItem.episodeId);

                Uri uri = MyApplication.INSTANCE.getContentResolver().insert(
                        downloadItem.getContentUri(), values);
                downloadItem.id = Long.parseLong(uri.getPathSegments().get(1));
            }
            cursor.close();

            DebugUtil.verbose(TAG, "DownloadManager enqueue");
            DownloadManager.getInstance().enqueueDownload(downloadItem);
            result = CONSUME_SUCCESS;
        } catch (Exception e) {
            Log.i(TAG, "e", e);
            result = NET_ERROR;
        }
        return result;
    }

    /**
     * Marks the episode with state 2 in memory and in the database and notifies DownloadManager.
     * For the NET_ERROR result, onPostExecute notifies DownloadManager again.
     */
    private void onNetError() {
        DebugUtil.verbose(TAG, "buy failed");
        mEpisode.state = 2;
        ContentValues values = new ContentValues();
        values.put("download_status", mEpisode.state);
        DbService.update("episode", values, "eid=" + mEpisode.episodeId, null);
        DownloadManager.getInstance().onNetError(mEpisode.episodeId);
    }

    @Override
    protected void onPostExecute(String result) {
        // Clears the current buy task before asking ConsumeManager to retry the same episode with
        // qubi.
        if (PRODUCT_NOT_ENOUGH.equals(result)) {
            ConsumeManager.mBuyTask = null;
            ConsumeManager.buyEpisodeWithQubi(mEpisode.episodeId);
        } else if (QUBI_NOT_ENOUGH.equals(result)) {
            // Broadcasts a request to buy qubi; the episode stays in ConsumeManager.
            Intent intent = new Intent("com.dorvalor.rocket.action.buyqubi");
            MyApplication.INSTANCE.sendBroadcast(intent);
        } else if (CONSUME_SUCCESS.equals(result)) {
            DownloadManager.getInstance().onBuySuccess(mEpisode.episodeId);
            ConsumeManager.removeEpisode(mEpisode.episodeId);
        } else if (NET_ERROR.equals(result)) {
            // On failure the episode is dropped from ConsumeManager and the next queued task
            // starts.
            DownloadManager.getInstance().onNetError(mEpisode.episodeId);
            ConsumeManager.removeEpisode(mEpisode.episodeId);
            ConsumeManager.nextTask();
        }
    }

}
