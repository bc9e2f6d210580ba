/*
 * Opens the comment screen for album 1 as user 2 with a nickname set, waits for its list, and
 * counts the comments shown. It then posts one and waits for the count to grow. The count leaves
 * out the header and footer views that the wrapped ListView carries, so 2 means exactly two
 * comments came back. The new comment must be the first item after the headers.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.pojo.Comment;
import com.dorvalor.rocket.widget.RefreshableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older comment screen lists an album's comments, and a posted comment joins them on top. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Test
    public void listsAndPostsComments() throws Exception {
        Wait.forStart();
        StandIn.start();
        MyApplication.UID = 2;
        MyApplication.nickName = "阿青";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra(CommentActivity.ALBUM_EXTRA_ID, 1L).putExtra(CommentActivity.ALBUM_EXTRA_NAME, "海上少年");
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // The list may not exist yet when setup returns, so the test polls for it before
        // unwrapping the RefreshableListView.
        Wait.until(() -> activity.findViewById(R.id.comment_lv) != null);
        ListView list = ((RefreshableListView) activity.findViewById(R.id.comment_lv)).getRefreshableView();
        // Example: an adapter count of 4 with one header and one footer gives 4 - 1 - 1 = 2 listed
        // comments.
        int listed = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        assertEquals(2, listed);

        ((EditText) activity.findViewById(R.id.comment_input_ed)).setText("画得真好");
        activity.findViewById(R.id.comment_submit_bt).performClick();
        Wait.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > listed);
        // getItem at getHeaderViewsCount() skips the header rows, so this is the topmost real
        // comment.
        Comment first = (Comment) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("画得真好", first.comment);
    }
}
