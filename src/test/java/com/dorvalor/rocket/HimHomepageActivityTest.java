package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Another user's homepage, their collections and productions, and following them. */
@RunWith(RobolectricTestRunner.class)
public class HimHomepageActivityTest {

    static <T extends Activity> T open(Class<T> screen, String extra, String value) throws Exception {
        Intent intent = new Intent(Social.app(), screen).putExtra(extra, value);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        Social.settle();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of view id in the rows of a list or grid. */
    static List<String> texts(android.widget.AbsListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
        List<String> l = new ArrayList<String>();
        for (int i = headers; adapter != null && i < adapter.getCount() - footers; i++) {
            l.add(text(adapter.getView(i, null, list), id));
        }
        return l;
    }

    @Test
    public void homepageShowsTheUserAndTheirPosts() throws Exception {
        Social.signInNew();
        HimHomepageActivity activity = open(HimHomepageActivity.class, "customerId", "3");
        assertEquals("小林画画", text(activity.getWindow().getDecorView(), R.id.userName));
        assertEquals("新人作者", text(activity.getWindow().getDecorView(), R.id.signature));
        ListView posts = ((PullToRefreshListView) activity.findViewById(R.id.dynamic)).getRefreshableView();
        assertTrue(texts(posts, R.id.content).contains("新画了一张图"));
    }

    @Test
    public void collectionsAndProductionsShow() throws Exception {
        Social.signInNew();
        HimHomepageActivity home = open(HimHomepageActivity.class, "customerId", "2");
        home.findViewById(R.id.collect_btn).performClick();
        Intent collect = shadowOf(home).getNextStartedActivity();
        HimCollectActivity collects = open(HimCollectActivity.class, "customerId", collect.getStringExtra("customerId"));
        assertTrue(texts(((PullToRefreshGridView) collects.findViewById(R.id.bookrack_gv)).getRefreshableView(), R.id.book_name)
                .contains("海上少年"));

        home = open(HimHomepageActivity.class, "customerId", "3");
        home.findViewById(R.id.production_btn).performClick();
        Intent production = shadowOf(home).getNextStartedActivity();
        HimProductionActivity works = open(HimProductionActivity.class, "authorId", production.getStringExtra("authorId"));
        assertTrue(texts(((PullToRefreshGridView) works.findViewById(R.id.bookrack_gv)).getRefreshableView(), R.id.book_name)
                .contains("海上少年"));
    }

    @Test
    public void followingAndUnfollowingChangeFansAndFollows() throws Exception {
        String me = Social.signInNew().nickName;
        HimHomepageActivity home = open(HimHomepageActivity.class, "customerId", "3");
        int fans = Integer.parseInt(text(home.getWindow().getDecorView(), R.id.fansNum));
        home.findViewById(R.id.attention_iv).performClick();
        Social.settle();

        home = open(HimHomepageActivity.class, "customerId", "3");
        assertEquals(String.valueOf(fans + 1), text(home.getWindow().getDecorView(), R.id.fansNum));
        MyAttentionActivity follows = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        Social.waitFor(() -> follows.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        assertEquals("[小林画画]", texts(((PullToRefreshListView) follows.findViewById(R.id.recommend_list)).getRefreshableView(), R.id.nickname).toString());
        MyFansActivity hisFans = open(MyFansActivity.class, "customerId", "3");
        assertTrue(texts(((PullToRefreshListView) hisFans.findViewById(R.id.recommend_list)).getRefreshableView(), R.id.nickname).contains(me));

        home.findViewById(R.id.attention_iv).performClick();
        Social.settle();
        assertEquals(String.valueOf(fans), text(open(HimHomepageActivity.class, "customerId", "3").getWindow().getDecorView(), R.id.fansNum));
    }
}
