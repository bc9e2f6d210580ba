/*
 * Sets or clears the collected mark for one or more albums on the server, and when the server
 * accepts, writes the change into the local album table. The ids passed to execute are joined into
 * one comma list. That list is used both in the request and in the SQL IN clause, and the status
 * given to the constructor decides the stored value.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;

public class CollectAyncTask extends AsyncTask<Long, Void, Boolean> {
    public static final int COLLECT_YES = 1;
    public static final int COLLECT_NO = 0;
    private int mStatus;

    public CollectAyncTask(int status) {
        mStatus = status;
    }

    @Override
    protected Boolean doInBackground(Long... params) {

        // For params 5 and 8 the string is "5,8", giving the selection album_id in(5,8).
        String ids = TextUtils.join(",", params);
        String selection = String.format("album_id in(%s)", ids);

        String result = NetApi.collect(MyApplication.UID, MyApplication.UUID, ids, mStatus);

        boolean success = false;

        // Success depends only on a body starting with a data object; a null or other reply leaves
        // local rows untouched and returns false.
        if (result != null && result.startsWith("{\"data")) {
            success = true;

            ContentValues values = new ContentValues();
            // COLLECT_NO stores 3 in the collect column and any other status stores 4, so status 1
            // writes 4.
            values.put("collect", mStatus == COLLECT_NO ? 3 : 4);

            DbService.update("album", values, selection, null);
        }

        return success;
    }

}
