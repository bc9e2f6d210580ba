/*
 * Tests episode downloads for album 2 with a signed-in user. chooseAll selects both episodes on
 * the choose screen. Robolectric only records started services, so startedService picks out the
 * recorded intent and the test builds DownloadService or DeleteDownloadService from it by hand. It
 * then polls the episode table's download_status. The manager screen, launched for the album, must
 * list, open, resume and delete episodes, and a removed SD card must stop the download from
 * starting at all.
 */
package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.service.DeleteDownloadService;
import com.dorvalor.rocket.service.DownloadService;
import com.dorvalor.rocket.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Downloading an album's episodes from the album screen, and the download manager that shows,
 * opens and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = AlbumScreens.ParcellingContextImpl.class)
public class AlbumDownloadTest {

    private static DownloadChooseActivity chooseAll() throws Exception {
        AlbumDetailActivity detail = album(2, "放学以后");
        detail.findViewById(R.id.btn_albumdetail_download).performClick();
        DownloadChooseActivity choose = next(detail, DownloadChooseActivity.class);
        choose.findViewById(R.id.albumdetail_share).performClick(); // select all
        // One step lets the selection count 已选定2话 appear before it is checked.
        steps(1);
        assertTrue(text(choose).contains("已选定2话"));
        return choose;
    }

    /** The service that the screen started last with this action. */
    private static Intent startedService(String action) {
        // Each getNextStartedService call removes the intent it returns, so intents read before a
        // match are dropped and a later call won't see them.
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        // Reaching here means no recorded start carried that action.
        throw new AssertionError("no service for " + action);
    }

    /**
     * Polls up to 200 single steps for the episode's download_status to reach the given value,
     * then returns whatever the column holds, so callers assert the value instead of trusting the
     * loop to have met it.
     */
    private static long waitForStatus(long eid, int status) throws InterruptedException {
        for (int i = 0; i < 200 && column("episode", "eid=" + eid, "download_status") != status; i++) {
            steps(1);
        }
        return column("episode", "eid=" + eid, "download_status");
    }

    @Test
    public void chosenEpisodesDownloadAndTheManagerOpensAndDeletesThem() throws Exception {
        Application app = signIn();
        chooseAll().findViewById(R.id.download_bt).performClick();
        // The service is built from the captured intent and given start id 1, since the started
        // service is only recorded and not run.
        Robolectric.buildService(DownloadService.class, startedService(DownloadService.START_MULTIPLE_TASK_ACTION))
                .create().startCommand(0, 1);
        assertEquals(5, waitForStatus(201, 5));
        assertEquals(5, waitForStatus(202, 5));

        AlbumDownloadManagerActivity manager = (AlbumDownloadManagerActivity) StartApp.launch(new Intent(app,
                AlbumDownloadManagerActivity.class).putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_ID, "2")
                .putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_NAME, "放学以后"));
        StartApp.settle(manager);
        // startsWith is used because more text follows the two episode rows.
        assertTrue(text(manager).startsWith("放学以后 | 第1话 | 下载完成 | 第2话 | 下载完成"));

        ListView list = (ListView) manager.findViewById(R.id.lv);
        // Child and position 1 lead to episode 201, the first episode, as the reader intent's
        // EXTRA_EPISODE_ID confirms.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent reader = shadowOf(manager).getNextStartedActivity();
        assertEquals(201, reader.getLongExtra(VerticalReaderActivity.EXTRA_EPISODE_ID, 0));

        // After menu_mode, the same click selects episode 201 for deletion instead of opening the
        // reader.
        shadowOf(manager).clickMenuItem(R.id.menu_mode);
        list.performItemClick(list.getChildAt(1), 1, 0);
        manager.findViewById(R.id.delete_album_lv).performClick();
        Robolectric.buildService(DeleteDownloadService.class, startedService(DeleteDownloadService.DELETE_EPISODE_ACTION))
                .create().startCommand(0, 2);
        // Status 0 and a missing work directory show that the delete reached both the database and
        // the disk, while episode 202 keeps status 5.
        assertEquals(0, waitForStatus(201, 0));
        assertFalse(DorvalorStorageManager.getWorkDir(201).exists());
        assertEquals(5, column("episode", "eid=202", "download_status"));
    }

    /** A paused download resumes from the manager's state icon, sent to the service by its action. */
    @Test
    public void aPausedDownloadResumesFromTheManager() throws Exception {
        Application app = signIn();
        chooseAll();
        ContentValues paused = new ContentValues();
        // The value 3 is written straight into the row to set the episode up as paused without
        // running a download.
        paused.put("download_status", 3);
        DbService.update(app, "episode", paused, "eid=201", null);
        AlbumDownloadManagerActivity manager = (AlbumDownloadManagerActivity) StartApp.launch(new Intent(app,
                AlbumDownloadManagerActivity.class).putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_ID, "2")
                .putExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_NAME, "放学以后"));
        StartApp.settle(manager);
        ListView list = (ListView) manager.findViewById(R.id.lv);
        // The state icon of the first episode row is clicked rather than the row itself, so it is
        // the icon that sends the resume action.
        list.getChildAt(1).findViewById(R.id.dowload_state_iv).performClick();
        Intent resume = startedService(DownloadService.RESUME_A_TASK_ACTION);
        assertEquals(DownloadService.class.getName(), resume.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, resume).create().startCommand(0, 1);
        assertEquals(5, waitForStatus(201, 5));
        FileUtils.deleteByPath(DorvalorStorageManager.getWorkDir(201).getPath()); // pages on disk count as downloaded
    }

    /** Without an SD card nothing downloads: the screen that says so opens instead. */
    @Test
    public void withoutAnSdCardTheDownloadSaysSo() throws Exception {
        signIn();
        DownloadChooseActivity choose = chooseAll();
        // Storage is removed only after choosing, so the refusal comes from the download button
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose.findViewById(R.id.download_bt).performClick();
        assertEquals(SdcardNotAvailableActivity.class.getName(),
                shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        // Every started service is searched, not just the next one, so no start with the
        // multiple-task action may have been made.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().toString()
                .contains(DownloadService.START_MULTIPLE_TASK_ACTION));
    }
}
