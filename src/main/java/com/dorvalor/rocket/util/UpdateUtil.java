/*
 * Checks for a newer build on a new background thread. It fetches the update JSON through NetApi,
 * reads data.version, and if that version is greater than 21 it broadcasts an update Intent with
 * the description and download path. sRunning is true while the thread runs.
 */
package com.dorvalor.rocket.util;

import android.content.Intent;

import com.dorvalor.rocket.CartoonApplication;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class UpdateUtil {

    private static final String TAG = DebugUtil.makeTag(UpdateUtil.class);
    public static boolean sRunning = false;

    public static void checkUpdate() {
        new Thread() {
            @Override
            public void run() {
                DebugUtil.logVerbose(TAG, "checkUpdate");
                sRunning = true;
                try {
                    String result = NetApi.checkUpdate();
                    JSONObject jo = new JSONObject(result);

                    JSONObject data = jo.getJSONObject("data");
                    int version = data.getInt("version");
                    // Only a strictly greater version triggers the broadcast; a version of 21 does
                    // not.
                    if (version > 21) {
                        String info = data.getString("descriptions");
                        String url = data.getString("path");
                        Intent i = new Intent("com.dorvalor.rocket.action.update");
                        i.putExtra("extra_updateinfo", info);
                        i.putExtra("extra_updateurl", url);
                        CartoonApplication.mGlobalApplicationContext.sendBroadcast(i);
                    }
                    // Runs only when the response parses completely. A network or JSON failure
                    // goes to the catch and leaves the last check time unchanged, and sRunning is
                    // reset either way.
                    PrefsUtil.setLastCheckTime();
                } catch (Exception e) {
                    DebugUtil.logVerbose(TAG, "checkUpdate exception");
                }
                sRunning = false;
            }
        }.start();
    }

}
