/*
 * Checks the add-friends screen, which loads recommended users and search results into one list
 * and hides its progress bar when a load ends. open waits for that bar to be gone, and names reads
 * each row's nickname, so both tests compare plain text. Following a recommended user must remove
 * them from the list when the screen opens again. A nick name search fills the same list, or
 * toasts when nothing matches.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Adding friends: by recommendation and by searching a nick name. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest {

    static AddFriendsActivity open() throws Exception {
        AddFriendsActivity activity = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        // The progress bar turning GONE is the sign that the list has loaded.
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() == View.GONE);
        return activity;
    }

    static List<String> names(AddFriendsActivity activity) {
        return Social.texts((ListView) activity.findViewById(R.id.recommend_list), R.id.nickname);
    }

    @Test
    public void followingARecommendedUserTakesThemOffTheRecommendations() throws Exception {
        Social.signInNew();
        AddFriendsActivity activity = open();
        assertTrue(names(activity).contains("阿青"));
        ListView list = (ListView) activity.findViewById(R.id.recommend_list);
        // The row is built from the adapter at the name's index rather than taken from the
        // ListView's children, so it exists even if that row has not been laid out.
        View row = list.getAdapter().getView(names(activity).indexOf("阿青"), null, list);
        row.findViewById(R.id.attention).performClick();
        assertEquals("已关注", ShadowToast.getTextOfLatestToast());
        // The follow is settled before a second screen is opened, whose fresh load must no longer
        // list the user.
        Social.settle();
        assertFalse(names(open()).contains("阿青"));
    }

    @Test
    public void searchFindsUsersByNickName() throws Exception {
        Social.signInNew();
        AddFriendsActivity activity = open();
        TextView content = (TextView) activity.findViewById(R.id.content);
        content.setText("小林");
        // Calling onEditorAction with IME_ACTION_SEARCH acts as pressing the keyboard's search
        // key.
        content.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() == View.GONE);
        assertEquals("[小林画画]", names(activity).toString());
        assertEquals("搜索结果", ((TextView) activity.findViewById(R.id.hint_tv)).getText().toString());

        content.setText("没有这个人");
        content.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() == View.GONE);
        // A search with no match empties the list rather than keeping the previous results, and
        // shows a toast.
        assertTrue(names(activity).isEmpty());
        assertEquals("没有符合条件的用户", ShadowToast.getTextOfLatestToast());
    }
}
