/*
 * Tests the album screen and its comment screen, signing in before each test. album and next from
 * AlbumScreens open the screens, steps and StartApp.settle let pending work run, and text flattens
 * a screen into one string for the assertions. Results are checked against database columns and
 * against NetApi calls made straight to the server. The retry test stops the server while an
 * unseen album opens, then starts it again in a finally block before pressing retry.
 */
package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen and its comments, opened as the lists open them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AlbumDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    /**
     * Reads upNum for album 1 from the album JSON under data.object, so the count can be compared
     * before and after a praise.
     */
    private static int upNum(int albumId) throws Exception {
        return new JSONObject(NetApi.getAlbumData(albumId, 4)).getJSONObject("data").getJSONObject("object").getInt("upNum");
    }

    @Test
    public void showsTheAlbumWithItsEpisodesCollectsAndPraises() throws Exception {
        // The count is read first and the check is ups + 1 rather than a fixed number, so praises
        // from earlier runs do not matter.
        int ups = upNum(1);
        AlbumDetailActivity detail = album(1, "海上少年");
        String shown = text(detail);
        assertTrue(shown, shown.contains("海上少年") && shown.contains("第1话 | 第2话 | 第3话"));

        detail.findViewById(R.id.collect).performClick();
        // Ten steps give the collect request time to reach the database and the server before the
        // checks below.
        steps(10);
        // After collecting, the album row's collect column must read 2, a user_collect row must
        // link album 1 to customer 4, and the server's collect list for customer 4 must include
        // the album.
        assertEquals(2, column("album", "album_id=1", "collect"));
        assertEquals(1, column("user_collect", "album_id=1 and custom_id=4", "album_id"));
        assertTrue(NetApi.getCollectList(4, 6).contains("\"albumId\":1,"));

        detail.findViewById(R.id.albumdetail_up).performClick();
        steps(10);
        assertEquals(ups + 1, upNum(1));
        // The praise button stops being clickable after one praise.
        assertFalse(detail.findViewById(R.id.albumdetail_up).isClickable());
    }

    @Test
    public void listsTheCommentsAndShowsAPostedOne() throws Exception {
        AlbumDetailActivity detail = album(1, "海上少年");
        detail.findViewById(R.id.line_go_albumdetail_comment).performClick();
        AlbumCommentActivity comments = next(detail, AlbumCommentActivity.class);
        assertTrue(text(comments).contains("好看！"));

        post(comments, "画得真好");
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The new comment must appear under the signed-in reader's name with 刚刚 and zero replies.
        assertTrue(text(comments).contains("读者四号 | 刚刚 | 回复(0) | 画得真好"));
    }

    @Test
    public void aCommentWrittenAfterACancelledReplyIsPostedOnItsOwn() throws Exception {
        AlbumDetailActivity detail = album(1, "海上少年");
        detail.findViewById(R.id.line_go_albumdetail_comment).performClick();
        AlbumCommentActivity comments = next(detail, AlbumCommentActivity.class);

        // find walks the decor view for the first view with the reply id; cancelling its dialog
        // with abolish must leave the next post a plain comment rather than a reply.
        find(comments.getWindow().getDecorView(), v -> v.getId() == R.id.reply).performClick();
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.abolish));
        post(comments, "想看下一话");
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertTrue(text(comments), text(comments).contains("读者四号 | 刚刚 | 回复(0) | 想看下一话"));
    }

    /** Writes a comment with the post button below the list and sends it. */
    private static void post(AlbumCommentActivity comments, String comment) throws Exception {
        // The post button is found by position: it is the last child of the view two levels above
        // the headline, so a change to that layout moves it.
        ViewGroup root = (ViewGroup) comments.findViewById(R.id.return_headline).getParent().getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText(comment);
        touch(dialog.findViewById(R.id.send));
        // Settling lets the post finish and the list refresh before callers check the toast and
        // the text.
        StartApp.settle(comments);
    }

    /** Without the server, an album not seen before can't be shown: the screen offers a retry. */
    @Test
    public void withTheServerDownAnUnknownAlbumOffersRetry() throws Exception {
        StandIn.stop();
        AlbumDetailActivity detail;
        // The finally block restarts the server even if the offline checks fail, so the retry
        // below and later tests can reach it.
        try {
            detail = album(3, "笑到停不下");
            assertEquals(detail.getString(R.string.get_album_data_failure), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.retry_container).getVisibility());
        } finally {
            StandIn.start();
        }
        // Retry runs only after the server is back, so the album now loads, the retry panel hides
        // and the volume 第1卷 appears.
        detail.findViewById(R.id.retry_btn).performClick();
        StartApp.settle(detail);
        assertEquals(View.GONE, detail.findViewById(R.id.retry_container).getVisibility());
        assertNotNull(withText(detail.getWindow().getDecorView(), "第1卷"));
    }
}
