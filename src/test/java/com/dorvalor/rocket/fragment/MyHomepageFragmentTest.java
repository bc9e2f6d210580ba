/*
 * open() builds MainActivity, switches its tab host to tab 3, finds the fragment by the main_me
 * tag and waits for its progress view to go GONE. One test signs in user 1 with a pay account and
 * checks the profile fields, a post in the list, and the screens started from the icon and the
 * settings button. The other signs in a new user without a pay account and expects the login
 * prompt, and a login intent from the icon.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.HimHomepageActivityTest;
import com.dorvalor.rocket.HomeActivity;
import com.dorvalor.rocket.MainActivity;
import com.dorvalor.rocket.MyPassportActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Social;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "me" tab of the main screen: my profile and posts, signed in to the pay client or not. */
@RunWith(RobolectricTestRunner.class)
public class MyHomepageFragmentTest {

    static MyHomepageFragment open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // settle runs after the tab switch so the tab's fragment is attached before it is looked
        // up by tag.
        Social.settle();
        MyHomepageFragment me = (MyHomepageFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_me));
        Social.waitFor(() -> me.getView().findViewById(R.id.pb).getVisibility() == View.GONE);
        Social.settle();
        return me;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyProfileAndPosts() throws Exception {
        Social.signIn(1);
        Social.payAccount();
        View v = open().getView();
        assertEquals("漫画小编", text(v, R.id.userName));
        assertEquals("每天更新好看的漫画", text(v, R.id.signature));
        assertEquals("1", text(v, R.id.vip));
        assertEquals(View.GONE, v.findViewById(R.id.login).getVisibility());
        assertEquals("0.0", text(v, R.id.red_packet));
        ListView posts = ((PullToRefreshListView) v.findViewById(R.id.dynamic)).getRefreshableView();
        assertTrue(Social.texts(posts, R.id.content).contains("推荐一部好漫画"));

        v.findViewById(R.id.icon).performClick();
        // Started activities are read from the application's shadow via Social.app(), where these
        // clicks record their intents.
        assertEquals(MyPassportActivity.class.getName(), shadowOf(Social.app()).getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.setting).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(Social.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutThePayClientSignedInItAsksToSignIn() throws Exception {
        Social.signInNew();
        View v = open().getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.login).getVisibility());
        // In the signed-out state the signature is INVISIBLE, not GONE, so it still takes its
        // space.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.signature).getVisibility());
        v.findViewById(R.id.icon).performClick();
        Intent login = shadowOf(Social.app()).getNextStartedActivity();
        // Without a pay account the icon starts the pay client's login action in place of
        // MyPassportActivity.
        assertEquals("com.dorvalor.payclient.login", login.getAction());
    }
}
