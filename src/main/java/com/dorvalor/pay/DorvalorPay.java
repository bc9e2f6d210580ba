/*
 * Launches a given Intent from a Context after flagging it to stay out of the recent-tasks list;
 * preConfig applies only that flag.
 */
package com.dorvalor.pay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DorvalorPay {

    public static void doRequest(Intent intent, Context context) {
        preConfig(intent);
        context.startActivity(intent);
    }

    public static void preConfig(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }
}
