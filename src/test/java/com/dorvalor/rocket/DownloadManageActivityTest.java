/*
 * Seeds the app database with two albums, only one of which has a downloaded episode. It opens the
 * download manager and waits for its cursor-backed list to fill. The test then walks that cursor
 * to show the empty album is absent, finds the row of the other one and clicks it. The click must
 * start the album's own download screen with the album id as a string.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.dorvalor.rocket.db.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Download management lists the albums with downloaded episodes and opens one's downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageActivityTest {

    @Test
    public void listsAlbumsWithDownloadsAndOpensOne() throws Exception {
        // Album 8 gets an episode at download status 5 below, so it counts as having downloads.
        ContentValues album = new ContentValues();
        album.put("album_id", 8);
        album.put("_name", "下载的漫画");
        DbService.save("album", album);
        // Album 9 has no episode rows, so the list must leave it out.
        ContentValues other = new ContentValues();
        other.put("album_id", 9);
        other.put("_name", "没下载的漫画");
        DbService.save("album", other);
        ContentValues episode = new ContentValues();
        episode.put("eid", 801);
        episode.put("album_id", 8);
        episode.put("download_status", 5);
        DbService.save("episode", episode);

        DownloadManageActivity activity = Robolectric.setupActivity(DownloadManageActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.download_album_list);
        // The list's cursor loads after setup, so the adapter starts empty and the test waits for
        // a row.
        Wait.until(() -> list.getAdapter().getCount() > 0);
        Cursor albums = ((CursorAdapter) list.getAdapter()).getCursor();
        int position = -1;
        // Every row is checked to rule out album 9, and album 8's cursor position is kept; if
        // album 8 is missing, position stays -1.
        for (albums.moveToFirst(); !albums.isAfterLast(); albums.moveToNext()) {
            assertNotEquals(9, albums.getLong(albums.getColumnIndex("album_id")));
            if (albums.getLong(albums.getColumnIndex("album_id")) == 8) {
                position = albums.getPosition();
            }
        }
        // A null view is enough here, because the screen's handler is expected to work from the
        // position alone.
        list.performItemClick(null, position, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumDownloadManagerActivity.class.getName(), opened.getComponent().getClassName());
        // The album id travels as the string "8", not as a number.
        assertEquals("8", opened.getStringExtra(AlbumDownloadManagerActivity.EXTRA_ALBUM_ID));
    }
}
