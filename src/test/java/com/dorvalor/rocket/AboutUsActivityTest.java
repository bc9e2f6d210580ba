/*
 * Exercises the version check behind the about screen's update row, against a server whose newest
 * version each test sets. When the server reports 21, the screen only toasts 已是最新版本 and starts
 * nothing. At 22 it starts AlertUpdateActivity with the update notes. That screen's update button
 * opens SdcardNotAvailableActivity when external storage is removed, and otherwise finishes after
 * queuing the apk with the DownloadManager.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About us: the update check, and the download of a newer version. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * Sends a down and an up at the same instant at point (1, 1), so the view's touch handling
     * sees a whole tap rather than a bare performClick.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theUpdateCheckSaysWhenThisIsTheNewestVersion() throws Exception {
        StandIn.start();
        Social.newestVersion(21);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        tap(about.findViewById(R.id.version_update));
        Social.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // getNextStartedActivity gives null when the check started no screen.
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionIsHandedToTheDownloadManager() throws Exception {
        StandIn.start();
        Social.newestVersion(22);
        // The finally block sets the newest version back to 21 even when an assertion fails, so
        // tests run later see no update.
        try {
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
            tap(about.findViewById(R.id.version_update));
            Social.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
            Intent alert = shadowOf(about).getNextStartedActivity();
            assertEquals(AlertUpdateActivity.class.getName(), alert.getComponent().getClassName());
            assertEquals("修复了一些问题", alert.getStringExtra(AlertUpdateActivity.EXTRA_UPDATEINFO));

            AlertUpdateActivity update = Robolectric.buildActivity(AlertUpdateActivity.class, alert).setup().get();
            // With storage removed, the update is refused and the SD card screen opens instead.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            update.findViewById(R.id.update).performClick();
            assertEquals(SdcardNotAvailableActivity.class.getName(),
                    shadowOf(update).getNextStartedActivity().getComponent().getClassName());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            update.findViewById(R.id.update).performClick();
            // With storage mounted, the click queues the download and closes the update screen.
            assertTrue(update.isFinishing());
            DownloadManager dm = (DownloadManager) Social.app().getSystemService(Context.DOWNLOAD_SERVICE);
            // The request is looked up by the id that CartoonApplication holds for the queued
            // download, and its URI must be the apk address.
            DownloadManager.Request request = shadowOf(dm).getRequest(CartoonApplication.downloadId);
            assertEquals("http://cache.comicreader.example/apk/rocket.apk", shadowOf(request).getUri().toString());
        } finally {
            Social.newestVersion(21);
        }
    }
}
