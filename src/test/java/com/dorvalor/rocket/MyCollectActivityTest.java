/*
 * Robolectric tests of the signed-in user's collection, production and message screens, each
 * signing a user in through Social before building the screen. grid() reads book names out of the
 * pull-to-refresh grid that the collection and production screens share, so the assertions compare
 * plain name lists.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** My collections, productions and messages. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectActivityTest {

    /**
     * Returns the book_name texts of the grid inside the bookrack_gv PullToRefreshGridView; for
     * example, one collected album gives a one-element list.
     */
    static List<String> grid(Activity activity) {
        return Social.texts(((PullToRefreshGridView) activity.findViewById(R.id.bookrack_gv)).getRefreshableView(), R.id.book_name);
    }

    @Test
    public void myCollectionsListAfterPullingDown() throws Exception {
        long uid = Social.signInNew().uid;
        // Collects album 2 for the new user on the server before the screen opens; uid is narrowed
        // to int for this call.
        NetApi.updateCollectStatus((int) uid, "2", 1);
        MyCollectActivity collects = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        Social.settle();
        // Right after opening, the screen must show its retry container. Only a pull-down refresh
        // brings in the collected book.
        assertEquals(View.VISIBLE, collects.findViewById(R.id.retry_container).getVisibility());
        Social.pullDown(collects.findViewById(R.id.bookrack_gv));
        Social.waitFor(() -> grid(collects).size() == 1);
        assertEquals("[放学以后]", grid(collects).toString());
    }

    @Test
    public void myProductionsList() throws Exception {
        Social.signIn(3);
        MyProductionActivity works = Robolectric.buildActivity(MyProductionActivity.class).setup().get();
        // User 3's productions must include 海上少年; the test waits for the progress bar to leave the
        // screen and then settles before reading the grid.
        Social.waitFor(() -> works.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        Social.settle();
        assertTrue(grid(works).contains("海上少年"));
    }

    @Test
    public void withoutAuthorshipThereAreNoProductions() throws Exception {
        Social.signInNew();
        MyProductionActivity works = Robolectric.buildActivity(MyProductionActivity.class).setup().get();
        Social.settle();
        // A new user isn't an author, so the screen reports this in a toast and leaves the grid
        // empty.
        assertEquals("你未登录或未申请成为作者", ShadowToast.getTextOfLatestToast());
        assertTrue(grid(works).isEmpty());
    }

    @Test
    public void myMessagesListAndOneIsDeleted() throws Exception {
        Social.signIn(2);
        MyMessgeActivity messages = Robolectric.buildActivity(MyMessgeActivity.class).setup().get();
        Social.waitFor(() -> messages.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.messagelist_lv)).getRefreshableView();
        assertEquals("[欢迎来到漫画世界]", Social.texts(list, R.id.content).toString());
        // getView at getHeaderViewsCount() builds the first message row, because header rows come
        // before data rows; that row's delete icon is then clicked.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.delete_iv).performClick();
        Social.settle();
        assertTrue(Social.texts(list, R.id.content).isEmpty());

        // A fresh message screen must show its retry container, which means the deletion left no
        // messages to load.
        MyMessgeActivity again = Robolectric.buildActivity(MyMessgeActivity.class).setup().get();
        Social.waitFor(() -> again.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.retry_container).getVisibility());
    }
}
