/*
 * Drives SearchAlbumActivity for a signed-in user on a tall screen. Each search sets the keyword,
 * clicks the search button, waits until the visible text has been still for 2 s, and reads the
 * result list as one string joined with " | ". The tests match these strings with regular
 * expressions, so each row's number may be any digits.
 */
package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Searching albums as the shelf and the comics tab open the search screen, against the stand-in
 * server's albums and categories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SearchAlbumActivityTest {
    /**
     * A new activity for each test, created in setUp.
     */
    private SearchAlbumActivity search;

    @Before
    public void setUp() throws Exception {
        signIn();
        search = (SearchAlbumActivity) StartApp.launch(new Intent(RuntimeEnvironment.getApplication(), SearchAlbumActivity.class));
        // Without this wait, a test could click before the categories and lists have loaded.
        StartApp.settle(search);
    }

    private String search(String keyword) throws Exception {
        ((EditText) search.findViewById(R.id.content)).setText(keyword);
        search.findViewById(R.id.search_btn).performClick();
        StartApp.settle(search);
        return StartApp.text(search.findViewById(R.id.search_list));
    }

    @Test
    public void findsAlbumsByKeywordAndByCategory() throws Exception {
        // Each pipe is escaped because | means alternation in a regex, and \d+ accepts whatever
        // count the server holds.
        assertTrue(search("少年").matches("海上少年 \\| 小林画画 \\| \\d+"));

        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // to the categories
        // Clicking the category found by its label fills the same result list that the keyword
        // search used.
        withText(search.findViewById(R.id.pull_refresh_list), "搞笑").performClick();
        StartApp.settle(search);
        assertTrue(StartApp.text(search.findViewById(R.id.search_list)).matches("笑到停不下 \\| 阿青 \\| \\d+"));
    }

    /** A search that finds nothing says so and shows the newest albums instead. */
    @Test
    public void emptySearchShowsTheNewestAlbums() throws Exception {
        String shown = search("没有这本");
        // The llayout view has to be visible after a search that finds nothing.
        assertEquals(View.VISIBLE, search.findViewById(R.id.llayout).getVisibility());
        // The shown text is the assertion's message, so a failure prints what the screen actually
        // had.
        assertTrue(shown, shown.startsWith("没有找到相关漫画 | 为你推荐最新漫画： | 迷宫探险"));
    }
}
