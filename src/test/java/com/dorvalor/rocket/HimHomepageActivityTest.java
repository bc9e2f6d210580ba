package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Another user's homepage, their collections and productions, and following them. */
@RunWith(RobolectricTestRunner.class)
public class HimHomepageActivityTest {

    /**
     * Builds the screen with its one extra, then waits for the progress bar R.id.pb to stop
     * showing. The screen must have that view, and waitFor throws AssertionError after 200 rounds
     * if the bar stays visible.
     */
    static <T extends Activity> T open(Class<T> screen, String extra, String value) throws Exception {
        Intent intent = new Intent(Social.app(), screen).putExtra(extra, value);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Loading runs on background threads, so the main looper is run until the bar goes. settle
        // then gives the work posted after that time to finish, such as filling the adapter.
        Social.waitFor(() -> activity.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        Social.settle();
        return activity;
    }

    @Test
    public void homepageShowsTheUserAndTheirPosts() throws Exception {
        Social.signInNew();
        HimHomepageActivity activity = open(HimHomepageActivity.class, "customerId", "3");
        assertEquals("小林画画", Social.text(activity.getWindow().getDecorView(), R.id.userName));
        assertEquals("新人作者", Social.text(activity.getWindow().getDecorView(), R.id.signature));
        // The pull-to-refresh view wraps the real ListView. Social.texts needs that inner list so
        // it can skip its header and footer rows.
        ListView posts = ((PullToRefreshListView) activity.findViewById(R.id.dynamic)).getRefreshableView();
        assertTrue(Social.texts(posts, R.id.content).contains("新画了一张图"));
    }

    @Test
    public void collectionsAndProductionsShow() throws Exception {
        Social.signInNew();
        HimHomepageActivity home = open(HimHomepageActivity.class, "customerId", "2");
        home.findViewById(R.id.collect_btn).performClick();
        // getNextStartedActivity only records the intent and launches nothing. The test therefore
        // opens the target screen itself, using the extra that the click put in, which checks that
        // the id is passed along.
        Intent collect = shadowOf(home).getNextStartedActivity();
        HimCollectActivity collects = open(HimCollectActivity.class, "customerId", collect.getStringExtra("customerId"));
        assertTrue(Social.texts(((PullToRefreshGridView) collects.findViewById(R.id.bookrack_gv)).getRefreshableView(), R.id.book_name)
                .contains("海上少年"));

        home = open(HimHomepageActivity.class, "customerId", "3");
        home.findViewById(R.id.production_btn).performClick();
        Intent production = shadowOf(home).getNextStartedActivity();
        HimProductionActivity works = open(HimProductionActivity.class, "authorId", production.getStringExtra("authorId"));
        assertTrue(Social.texts(((PullToRefreshGridView) works.findViewById(R.id.bookrack_gv)).getRefreshableView(), R.id.book_name)
                .contains("海上少年"));
    }

    @Test
    public void followingAndUnfollowingChangeFansAndFollows() throws Exception {
        // The new customer's nickname is kept so that it can be found later in the fan list of
        // customer 3.
        String me = Social.signInNew().nickName;
        HimHomepageActivity home = open(HimHomepageActivity.class, "customerId", "3");
        // parseInt throws if the fan count view holds anything but an integer.
        int fans = Integer.parseInt(Social.text(home.getWindow().getDecorView(), R.id.fansNum));
        home.findViewById(R.id.attention_iv).performClick();
        Social.settle();

        // Reopening the page fetches the count again from the server, so the check below tests the
        // stored follow and not only the clicked button.
        home = open(HimHomepageActivity.class, "customerId", "3");
        assertEquals(String.valueOf(fans + 1), Social.text(home.getWindow().getDecorView(), R.id.fansNum));
        // Built with no extras, so it lists the signed-in customer's follows. That customer is
        // new, so the one expected name is compared as the whole list.
        MyAttentionActivity follows = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
        Social.waitFor(() -> follows.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        assertEquals("[小林画画]", Social.texts(((PullToRefreshListView) follows.findViewById(R.id.recommend_list)).getRefreshableView(), R.id.nickname).toString());
        MyFansActivity hisFans = open(MyFansActivity.class, "customerId", "3");
        assertTrue(Social.texts(((PullToRefreshListView) hisFans.findViewById(R.id.recommend_list)).getRefreshableView(), R.id.nickname).contains(me));

        // home is the screen reopened after following, so this click unfollows and the count
        // should return to the first value.
        home.findViewById(R.id.attention_iv).performClick();
        Social.settle();
        assertEquals(String.valueOf(fans), Social.text(open(HimHomepageActivity.class, "customerId", "3").getWindow().getDecorView(), R.id.fansNum));
    }

    @Test
    public void theStickyMenuOpensTheViewedUsersCollectionsAndProductions() throws Exception {
        Social.signInNew();
        HimHomepageActivity home = open(HimHomepageActivity.class, "customerId", "3");
        ListView posts = ((PullToRefreshListView) home.findViewById(R.id.dynamic)).getRefreshableView();
        // Scrolled until the header's menu bar meets the title bar, where the sticky menu shows.
        for (int i = 0; i < 40 && shadowOf(Social.app()).getLatestPopupWindow() == null; i++) {
            // At most 40 steps of 50 pixels. The loop stops as soon as a popup window exists. If
            // none appears, menu below is null and the next line fails.
            posts.scrollListBy(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PopupWindow menu = shadowOf(Social.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.collect_btn).performClick();
        Intent collect = shadowOf(home).getNextStartedActivity();
        assertEquals(HimCollectActivity.class.getName(), collect.getComponent().getClassName());
        assertEquals("3", collect.getStringExtra("customerId"));
        // The header's own button is clicked first to read the authorId the screen sends, instead
        // of assuming it matches customerId. The sticky menu's button must send the same value.
        home.findViewById(R.id.production_btn).performClick();
        String author = shadowOf(home).getNextStartedActivity().getStringExtra("authorId");
        menu.getContentView().findViewById(R.id.production_btn).performClick();
        Intent production = shadowOf(home).getNextStartedActivity();
        assertEquals(HimProductionActivity.class.getName(), production.getComponent().getClassName());
        assertEquals(author, production.getStringExtra("authorId"));
    }

    @Test
    public void withoutTheProfileThereIsNoWorksButton() throws Exception {
        Social.signInNew();
        // The server is stopped before the screen is built, so the profile load fails. The finally
        // block restarts it even when an assertion fails, which later tests depend on.
        StandIn.stop();
        try {
            Intent intent = new Intent(Social.app(), HimHomepageActivity.class).putExtra("customerId", "3");
            HimHomepageActivity home = Robolectric.buildActivity(HimHomepageActivity.class, intent).setup().get();
            // The failure toast is what the test waits for, because after a failed load the
            // progress bar state is not checked.
            Social.waitFor(() -> "获取失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, home.findViewById(R.id.production_btn).getVisibility());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void aPullUpAfterAFailedFirstPageCompletes() throws Exception {
        Social.signInNew();
        // Only the first page load runs while the server is down. It is back before the pull, so
        // the pull-up gets a real answer.
        StandIn.stop();
        HimCollectActivity collects;
        try {
            collects = open(HimCollectActivity.class, "customerId", "2");
        } finally {
            StandIn.start();
        }
        PullToRefreshGridView grid = (PullToRefreshGridView) collects.findViewById(R.id.bookrack_gv);
        Social.pullUp(grid);
        // If the pull-up never finishes refreshing after the failed first page, waitFor times out
        // here.
        Social.waitFor(() -> !grid.isRefreshing());
        assertEquals("TA还没有收藏漫画", ShadowToast.getTextOfLatestToast());
    }
}
