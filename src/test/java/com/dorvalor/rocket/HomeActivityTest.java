/*
 * Goes through the settings screens and the screens they open. The helper opens clicks a row and
 * returns the class name of the activity it started. The signed-in test also needs a pay account,
 * because the community page URL carries the pay client's open id. Feedback is sent empty and then
 * filled in, so both the refusal and the success toast appear. The remaining tests open the terms,
 * the basic settings and the screenshot pager, and count the tags.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings (the "me" tab's gear): the screens it opens, community, feedback, terms, images, tags. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Fails with a NullPointerException if the click starts no activity, so each row given must
     * open a screen.
     */
    static String opens(Activity from, int row) {
        from.findViewById(row).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowTheUserAndOpenTheirScreens() throws Exception {
        // Signed in as user 1 with a pay account, so the rows have a user and the community URL
        // has an open id.
        Social.signIn(1);
        Social.payAccount();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Social.settle();
        assertEquals(RedPacketStoreActivity.class.getName(), opens(home, R.id.red_packet_store));
        assertEquals(TaskActivity.class.getName(), opens(home, R.id.my_score_rl));
        assertEquals(GameActivity.class.getName(), opens(home, R.id.game_rl));
        assertEquals(AboutUsActivity.class.getName(), opens(home, R.id.about_us_rl));
        assertEquals(OpinionTicklingActivity.class.getName(), opens(home, R.id.feedback_rl));
        assertEquals(MyVipActivity.class.getName(), opens(home, R.id.my_vip_rl));
        // The community row is followed one step further, because its page's URL is the thing
        // being checked.
        home.findViewById(R.id.community_rl).performClick();
        Intent community = shadowOf(home).getNextStartedActivity();
        CommunityActivity web = Robolectric.buildActivity(CommunityActivity.class, community).setup().get();
        // The open id 100001 in the URL comes from the pay account made above.
        assertEquals("http://api.comics.example/mhapi//api/customer/forward?openId=100001",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSent() throws Exception {
        Social.signInNew();
        OpinionTicklingActivity feedback = Robolectric.buildActivity(OpinionTicklingActivity.class).setup().get();
        // With nothing typed, sending must stop at a toast and send nothing.
        feedback.findViewById(R.id.commit_btn).performClick();
        assertEquals(Social.app().getString(R.string.no_content_to_send), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.opinion_et)).setText("希望多更新");
        ((EditText) feedback.findViewById(R.id.contact_et)).setText("reader@example.com");
        feedback.findViewById(R.id.commit_btn).performClick();
        // The screen finishes only after the server has taken the feedback, so waiting on
        // isFinishing also waits for the send.
        Social.waitFor(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutUsOpensTheTermsAndBasicSettingsOpenAboutUs() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The terms row is pressed through the about-us test's own tap helper, not with a click.
        AboutUsActivityTest.tap(about.findViewById(R.id.terms_of_service));
        Intent terms = shadowOf(about).getNextStartedActivity();
        TermsOfService screen = Robolectric.buildActivity(TermsOfService.class, terms).setup().get();
        // Back must finish the terms screen.
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        BasicSetActivity basic = Robolectric.buildActivity(BasicSetActivity.class).setup().get();
        assertEquals(AboutUsActivity.class.getName(), opens(basic, R.id.about_us_rl));
    }

    @Test
    public void gameScreenshotsPageAndTagsShow() throws Exception {
        // Two screenshot URLs, opened at index 1, meaning the second image.
        Intent images = new Intent(Social.app(), AppImagePageActivity.class)
                .putExtra(AppImagePageActivity.EXTRA_STRING, new String[] {"http://cache.comicreader.example/img/screen/a.png",
                        "http://cache.comicreader.example/img/screen/b.png"})
                .putExtra(AppImagePageActivity.EXTRA_POSITION, 1);
        AppImagePageActivity page = Robolectric.buildActivity(AppImagePageActivity.class, images).setup().get();
        // The pager must open on the page that was asked for, not on the first one.
        assertEquals(1, ((android.support.v4.view.ViewPager) page.findViewById(R.id.pager)).getCurrentItem());
        DynamicTagActivity tags = Robolectric.buildActivity(DynamicTagActivity.class).setup().get();
        // The tag screen must build exactly three tag views.
        assertEquals(3, ((LinearLayout) tags.findViewById(R.id.tag_ll)).getChildCount());
    }
}
