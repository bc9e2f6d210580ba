/*
 * Runs DownloadService and DeleteDownloadService under Robolectric against album data read through
 * NetApi. Progress is tracked through the episode row's download_status in the database.
 * startDownload saves an album and its first episode, then sends the download service a
 * start-multiple-task intent. waitForStatus polls that row and idles the main looper between
 * polls, so work the services post to it also runs. Each test sets the external storage state
 * before startDownload, and that choice decides the outcome: mounted ends at status 5 with files
 * on disk, removed ends at status 4 with SdcardNotAvailableActivity started.
 */
package com.dorvalor.rocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.dorvalor.rocket.SdcardNotAvailableActivity;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.network.NetApi;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * An episode of an album read from the stand-in is downloaded as the download screen asks it,
     * unzipped where the reader looks and marked done; deleting it removes the pages again.
     */
    @Test
    public void downloadsAnEpisodeAndDeletesIt() throws Exception {
        // Set before the download starts; the second test shows that a removed card makes the same
        // download end at status 4 instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        EpisodeEntity episode = startDownload(app);
        // waitForStatus returns the last status it read, so a timeout fails here showing that
        // status, or -1 if the row could not be found.
        assertEquals(5, waitForStatus(episode.eid, 5));

        File dir = DorvalorStorageManager.getWorkDir(episode.eid);
        assertTrue(new File(dir, "config.json").exists());
        // Index page - 1 is the highest index below the page count, so this checks the far end of
        // the episode rather than just its first page.
        assertNotNull(episode.getLocalFile(episode.page - 1));
        assertTrue(episode.getLocalFile(episode.page - 1).length() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification must have been posted while the download ran.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The delete service takes an Integer list, so the long eid is narrowed by the cast; an
        // eid above Integer.MAX_VALUE would wrap.
        ids.add((int) episode.eid);
        Intent delete = new Intent(app, DeleteDownloadService.class).setAction(DeleteDownloadService.DELETE_EPISODE_ACTION)
                .putIntegerArrayListExtra(DeleteDownloadService.DELETE_EPISODES_EXTRA, ids);
        // Start id 2 keeps this command apart from the download's start id 1.
        Robolectric.buildService(DeleteDownloadService.class, delete).create().startCommand(0, 2);
        // Deletion is expected to reset the row to status 0, not remove it: a missing row would
        // make waitForStatus report -1.
        assertEquals(0, waitForStatus(episode.eid, 0));
        assertFalse(dir.exists());
    }

    /** Without external storage the download fails and the app says why. */
    @Test
    public void downloadWithoutStorageFailsAndSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Application app = RuntimeEnvironment.getApplication();
        EpisodeEntity episode = startDownload(app);
        assertEquals(4, waitForStatus(episode.eid, 4));
        Intent shown = null;
        // Up to 100 rounds of 50 ms, about 5 s; the looper is idled before each check so that an
        // activity start posted to the main thread is recorded. No sleep is taken on the first
        // round or once the intent is found.
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(app).getNextStartedActivity();
            Thread.sleep(i == 0 || shown != null ? 0 : 50);
        }
        assertEquals(SdcardNotAvailableActivity.class.getName(), shown.getComponent().getClassName());
    }

    /** Reads album 2 from the stand-in and saves it as the album screen does, then asks for its first episode. */
    private static EpisodeEntity startDownload(Application app) throws Exception {
        StandIn.start();
        // The reply's data object carries the album under "object" and its episodes under "list".
        JSONObject data = new JSONObject(NetApi.getAlbumData(2, 4)).getJSONObject("data");
        AlbumEntity album = AlbumEntity.parseAlbumEntity(data.getJSONObject("object"));
        // Both rows are written before the service starts, so the first poll in waitForStatus
        // already finds the episode row.
        AlbumEntity.save(app, album, new ContentValues());
        EpisodeEntity episode = EpisodeEntity.parseEpisodeEntity(data.getJSONArray("list").getJSONObject(0));
        EpisodeEntity.saveEpisode(app, episode, new ContentValues());

        ArrayList<EpisodeEntity> episodes = new ArrayList<EpisodeEntity>();
        episodes.add(episode);
        // The episodes go in as a Serializable ArrayList extra, together with the album's name and
        // id.
        Intent download = new Intent(app, DownloadService.class).setAction(DownloadService.START_MULTIPLE_TASK_ACTION)
                .putExtra(DownloadService.ADD_TASK_EPISODE_ARRAY_EXTRA, episodes)
                .putExtra(DownloadService.ADD_TASK_ALBUM_NAME_EXTRA, album.name)
                .putExtra(DownloadService.ADD_TASK_ALBUM_ID_EXTRA, album.albumId);
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        return episode;
    }

    /** Runs the main looper until the episode's download_status is the wanted one (20 s at most). */
    public static int waitForStatus(long eid, int wanted) throws InterruptedException {
        int status = -1;
        // 400 rounds of 50 ms give the 20 s; the loop stops as soon as the wanted status is read,
        // and only then is the sleep skipped.
        for (int i = 0; i < 400 && status != wanted; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round runs a fresh query on the "episode" table; a row that is missing or not
            // yet written reads as -1.
            Cursor c = DbService.query(RuntimeEnvironment.getApplication(), "episode", null, "eid=" + eid, null, null);
            status = c.moveToFirst() ? c.getInt(c.getColumnIndex("download_status")) : -1;
            c.close();
            if (status != wanted) {
                Thread.sleep(50);
            }
        }
        return status;
    }
}
