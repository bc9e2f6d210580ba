/*
 * Robolectric tests of the launch path from the splash to the main screen, and of that screen's
 * tabs, network banner, badges, gestures, update prompt, Back handling and guide tip. Before each
 * test StandIn.start() runs and every row of the user table is deleted, so a test has no stored
 * user unless it writes one itself. Screens are launched and driven through the StartApp helpers,
 * whose next() result is the intent a screen started. The tests then read view texts and
 * visibilities for what the app should show. Shared state that a test changes, such as the
 * StubServer version or the update-check preference, is reset by that same test.
 */
package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.RecommendContentEntity;
import com.dorvalor.rocket.fragment.CartoonFragment;
import com.dorvalor.rocket.fragment.CollectFragment;
import com.dorvalor.rocket.fragment.FriendsCartoonFragment;
import com.dorvalor.rocket.fragment.FriendsCartoonHotFragment;
import com.dorvalor.rocket.fragment.HistoryFragment;
import com.dorvalor.rocket.fragment.MyHomepageFragment;
import com.dorvalor.rocket.fragment.RecommendFragment;
import com.dorvalor.rocket.receiver.ConsumeInfoReceiver;
import com.dorvalor.rocket.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MainActivityTest {

    /**
     * Runs before every test; the delete with a null where clause and null arguments removes all
     * rows of the user table.
     */
    @Before
    public void serverAndNoUser() {
        // Tests that stop StandIn call StandIn.start() again in a finally block, so each test
        // begins with it started by this call.
        StandIn.start();
        // rocket.db is process-wide (DatabaseHelper), so a signed-in user outlives a test
        DbService.delete(RuntimeEnvironment.getApplication(), "user", null, null);
    }

    /**
     * Opens MainActivity directly and skips the splash, using the same StartApp.launch that the
     * first test uses for the splash's launcher intent.
     */
    private static MainActivity main() throws Exception {
        return (MainActivity) StartApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void launchLeavesTheSplashForTheMainScreenWhoseServerAlbumsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Checks that the application object Robolectric created is the app's own
        // CartoonApplication class.
        assertTrue(app instanceof CartoonApplication);
        // The package's launcher intent must open the splash screen; if another activity opens,
        // the cast fails the test.
        StartUpDiagramActivity splash = (StartUpDiagramActivity) StartApp.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // StartApp.next gives the intent the splash started, which must name MainActivity. The
        // splash must also be finishing, so Back from the main screen can't land on it.
        Intent next = StartApp.next(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = (MainActivity) StartApp.launch(next);
        StartApp.settle(main);
        // shown holds all the text StartApp.text collects from the main window, read after settle
        // so the loaded albums are present.
        String shown = StartApp.text(main.getWindow().getDecorView());
        assertTrue(shown.contains("海上少年"));
        // Clicking the first cover must start the album screen. Its extra_albumname must be one of
        // the texts already shown, which ties the cover to a listed album.
        main.findViewById(R.id.item1_cover).performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(shown.contains(album.getStringExtra("extra_albumname")));
    }

    /** The zone of the first column (a picture tagged with its type-1 entry) opens the zone screen. */
    @Test
    public void aZoneOnTheComicsTabOpensTheZoneScreenWithItsAlbums() throws Exception {
        MainActivity main = main();
        StartApp.settle(main);
        // Clicks a view whose tag is a RecommendContentEntity with type 1; views with other tags
        // or other types don't match.
        AlbumScreens.find(main.getWindow().getDecorView(), v -> v.getTag() instanceof RecommendContentEntity
                && ((RecommendContentEntity) v.getTag()).type == 1).performClick();
        // The zone screen is launched from the intent the click started. The test then waits until
        // its list view is visible before reading it.
        ZoneDetailActivity zone = (ZoneDetailActivity) StartApp.launch(StartApp.next(main));
        Social.waitFor(() -> zone.findViewById(R.id.list_view).getVisibility() == View.VISIBLE);
        assertEquals("燃起来", Social.text(zone.getWindow().getDecorView(), R.id.header_tv));
        // The list must hold exactly these two titles, in this order.
        assertEquals("[海上少年, 迷宫探险]", Social.texts((ListView) zone.findViewById(R.id.list_view), R.id.title).toString());
    }

    @Test
    public void splashLeavesWhenItsSavedImageFails() throws Exception {
        // With StandIn stopped, the splash image saved in preferences can't load, yet the splash
        // must still go on to MainActivity.
        StandIn.stop();
        try {
            PrefsUtil.setSplashImage("http://cache.comicreader.example/screen/gone.png");
            StartUpDiagramActivity splash = Robolectric.buildActivity(StartUpDiagramActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), StartApp.next(splash).getComponent().getClassName());
        } finally {
            // Restarts StandIn even when an assertion fails, so later tests find it running.
            StandIn.start();
        }
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNothing() throws Exception {
        StartUpDiagramActivity splash = Robolectric.buildActivity(StartUpDiagramActivity.class).setup().get();
        ImageView image = (ImageView) splash.findViewById(R.id.splash_bg_iv);
        Social.waitFor(() -> image.getDrawable() != null); // shown (or failed): the 2.5 s delay runs
        // Back is pressed while the delay is still pending. Idling the main looper for 3 s, past
        // that delay, then shows whether the pending start was dropped.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void eachTabOpensItsFirstScreen() throws Exception {
        MainActivity main = main();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // Row i holds the fragment class expected in the tab content for tab i, and the class of
        // that fragment's first child fragment. The null in the last row skips the child check for
        // the homepage tab.
        Class<?>[][] screens = {
                {CartoonFragment.class, RecommendFragment.class},
                {HistoryFragment.class, CollectFragment.class},
                {FriendsCartoonFragment.class, FriendsCartoonHotFragment.class},
                {MyHomepageFragment.class, null}};
        for (int i = 0; i < screens.length; i++) {
            // One StartApp.step() after the click lets the tab switch put its fragment into
            // realtabcontent before findFragmentById looks it up.
            tabs.getChildTabViewAt(i).performClick();
            StartApp.step();
            Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertEquals(screens[i][0], tab.getClass());
            assertTrue(tab.isVisible());
            if (screens[i][1] != null) {
                // get(0) is the first fragment in the tab fragment's own child manager. For
                // example, tab 0 expects RecommendFragment inside CartoonFragment.
                assertEquals(screens[i][1], tab.getChildFragmentManager().getFragments().get(0).getClass());
            }
        }
    }

    @Test
    public void offlineStartShowsTheNetworkBannerThatOpensSettingsOrCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is set before main(), so the activity starts with no connection;
        // that is when the banner must be visible.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = main();
        View banner = main.findViewById(R.id.network_rl);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A click on the banner itself opens the system settings screen. The close icon inside the
        // banner hides it with GONE, not INVISIBLE.
        banner.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.dismiss_iv).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void shelfSelectTogglesEditingUntilTheListReportsItsDelete() throws Exception {
        // Tab 1 holds the history and collection screens, as eachTabOpensItsFirstScreen checks;
        // the select label is looked up after step() has shown that tab.
        MainActivity main = main();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        StartApp.step();
        TextView select = (TextView) main.findViewById(R.id.text_historyfragment_selectOrCancle);
        select.performClick();
        assertEquals("取消", select.getText().toString());
        // The DELETEFINISH broadcast ends editing without a click and resets the label. Later
        // clicks must still alternate between the two labels, so the toggle state stays in step
        // with the text.
        main.sendBroadcast(new Intent(HistoryFragment.DELETEFINISH));
        StartApp.step();
        assertEquals("选择", select.getText().toString());
        select.performClick();
        assertEquals("取消", select.getText().toString());
        select.performClick();
        assertEquals("选择", select.getText().toString());
    }

    @Test
    public void flingUpHidesTheTabBarAndFlingDownShowsIt() throws Exception {
        MainActivity main = main();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // Worked numbers: 600 to 300 is a 300 px upward drag and hides the bar. 300 to 350 moves
        // down only 50 px and must leave it hidden. 300 to 600 moves down 300 px and shows it
        // again.
        fling(main, 600, 300);
        assertEquals(View.GONE, tabs.getVisibility());
        fling(main, 300, 350);
        assertEquals(View.GONE, tabs.getVisibility());
        fling(main, 300, 600);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    /**
     * Dispatches one straight vertical drag at x 100 through the activity. It sends DOWN at fromY,
     * one MOVE halfway (450 for 600 to 300) and UP at toY, 10 ms apart and sharing downTime t.
     */
    private static void fling(MainActivity main, float fromY, float toY) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        // Five StartApp.step() calls give the activity time to act on the gesture before the
        // caller checks the tab bar.
        for (int i = 0; i < 5; i++) {
            StartApp.step();
        }
    }

    @Test
    public void userStatusBroadcastsSetTheTabBadges() throws Exception {
        MainActivity main = main();
        // NEED_CHANGE carries both extras at once. The checks below expect tab 1's badge to stay
        // hidden while tabs 2 and 3 show, with tab 3 showing the count 3.
        main.sendBroadcast(new Intent(MainActivity.NEED_CHANGE).putExtra("isShiefUpdate", true)
                .putExtra("meMessageCount", 3));
        StartApp.step();
        assertEquals(View.GONE, badge(main, 1).getVisibility());
        assertEquals(View.VISIBLE, badge(main, 2).getVisibility());
        assertEquals(View.VISIBLE, badge(main, 3).getVisibility());
        assertEquals("3", badge(main, 3).getText().toString());
        // NEED_CHANGE_ME with a count of 0 must hide tab 3's badge, not show 0.
        main.sendBroadcast(new Intent(MainActivity.NEED_CHANGE_ME).putExtra("meMessageCount", 0));
        StartApp.step();
        assertEquals(View.GONE, badge(main, 3).getVisibility());
    }

    @Test
    public void staleSignedInUserGetsTheServersNewsAsBadges() throws Exception {
        // The stored user's meStatus reports a total of 0. The badges checked after settling must
        // therefore come from what the app loads at startup, not from this row.
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        user.put("uuid", "u2");
        user.put("meStatus", "{\"total\":0}");
        DbService.save(RuntimeEnvironment.getApplication(), "user", user);
        MainActivity main = main();
        StartApp.settle(main);
        assertEquals(View.VISIBLE, badge(main, 1).getVisibility());
        // Tab 3 must show 1 even though the stored total was 0.
        assertEquals("1", badge(main, 3).getText().toString());
    }

    /**
     * Returns the tab_status_tv badge inside the tab view at the given index of the TabWidget,
     * where index 0 is the first tab.
     */
    private static TextView badge(MainActivity main, int tab) {
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        return (TextView) tabs.getChildTabViewAt(tab).findViewById(R.id.tab_status_tv);
    }

    @Test
    public void newerVersionOnTheServerOpensTheUpdatePrompt() throws Exception {
        // Reaches the server's data by reflection. StubServer is loaded through the system class
        // loader and its static get() returns the instance. The public fields store and then data
        // lead to the JSON object that holds the version entry.
        Object store = field(field(Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader())
                .getMethod("get").invoke(null), "store"), "data");
        Object version = store.getClass().getMethod("getJSONObject", String.class).invoke(store, "version");
        // Raising the version from 21 to 22 makes the server report a newer version, which must
        // start the update prompt.
        version.getClass().getMethod("put", String.class, int.class).invoke(version, "version", 22);
        Field prefs = PrefsUtil.class.getDeclaredField("sPrefs"); // a day after an earlier test's check
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().remove(PrefsUtil.LAST_UPDATE_CHECK_TIME).commit();
        try {
            MainActivity main = main();
            // The first activity the main screen starts must be the update prompt, carrying the
            // download address under extra_updateurl.
            Intent prompt = StartApp.next(main);
            assertEquals(AlertUpdateActivity.class.getName(), prompt.getComponent().getClassName());
            assertEquals("http://cache.comicreader.example/apk/rocket.apk", prompt.getStringExtra("extra_updateurl"));
        } finally {
            // Puts 21 back even when an assertion fails, so later launches don't see a newer
            // version.
            version.getClass().getMethod("put", String.class, int.class).invoke(version, "version", 21);
        }
    }

    /**
     * Reads a public field by name through getField, which also finds inherited public fields. A
     * field that is missing or not public throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.get(o);
    }

    @Test
    public void updateBroadcastOpensThePromptOnlyWhileTheScreenIsShown() throws Exception {
        // The ActivityController is kept so the test can pause this same screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // While the screen is resumed, the update broadcast must start the prompt and pass its
        // extra_updateurl on.
        main.sendBroadcast(new Intent(ConsumeInfoReceiver.ACTION_UPDATE_ACTION).putExtra("extra_updateurl", "u"));
        StartApp.step();
        assertEquals("u", shadowOf(main).getNextStartedActivity().getStringExtra("extra_updateurl"));
        // After pause(), the same broadcast action must start no activity.
        screen.pause();
        main.sendBroadcast(new Intent(ConsumeInfoReceiver.ACTION_UPDATE_ACTION));
        StartApp.step();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        MainActivity main = main();
        // The first Back only arms the exit. The second comes with no clock advance, well inside
        // the two seconds, and must finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstGuideTipShowsOnceAndATapClosesIt() throws Exception {
        MainActivity main = main();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container_rl);
        // The child count before the tip is saved, so the tip's view is expected at index views.
        int views = container.getChildCount();
        main.showFirstGuideTip();
        assertEquals(views + 1, container.getChildCount());
        // Showing the tip clears the preference: showTip() returns false, so the tip shows only
        // once.
        assertFalse(PrefsUtil.showTip());
        // Clicking the added view must remove it and restore the original child count.
        container.getChildAt(views).performClick();
        assertEquals(views, container.getChildCount());
    }
}
