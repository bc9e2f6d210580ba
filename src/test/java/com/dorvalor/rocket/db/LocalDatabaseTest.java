/*
 * Exercises the local SQLite storage under a plain Application, so none of the app's own start-up
 * code runs. Each test writes through a path the app uses: DbService, the entity save and update
 * helpers, or a content provider. It reads back with the query a screen or loader makes, so a
 * change in a column name, sort or selection fails here. setUp empties four shared tables. The
 * user and download tables are cleared inside the tests that use them. The last test resets the
 * download provider's static helper so it opens a freshly built version 1 file.
 */
package com.dorvalor.rocket.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.download.DownloadItem;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.entity.UserCollectEntity;
import com.dorvalor.rocket.entity.UserSearchHistoryEntity;
import com.dorvalor.rocket.util.FileUtils;
import com.dorvalor.rocket.util.PrefsUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The local database as the screens use it: what the app writes through DbService, the entities
 * and its content providers comes back from the queries the screens make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalDatabaseTest {

    /**
     * Both fields are set in setUp before every test from the current Robolectric application.
     */
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // rocket.db is process-wide (DatabaseHelper), so it outlives a test: start empty
        for (String table : new String[] {"album", "episode", "user_collect", "user_searchhistory"}) {
            DbService.delete(app, table, null, null);
        }
    }

    /**
     * Builds a fully filled album whose values follow the id, so reads can be checked by
     * arithmetic. For id 7 the author is 作者7, updateTime is 1426579400000 + 7 = 1426579400007, and
     * updateSize is 70.
     */
    private static AlbumEntity album(int id, String name) {
        AlbumEntity a = new AlbumEntity();
        a.albumId = id;
        a.name = name;
        a.author = "作者" + id;
        a.coverPic = "http://cache.comics.example/cover/" + id + ".png";
        a.price = 2.5;
        a.updateTime = 1426579400000L + id;
        a.updateSize = id * 10;
        return a;
    }

    @Test
    public void albumSavedIsReadBackAsTheDetailScreenReadsIt() {
        // update must report exactly one changed row for album_id 7, which also shows the save did
        // not create a second row.
        AlbumEntity.save(app, album(7, "星河"), new ContentValues());
        AlbumEntity changed = album(7, "星河");
        // 71 differs from the 70 that album(7) gives, so reading 71 back proves the update was
        // applied.
        changed.updateSize = 71;
        changed.popular = 900;
        assertEquals(1, AlbumEntity.update(app, changed, new ContentValues()));

        Cursor c = DbService.query(app, "album", null, "album_id=" + 7, null, null);
        assertTrue(c.moveToFirst());
        // parseCursor is the reader used for the detail screen. The fields checked cover strings,
        // the double price, ints and the long timestamp.
        AlbumEntity read = AlbumEntity.parseCursor(c);
        c.close();
        assertEquals("星河", read.name);
        assertEquals("作者7", read.author);
        // Delta 0 is fine because 2.5 is exact in binary, so the stored REAL must come back
        // unchanged.
        assertEquals(2.5, read.price, 0);
        assertEquals(71, read.updateSize);
        assertEquals(900, read.popular);
        assertEquals(1426579400007L, read.updateTime);
    }

    @Test
    public void readingHistoryListsReadAlbumsNewestFirstUntilCleared() {
        // Three albums exist but only albums 1 and 3 get a last read episode below, so the history
        // must leave out album 2.
        for (int i = 1; i <= 3; i++) {
            AlbumEntity.save(app, album(i, "album" + i), new ContentValues());
        }
        ContentValues read = new ContentValues();
        read.put("lastepisodeid", 11);
        read.put("lastepisodeorder", 2);
        read.put("last_read_time", 100);
        // The same ContentValues is reused. Album 1 gets last_read_time 100 and album 3 gets 200,
        // both with episode 11 at order 2.
        resolver.update(AlbumContentProvider.CONTENT_URI, read, "album_id=?", new String[] {"1"});
        read.put("last_read_time", 200);
        resolver.update(AlbumContentProvider.CONTENT_URI, read, "album_id=?", new String[] {"3"});

        // the query of BrowseHistoryFragment's loader
        Cursor c = resolver.query(AlbumContentProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "20").build(), null, "lastepisodeid>0", null,
                "last_read_time desc");
        // Only rows with lastepisodeid>0 qualify, and last_read_time desc puts album 3 (200)
        // before album 1 (100).
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("album3", c.getString(c.getColumnIndex("_name")));
        assertEquals(2, c.getInt(c.getColumnIndex("lastepisodeorder")));
        c.moveToNext();
        assertEquals("album1", c.getString(c.getColumnIndex("_name")));
        c.close();

        // The limit query parameter caps the rows: with 2 matching albums, limit 1 must give 1.
        Cursor limited = resolver.query(AlbumContentProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "1").build(), null, "lastepisodeid>0", null,
                "last_read_time desc");
        assertEquals(1, limited.getCount());
        limited.close();

        // clearing the history, as BrowseHistoryFragment does
        ContentValues clear = new ContentValues();
        clear.put("last_read_time", 0);
        clear.put("lastepisodeid", 0);
        clear.put("lastepisodeorder", 0);
        // A count of 2 proves the selection matched only the two read albums, since album 2 did
        // not match lastepisodeid>0 above.
        assertEquals(2, resolver.update(AlbumContentProvider.CONTENT_URI, clear, "lastepisodeid>0", null));
        Cursor none = resolver.query(AlbumContentProvider.CONTENT_URI, null, "lastepisodeid>0", null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void episodesComeInOrderAndOnesOnDiskCountAsDownloaded() throws Exception {
        File root = new File(app.getFilesDir(), "YQD");
        PrefsUtil.init(app);
        PrefsUtil.setDownloadRootDir(root.getAbsolutePath());
        // PrefsUtil must be initialised and given the root before initStorage, which reads that
        // root, as the storage test below shows through currentRootDir.
        DorvalorStorageManager.getStorageManager().initStorage(app);
        // episode 502's pages are unpacked already: config.json names them
        File work = DorvalorStorageManager.getWorkDir(502);
        work.mkdirs();
        // Only p1.jpg is written although config.json lists two pages, yet episode 502 is still
        // expected to reach state 5.
        FileUtils.writeToFile("[\"p1.jpg\",\"p2.jpg\"]", new File(work, "config.json"));
        FileUtils.writeToFile("jpeg", new File(work, "p1.jpg"));

        // Saved out of order (2, 1, 3), so the _order asc sort, not insertion order, must give 1,
        // 2, 3. eid is 500 plus the order, so order 2 is episode 502.
        for (int order : new int[] {2, 1, 3}) {
            EpisodeEntity e = new EpisodeEntity();
            e.albumId = 5;
            e.eid = 500 + order;
            e.orderNumber = order;
            e.name = "第" + order + "话";
            e.size = 4096;
            // unLock varies across rows, but the download state does not follow it: episodes 501
            // and 503 both read 0.
            e.unLock = order == 1 ? 1 : 0;
            EpisodeEntity.saveEpisode(app, e, new ContentValues());
        }

        // the query of AlbumDetailActivity's loader
        Cursor c = resolver.query(EpisodeContentProvider.CONTENT_URI, null, "album_id=?",
                new String[] {"5"}, "_order asc");
        assertEquals(3, c.getCount());
        int[] states = new int[3];
        for (int i = 0; c.moveToNext(); i++) {
            EpisodeEntity e = EpisodeEntity.parseEpisodeEntity(c);
            assertEquals(i + 1, e.orderNumber);
            assertEquals("第" + (i + 1) + "话", e.name);
            // Only episode 502 has files in its work dir, and only its state, at index 1, is
            // expected to be 5.
            states[i] = e.downloadState;
        }
        c.close();
        assertEquals(0, states[0]);
        assertEquals(5, states[1]);
        assertEquals(0, states[2]);
    }

    @Test
    public void storageManagerLaysOutDownloadAndWorksFolders() {
        String root = new File(app.getFilesDir(), "YQD").getAbsolutePath();
        PrefsUtil.init(app);
        PrefsUtil.setDownloadRootDir(root);
        DorvalorStorageManager storage = DorvalorStorageManager.getStorageManager();
        storage.initStorage(app);
        // currentRootDir must equal the stored preference exactly, and every path below is that
        // root plus /download/<id> or /contents/<id>.
        assertEquals(root, storage.currentRootDir);
        DownloadItem item = new DownloadItem();
        item.episodeId = 42;
        // For episode 42 the zip goes under download/42 and the unpacked pages under contents/42,
        // and DownloadItem must agree with the static helpers.
        assertEquals(root + "/download/42", item.externalZipPath());
        assertEquals(root + "/contents/42", item.externalPath());
        assertEquals(new File(root + "/contents/42"), DorvalorStorageManager.getWorkDir(42));
        assertEquals(new File(root + "/download/42"), DorvalorStorageManager.getDownloadDir(42));
    }

    @Test
    public void collectionIsListedForItsCustomerUntilUncollected() {
        // collecting on the album screen inserts the row through the provider
        for (int album = 1; album <= 2; album++) {
            ContentValues v = new ContentValues();
            v.put("album_id", album);
            v.put("_name", "album" + album);
            v.put("custom_id ", 9);
            v.put("update_time ", 1000L * album);
            resolver.insert(UserCollectContentProvider.CONTENT_URI, v);
        }
        UserCollectEntity other = new UserCollectEntity();
        other.album_id = 3;
        other.custom_id = 10;
        // Album 3 belongs to customer 10 and is saved through the entity helper, so the customer 9
        // query must leave it out.
        UserCollectEntity.saveUserCollect(app, other, new ContentValues());

        // the query of CollectFragment's loader
        Cursor c = resolver.query(UserCollectContentProvider.CONTENT_URI, null, "custom_id =?",
                new String[] {"9"}, "update_time  desc");
        // Customer 9 has albums 1 and 2, and update_time desc puts album 2 (2000) before album 1
        // (1000).
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndex("album_id")));
        c.close();
        // the album screen's check whether an album is collected
        Cursor one = DbService.query(app, "user_collect", null, "album_id=" + 3 + " and custom_id =" + 10, null, null);
        assertTrue(one.moveToFirst());
        one.close();

        resolver.delete(UserCollectContentProvider.CONTENT_URI, "album_id=? and custom_id =?",
                new String[] {"2", "9"});
        UserCollectEntity.deleteUserCollect(app, other);
        // After removing album 2 of customer 9 and album 3 of customer 10, a query with no
        // selection sees every customer's rows and must find only album 1. This also shows the
        // entity helper and the provider use the same table.
        Cursor left = resolver.query(UserCollectContentProvider.CONTENT_URI, null, null, null, "update_time  desc");
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(1, left.getInt(left.getColumnIndex("album_id")));
        left.close();
    }

    @Test
    public void onlyAStoredUserWithAnAuthorIdIsAnAuthor() {
        // setUp does not empty the user table, so it is cleared here first and again at the end.
        DbService.delete(app, "user", null, null);
        assertFalse(UserData.IsAuthor(app));
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        // A user row with uid 2 and authorId 31 stored as text is enough for IsAuthor to turn
        // true.
        user.put("authorId", "31");
        DbService.save(app, "user", user);
        assertTrue(UserData.IsAuthor(app));
        DbService.delete(app, "user", null, null);
    }

    @Test
    public void searchHistoryKeepsOneEntryPerKeywordNewestFirst() {
        // 海贼 is searched twice, at addTime 100 and 102. Only one row per keyword is expected, so 2
        // rows remain and 海贼 carries the later time, 102.
        String[] searches = {"海贼", "火影", "海贼"};
        for (int i = 0; i < searches.length; i++) {
            UserSearchHistoryEntity e = new UserSearchHistoryEntity();
            e.keyWords = searches[i];
            e.addTime = 100 + i;
            UserSearchHistoryEntity.saveUserHistory(app, e, new ContentValues());
        }
        // the query of SearchActivity's loader
        Cursor c = resolver.query(UserSearchHistoryContentProvider.CONTENT_URI, null, null, null, "addTime desc");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("海贼", c.getString(c.getColumnIndex("keyWords")));
        assertEquals(102, c.getLong(c.getColumnIndex("addTime")));
        c.close();

        // A null selection must remove every history row.
        resolver.delete(UserSearchHistoryContentProvider.CONTENT_URI, null, null);
        Cursor none = resolver.query(UserSearchHistoryContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void downloadRowIsUpdatedThroughItsItemUri() {
        // The download table is not in setUp's list, so it is emptied here.
        resolver.delete(RocketDownloadProvider.CONTENT_URI, null, null);
        ContentValues v = new ContentValues();
        v.put("episodeid", 301);
        v.put("albumId", 3);
        v.put("_uri", "http://cache.comics.example/zip/301.zip");
        v.put("album_name", "album3");
        // The assertion only checks that insert handed back a Uri for the new row.
        assertNotNull(resolver.insert(RocketDownloadProvider.CONTENT_URI, v));

        Cursor c = resolver.query(RocketDownloadProvider.CONTENT_URI, null, "episodeid=?", new String[] {"301"}, null);
        assertTrue(c.moveToFirst());
        DownloadItem item = new DownloadItem();
        // Only id is set on the item, so getContentUri below can only depend on that id.
        item.id = c.getLong(c.getColumnIndex("_id"));
        c.close();

        // as the download thread reports its progress
        ContentValues progress = new ContentValues();
        progress.put("_status", 2);
        progress.put("_currentBytes", 2048);
        progress.put("_totalbytes", 8192);
        // The item Uri targets one row, so a null selection updates exactly 1. Columns not in
        // progress, such as album_name, must keep their values.
        assertEquals(1, resolver.update(item.getContentUri(), progress, null, null));
        Cursor after = resolver.query(RocketDownloadProvider.CONTENT_URI, null, "episodeid=?", new String[] {"301"}, null);
        assertTrue(after.moveToFirst());
        assertEquals(2, after.getInt(after.getColumnIndex("_status")));
        assertEquals(2048, after.getLong(after.getColumnIndex("_currentBytes")));
        assertEquals("album3", after.getString(after.getColumnIndex("album_name")));
        after.close();

        // The table held only this row, so deleting through its item Uri must leave the table
        // empty.
        resolver.delete(item.getContentUri(), null, null);
        Cursor none = resolver.query(RocketDownloadProvider.CONTENT_URI, null, null, null, null);
        assertFalse(none.moveToFirst());
        none.close();
    }

    @Test
    public void versionOneDownloadDatabaseIsUpgradedByItsScript() throws Exception {
        // the helper is process-wide: let it open this test's file
        Field helper = RocketDownloadProvider.DatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        // The field is static, so null is the target. Setting it to null forces getDatabaseHelper
        // below to construct a new helper.
        helper.set(null, null);
        File path = app.getDatabasePath("dorvalor_downloads.db");
        // Any earlier file is removed and the parent directory made, so openOrCreateDatabase
        // starts with no tables.
        app.deleteDatabase("dorvalor_downloads.db");
        path.getParentFile().mkdirs();
        // the table as version 1 (download/RoketDownloadProvider) made it
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE dorvalor_downloads(_id INTEGER PRIMARY KEY,_uri TEXT,_status INTEGER DEFAULT 0,"
                + "episodeid INTEGER DEFAULT 0,albumId INTEGER DEFAULT 0,_lastmod INTEGER DEFAULT 0,"
                + "_totalbytes INTEGER DEFAULT 0,_currentBytes INTEGER DEFAULT 0,_lastbytes INTEGER DEFAULT 0)");
        v1.execSQL("INSERT INTO dorvalor_downloads(episodeid, _status) VALUES (77, 3)");
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether to run onUpgrade.
        v1.setVersion(1);
        v1.close();

        // Opening it writable runs the upgrade from 1, and the database must then report version
        // 2.
        SQLiteDatabase db = RocketDownloadProvider.DatabaseHelper.getDatabaseHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        ContentValues v = new ContentValues();
        v.put("album_name", "album7");
        v.put("episode_order", 4);
        // album_name and episode_order are not in the version 1 table, so this update only
        // succeeds if the upgrade added them. The row for episode 77 must still be there.
        assertEquals(1, db.update("dorvalor_downloads", v, "episodeid=77", null));
        Cursor c = db.query("dorvalor_downloads", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The _status of 3 from the version 1 insert must survive, which shows the upgrade kept
        // existing rows.
        assertEquals(3, c.getInt(c.getColumnIndex("_status")));
        assertEquals("album7", c.getString(c.getColumnIndex("album_name")));
        c.close();
    }
}
