/*
 * Tests host the friends'-circle fragments through the Social helpers. signIn or signInNew sets
 * the user, Social.host attaches a fragment and returns it, and row() waits for loading to end
 * before scanning the adapter for a post by its content. The tests cover switching pages and
 * opening the posting and add-friend screens, and a post's image count and the image viewer. They
 * also check that a praise shows on a fresh load and that the hot feed still shows after
 * networkOff. Finally they check the followed feed, both empty and after following someone.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.AddFriendsActivity;
import com.dorvalor.rocket.HotImageExamine;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.With_the_dynamic_Activity;
import com.dorvalor.rocket.Social;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The friends' circle: the hot and the followed feeds. */
@RunWith(RobolectricTestRunner.class)
public class FriendsCartoonHotFragmentTest {

    /** The row of the post with this content, after the feed has loaded. */
    public static View row(android.support.v4.app.Fragment fragment, String content) throws Exception {
        // The pb view turning GONE is taken as the end of loading; rows are read only after that.
        Social.waitFor(() -> fragment.getView().findViewById(R.id.pb).getVisibility() == View.GONE);
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.listview)).getRefreshableView();
        // Positions start after the header rows and stop before the footers. Each row is built
        // with getView(i, null, list), so it need not be laid out on screen to be checked.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (content.equals(((TextView) row.findViewById(R.id.content)).getText().toString())) {
                return row;
            }
        }
        // null means no row has that content; callers use it both to assert absence and, with an
        // empty string, only to wait for loading.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void friendsCircleSwitchesFeedsAndOpensPostingAndAddingFriends() throws Exception {
        Social.signIn(4);
        FriendsCartoonFragment circle = Social.host(new FriendsCartoonFragment());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) circle.getView().findViewById(R.id.vPager);
        // Page 0 is shown first and the attention button moves the pager to page 1.
        assertEquals(0, pager.getCurrentItem());
        circle.getView().findViewById(R.id.attention_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        circle.getView().findViewById(R.id.write_dynamic).performClick();
        assertEquals(With_the_dynamic_Activity.class.getName(),
                shadowOf(circle.getActivity()).getNextStartedActivity().getComponent().getClassName());
        circle.getView().findViewById(R.id.add_friend).performClick();
        assertEquals(AddFriendsActivity.class.getName(),
                shadowOf(circle.getActivity()).getNextStartedActivity().getComponent().getClassName());
        Social.settle();
    }

    @Test
    public void hotFeedListsPostsWithImages() throws Exception {
        Social.signIn(4);
        View row = row(Social.host(new FriendsCartoonHotFragment()), "新画了一张图");
        assertEquals("小林画画", text(row, R.id.nickName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_rl).getVisibility());
        assertEquals("共2张", text(row, R.id.img_sum_tv));

        // The image grid's click starts the viewer from the hosting activity; that same intent
        // builds HotImageExamine, so the viewer gets the extras the app passed.
        row.findViewById(R.id.img_gv).performClick();
        Intent images = shadowOf(Social.host.get()).getNextStartedActivity();
        HotImageExamine examine = Robolectric.buildActivity(HotImageExamine.class, images).setup().get();
        assertEquals(2, ((android.support.v4.view.ViewPager) examine.findViewById(R.id.vPager)).getAdapter().getCount());
        // The pagination shows current over total, 1 of 2 on opening.
        assertEquals("1/2", Social.text(examine.getWindow().getDecorView(), R.id.pagination));
    }

    @Test
    public void praiseShowsOnTheNextRead() throws Exception {
        Social.signInNew();
        View row = row(Social.host(new FriendsCartoonHotFragment()), "新画了一张图");
        // The count is read before the click, so the check holds whatever the stored post already
        // had; e.g. 3 before must read "4" after.
        int before = Integer.parseInt(text(row, R.id.good_tv));
        row.findViewById(R.id.good_ll).performClick();
        Social.settle();

        // A new fragment is hosted so the count comes from a fresh load, not from the row updated
        // in place.
        View again = row(Social.host(new FriendsCartoonHotFragment()), "新画了一张图");
        assertEquals(String.valueOf(before + 1), text(again, R.id.good_tv));
        // The icon is checked through the resource id its drawable was created from.
        assertEquals(R.drawable.praise, shadowOf(((ImageView) again.findViewById(R.id.good_iv)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutNetworkTheLastHotFeedShows() throws Exception {
        Social.signIn(4);
        assertNotNull(row(Social.host(new FriendsCartoonHotFragment()), "新画了一张图"));
        // The second fragment is created after networkOff, so its row can only come from what the
        // first load left behind.
        Social.networkOff();
        assertNotNull(row(Social.host(new FriendsCartoonHotFragment()), "新画了一张图"));
    }

    @Test
    public void followedFeedOfSomeoneWhoFollowsNobodyOffersToAddFriends() throws Exception {
        Social.signInNew();
        FriendsCartoonAttentionFragment fragment = Social.host(new FriendsCartoonAttentionFragment());
        // Called only to wait for loading to end; no post has empty content to match, and the
        // result is ignored.
        row(fragment, "");
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.retry_container).getVisibility());
        fragment.getView().findViewById(R.id.retry_btn).performClick();
        assertEquals("com.dorvalor.rocket.AddFriendsActivity",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterAddingAFriendTheFollowedFeedShowsTheirPosts() throws Exception {
        Social.signInNew();
        FriendsCartoonAttentionFragment fragment = Social.host(new FriendsCartoonAttentionFragment());
        // Before following anyone, the post is absent from the followed feed.
        assertNull(row(fragment, "新画了一张图"));
        // The host is paused while AddFriendsActivity runs and resumed after. The same fragment
        // instance must then pick up the post, with no new fragment created.
        Social.host.pause();
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        Social.waitFor(() -> add.findViewById(R.id.pb).getVisibility() == View.GONE);
        ListView recommended = (ListView) add.findViewById(R.id.recommend_list);
        // The recommended row is found by nickname rather than a fixed position, since the order
        // of recommendations is not fixed by the test.
        int i = Social.texts(recommended, R.id.nickname).indexOf("小林画画");
        recommended.getAdapter().getView(i, null, recommended).findViewById(R.id.attention).performClick();
        Social.settle();

        Social.host.resume();
        // The post can appear only after the fragment reloads, so row() is polled until it finds
        // it.
        Social.waitFor(() -> row(fragment, "新画了一张图") != null);
    }
}
