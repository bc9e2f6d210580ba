/*
 * Checks that the manifest's application sets itself up and that the download check resets an
 * episode row left at download status 2. It takes the intent the application asked to start and
 * runs that service by hand, because Robolectric records started services without running them.
 * The service's command then changes the database row that the test saved just before.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.service.DownloadServiceTest;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CartoonApplicationTest {
    /** The manifest's application starts, then its download check resets a download a kill left running. */
    @Test
    public void startsAndChecksTheDownloadDatabase() throws Exception {
        CartoonApplication app = (CartoonApplication) RuntimeEnvironment.getApplication();
        assertSame(app, CartoonApplication.mGlobalApplicationContext);
        assertTrue(ImageLoader.getInstance().isInited());
        // The work directory for id 7 must end in "contents/7", so each episode's files sit under
        // a directory named by its id.
        assertTrue(DorvalorStorageManager.getWorkDir(7).getPath().endsWith("contents/7"));

        // A row at download status 2 plays a download that was still running when the process
        // died.
        ContentValues cv = new ContentValues();
        cv.put("eid", 7);
        cv.put("album_id", 1);
        cv.put("download_status", 2);
        DbService.save(app, "episode", cv);

        // The check intent is taken from the services started so far and delivered through a built
        // service, because Robolectric only records a startService call.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.CHECK_DATABASE_ACTION, started.getAction());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // The check must move episode 7 from status 2 to status 3.
        assertEquals(3, DownloadServiceTest.waitForStatus(7, 3));
    }
}
