/*
 * Keeps one lazily created instance over the private "pay_lib_preference" store and reads and
 * writes a single long timestamp in it. Only the Context passed on the first getInstance call
 * opens the store; later contexts are ignored.
 */
package com.dorvalor.pay.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

    private static SharedPreferenceUtils mInstance;
    private static SharedPreferences sp;

    private static final String SP_TAG = "pay_lib_preference";
    private static final String UPDATE_TIME_TAG = "update_time";

    private SharedPreferenceUtils(Context context) {
        sp = context.getSharedPreferences(SP_TAG, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPreferenceUtils(context);
        }

        return mInstance;
    }

    /**
     * Returns 0 until writeUpdateTime has run.
     */
    public long getUpdateTime() {
        return sp.getLong(UPDATE_TIME_TAG, 0);
    }

    public void writeUpdateTime(long millonSeconds) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(UPDATE_TIME_TAG, millonSeconds);
        // commit writes synchronously, and its success flag is dropped.
        editor.commit();
    }
}
