/*
 * Each test starts StandIn first. One stops it and expects getAlbumData to return
 * HTTP_ERROR_OCCURRED; the others make the app's requests and read the replies through AlbumEntity
 * and JsonAnalysisHelp. They cover the hot list's parsed albums and its next value, and a posted
 * comment found in the album's comment list under the poster's nickname. The last test adds an
 * album to a customer's collection and removes it again.
 */
package com.dorvalor.rocket.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.asynctask.CollectTask;
import com.dorvalor.rocket.entity.AlbumEntity;
import com.dorvalor.rocket.util.JsonAnalysisHelp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's requests against the stand-in server, read back by the app's own parsing. */
@RunWith(RobolectricTestRunner.class)
public class NetApiTest {
    @Before
    public void startServer() {
        StandIn.start();
    }

    @Test
    public void serverDownGivesError() {
        StandIn.stop();
        // The finally block restarts StandIn whether or not the assertion passes.
        try {
            assertEquals(NetApi.HTTP_ERROR_OCCURRED, NetApi.getAlbumData(1, 1));
        } finally {
            StandIn.start();
        }
    }

    /** As HotFragment reads it: "spread" first, then "list", each album by parseAlbumEntity. */
    @Test
    public void hotListParsesAsAlbumsByPopularity() throws Exception {
        // The three arguments are passed as strings; the reply's data object holds the spread and
        // list arrays and the next value.
        JSONObject data = new JSONObject(NetApi.getHotData("6", "1", "20")).getJSONObject("data");
        List<AlbumEntity> albums = new ArrayList<AlbumEntity>();
        // Order matters: spread entries are added before list entries, so index 0 is the first
        // spread album whenever spread is not empty.
        for (String key : new String[] {"spread", "list"}) {
            JSONArray a = data.getJSONArray(key);
            for (int i = 0; i < a.length(); i++) {
                albums.add(AlbumEntity.parseAlbumEntity(a.getJSONObject(i)));
            }
        }
        assertEquals(4, albums.size());
        assertEquals("海上少年", albums.get(0).name);
        assertTrue(albums.get(1).popular >= albums.get(2).popular);
        assertEquals(0, data.getInt("next"));
    }

    /** Posted as AlbumCommentActivity does, then read back from the album's comment list. */
    @Test
    public void commentPostedIsReadBack() throws Exception {
        // nanoTime makes the text unique per run, so a match in the list can only be this post and
        // not one from an earlier run.
        String text = "测试评论 " + System.nanoTime();
        // The comment placeholder in the fixed URL is replaced with the URL-encoded text; under
        // URLEncoder the space becomes "+".
        String post = "http://api.comics.example/mhapi//api/album/post?customerId=1&parentId=0&albumId=2&comment=aa&star=5&nickName=aa"
                .replace("comment=aa", "comment=" + URLEncoder.encode(text, "utf-8"));
        assertEquals("101", new JSONObject(NetApi.send_comment(post)).getString("code"));

        JSONArray list = JsonAnalysisHelp.getListJson("http://api.comics.example/mhapi//api/album/post/list?albumId=2&page=1&size=100");
        String by = null;
        // If the text matches more than once the last match wins; no match leaves by null and
        // fails the assertion.
        for (int i = 0; i < list.length(); i++) {
            if (text.equals(JsonAnalysisHelp.getJsonValue(list.getJSONObject(i), "comment"))) {
                by = JsonAnalysisHelp.getJsonValue(list.getJSONObject(i), "nickName");
            }
        }
        assertEquals("漫画小编", by);
    }

    /** CollectTask as the album screen runs it, then the collection as MyCollectActivity reads it. */
    @Test
    public void collectedAlbumIsListedUntilUncollected() throws Exception {
        String url = "http://api.comics.example/mhapi/api/album/collect/get?customerId=4&page=1&size=100";
        // execute(4, 1) adds and execute(4, 0) removes album 3 for customer 4, as the two
        // assertions show. get() blocks until the task ends, so the collection is read afterward.
        new CollectTask("3").execute(4, 1).get();
        assertTrue(albumIds(AlbumEntity.LoadData(JsonAnalysisHelp.getListJson(url))).contains(3));

        new CollectTask("3").execute(4, 0).get();
        assertFalse(albumIds(AlbumEntity.LoadData(JsonAnalysisHelp.getListJson(url))).contains(3));
    }

    /**
     * Collects albumId from each entity in order; an empty input gives an empty list.
     */
    private static List<Integer> albumIds(List<AlbumEntity> albums) {
        List<Integer> ids = new ArrayList<Integer>();
        for (AlbumEntity a : albums) {
            ids.add(a.albumId);
        }
        return ids;
    }
}
