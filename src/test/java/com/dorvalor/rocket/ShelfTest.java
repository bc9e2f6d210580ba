package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabWidget;

import com.dorvalor.rocket.fragment.BuyHistoryFragment;
import com.dorvalor.rocket.fragment.CollectFragment;
import com.dorvalor.rocket.network.NetApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The history of what was read, and the shelf tab's collected (synced with the server) and bought
 * albums.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShelfTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp") // the two pages of the episode fill more than the screen
    public void readAlbumsAreInTheHistoryAndOpenInTheReader() throws Exception {
        Application app = signIn();
        album(2, "放学以后");
        // The reader is launched directly, with the episode id and album name as extras.
        VerticalReaderActivity reader = (VerticalReaderActivity) StartApp.launch(new Intent(app, VerticalReaderActivity.class)
                .putExtra(VerticalReaderActivity.EXTRA_EPISODE_ID, 201L).putExtra(VerticalReaderActivity.EXTRA_ALBUM_NAME, "放学以后"));
        // The reader runs for a while before it finishes, so the read is recorded before the
        // history opens.
        steps(20);
        reader.finish();

        ReadHistoryActivity history = (ReadHistoryActivity) StartApp.launch(new Intent(app, ReadHistoryActivity.class));
        StartApp.settle(history);
        assertTrue(text(history), text(history).startsWith("放学以后 | 已读至第1话"));
        withText(history.getWindow().getDecorView(), "续看").performClick();
        // Robolectric records the started intent instead of opening it, and this call takes it off
        // the queue.
        Intent read = shadowOf(history).getNextStartedActivity();
        // 201 is the episode read above. The default 0 would appear if the extra were missing.
        assertEquals(201, read.getLongExtra(VerticalReaderActivity.EXTRA_EPISODE_ID, 0));
    }

    /** Albums collected and bought elsewhere show on the shelf as the server has them. */
    @Test
    public void theShelfSyncsTheCollectedAndListsTheBoughtAlbums() throws Exception {
        Application app = signIn();
        NetApi.updateCollectStatus((int) CUSTOMER, "2", 1);
        // The server's StubServer and Shapes classes are reached by name, and Shapes.of takes the
        // store that StubServer.get returns.
        Object store = server("StubServer", "get", new Class<?>[0]);
        Object shapes = server("Shapes", "of", new Class<?>[] {store.getClass()}, store);
        shapes.getClass().getMethod("unlock", long.class, long.class).invoke(shapes, CUSTOMER, 401L);

        MainActivity main = (MainActivity) StartApp.launch(new Intent(app, MainActivity.class));
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        StartApp.settle(main);
        // The sync button sits on the collected list, which shows once the shelf tab is open and
        // settled.
        main.findViewById(R.id.text_historyfragment_sync).performClick();
        StartApp.settle(main);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shelf(main, CollectFragment.class).contains("放学以后 | 2话"));

        // btn_isbuy switches the shelf to the bought list, and assertEquals demands that list be
        // exactly one album.
        main.findViewById(R.id.btn_isbuy).performClick();
        StartApp.settle(main);
        assertEquals("迷宫探险 | 1话", shelf(main, BuyHistoryFragment.class));
    }

    /** The titles and counts in a list of the shelf tab. */
    private static String shelf(MainActivity main, Class<? extends Fragment> page) {
        // The lists live in fragments of the tab fragment's child manager, so the search goes one
        // level down and takes the first fragment of the given class.
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                ListView list = (ListView) f.getView().findViewById(R.id.list_view);
                StringBuilder s = new StringBuilder();
                // Only laid-out children are read, so rows off the screen do not appear in the
                // string.
                for (int i = 0; i < list.getChildCount(); i++) {
                    s.append(shownText(list.getChildAt(i)));
                }
                // Each text adds a trailing " | ", so the last one is cut: "A | 2话 | " becomes "A
                // | 2话".
                return s.toString().replaceAll(" \\| $", "");
            }
        }
        throw new AssertionError(page.getSimpleName() + " not on the shelf");
    }

    private static String shownText(android.view.View v) {
        // A view that is not VISIBLE drops its whole subtree, so this check comes before the
        // recursion.
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (v instanceof android.widget.TextView) {
            String t = ((android.widget.TextView) v).getText().toString().trim();
            // Blank texts add nothing, which keeps empty " | " pieces out of the result.
            return t.isEmpty() ? "" : t + " | ";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                s.append(shownText(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
