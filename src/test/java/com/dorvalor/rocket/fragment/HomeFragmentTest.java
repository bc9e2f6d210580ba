/*
 * Tests drive HomeActivity over a user row written straight into the database by storeUser. The
 * first checks the nickname shown and that DownloadManageActivity is started. The second seeds one
 * episode row and one page file under that episode's work dir, then confirms the clear-cache
 * dialog. It takes the DeleteDownloadService intent the app started, runs that service by hand,
 * and expects both the page file and the storage root to be gone.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.dorvalor.rocket.DownloadManageActivity;
import com.dorvalor.rocket.HomeActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.service.DeleteDownloadService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen shows the stored user and leads to download management. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Deleting every user row first leaves exactly one user, so the screen cannot show a name left
     * by an earlier test.
     */
    private static void storeUser() {
        DbService.delete("user", null, null);
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        user.put("nickname", "阿青");
        DbService.save("user", user);
    }

    @Test
    public void showsTheUserAndOpensDownloadManagement() throws Exception {
        storeUser();
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        TextView name = (TextView) activity.findViewById(R.id.user_name_tv);
        // The name is filled in after setup; polling for non-empty text avoids reading it too
        // early.
        Wait.until(() -> name.getText().length() > 0);
        assertEquals("阿青", name.getText().toString());

        activity.findViewById(R.id.my_download_rl).performClick();
        assertEquals(DownloadManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clearing the cache has the delete service remove the downloads, then the storage root goes. */
    @Test
    public void clearingTheCacheRemovesTheDownloadsAndTheStorageRoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storeUser();
        // Storage is marked mounted before initStorage and the screen run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The episode table is emptied and a single row saved, so the delete acts on episode 901
        // of album 9 alone.
        DbService.delete("episode", null, null);
        ContentValues episode = new ContentValues();
        episode.put("eid", 901);
        episode.put("album_id", 9);
        episode.put("download_status", 5);
        DbService.save("episode", episode);
        DorvalorStorageManager storage = DorvalorStorageManager.getStorageManager();
        storage.initStorage(app);
        // The page lies in the work dir for eid 901, the same id as the saved row, and mkdirs
        // creates its parent dirs first.
        File page = new File(DorvalorStorageManager.getWorkDir(901), "1.jpg");
        page.getParentFile().mkdirs();
        page.createNewFile();
        File root = new File(storage.currentRootDir);

        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        activity.findViewById(R.id.clear_cache_rl).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric records started services without running them, so the test waits for the
        // newest recorded intent to carry DELETE_ALBUM_ACTION, then runs the service itself with
        // that intent.
        Wait.until(() -> DeleteDownloadService.DELETE_ALBUM_ACTION.equals(lastStartedService(app).getAction()));
        Intent delete = lastStartedService(app);
        assertEquals(DeleteDownloadService.DELETE_ALBUM_ACTION, delete.getAction());
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(DeleteDownloadService.class, delete).create().startCommand(0, 1);
        // The root is polled until gone before the page and root are asserted absent.
        Wait.until(() -> !root.exists());
        assertFalse(page.exists());
        assertFalse(root.exists());
    }

    /** The service intent started last (the app's start has already started one). */
    private static Intent lastStartedService(Application app) {
        // With no services recorded, get(-1) throws IndexOutOfBoundsException.
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.get(started.size() - 1);
    }
}
