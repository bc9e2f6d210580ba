/*
 * Opens a post's detail screen by its "mid" extra, waits for its progress view to disappear, and
 * adds a comment through the comment dialog. Each test then opens the screen again to show that
 * the server, and not just the open view, holds the new comment or reply. The helper send fills in
 * the latest dialog and presses send with a touch, and GameActivityTest uses it as well. Open
 * dialogs are found through Robolectric's latest-dialog record, so send must come straight after
 * the tap that opens the dialog.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A post's detail: its comments, and a new comment. */
@RunWith(RobolectricTestRunner.class)
public class HotParticularsActivityTest {

    /**
     * The returned screen has finished loading, so its comment list can be counted right away.
     */
    static HotParticularsActivity open(String mid) throws Exception {
        Intent intent = new Intent(Social.app(), HotParticularsActivity.class).putExtra("mid", mid);
        HotParticularsActivity activity = Robolectric.buildActivity(HotParticularsActivity.class, intent).setup().get();
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Comments are counted as the list's groups, one group per top-level comment.
     */
    static int comments(HotParticularsActivity activity) {
        return ((ExpandableListView) activity.findViewById(R.id.comment)).getExpandableListAdapter().getGroupCount();
    }

    /** Types the text into the open comment dialog and sends it (the send button reacts to touch). */
    static void send(String text) {
        // The dialog is taken as the latest one shown, so the tap that opens it must come just
        // before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText(text);
        View send = dialog.findViewById(R.id.send);
        // The send view acts on touch events rather than clicks, so a press and release are sent
        // straight to it.
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void commentShowsOnTheNextRead() throws Exception {
        Social.signInNew();
        HotParticularsActivity activity = open("1");
        int before = comments(activity);
        activity.findViewById(R.id.comment_btn).performClick();
        send("画得好！");
        // The open screen's count must rise by one before the post is opened again.
        Social.waitFor(() -> comments(activity) == before + 1);

        HotParticularsActivity again = open("1");
        assertEquals(before + 1, comments(again));
        // The first content_one view in the tree must show the new text, so the newest comment is
        // listed first.
        assertEquals("画得好！", ((TextView) again.findViewById(R.id.content_one)).getText().toString());
    }

    /**
     * Opens the author's own view of a post and returns it once it has loaded.
     */
    static MyHomepageParticularsActivity openMine(String mid) throws Exception {
        MyHomepageParticularsActivity mine = Robolectric.buildActivity(MyHomepageParticularsActivity.class,
                new Intent(Social.app(), MyHomepageParticularsActivity.class).putExtra("mid", mid)).setup().get();
        Social.waitFor(() -> mine.findViewById(R.id.pb).getVisibility() == View.GONE);
        return mine;
    }

    @Test
    public void onMyOwnPostAReplyToTheLatestCommentShowsOnTheNextRead() throws Exception {
        // Signed in as user 3, the user expected to own post 1.
        Social.signIn(3);
        MyHomepageParticularsActivity mine = openMine("1");
        assertEquals("新画了一张图", ((TextView) mine.findViewById(R.id.content)).getText().toString());
        // The replies are counted under the newest comment, the place where a reply to it shows.
        int before = ((android.widget.LinearLayout) mine.findViewById(R.id.last_Child_comment)).getChildCount();
        mine.findViewById(R.id.reply).performClick();
        send("谢谢！");
        // Settle lets the reply reach the server before the post is opened again.
        Social.settle();

        android.widget.LinearLayout replies = (android.widget.LinearLayout) openMine("1").findViewById(R.id.last_Child_comment);
        assertEquals(before + 1, replies.getChildCount());
        // The reply is appended last, at the index that was the old count.
        assertEquals("谢谢！", ((TextView) replies.getChildAt(before).findViewById(R.id.content)).getText().toString());
    }
}
