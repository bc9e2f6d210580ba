/*
 * Handles uncaught exceptions by finishing the weakly held activity if it is still reachable,
 * logging the throwable, then handing it to the default handler captured when this instance was
 * built.
 */
package com.dorvalor.payclient.util;

import android.app.Activity;

import com.dorvalor.payclient.log.DebugUtil;

import java.lang.ref.WeakReference;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = ExceptionHandler.class.getSimpleName();

    private WeakReference<Activity> mContextRef;

    /**
     * Read during construction, so it holds whichever default handler was installed before this
     * object existed.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The activity may already have been collected, so the reference can yield null.
        Activity activity = mContextRef.get();

        if (activity != null) {
            activity.finish();
        }

        DebugUtil.logError(TAG, "unexpected exception", ex);
        if (mDefaultHandler != null && mDefaultHandler != this) {
            // Forwarding lets the earlier handler's own processing still run after the activity is
            // finished.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    public ExceptionHandler(WeakReference<Activity> mContextRef) {
        this.mContextRef = mContextRef;
    }
}
