/*
 * Robolectric tests of the comic reader opened from album 1's screen. They cover the strip's page
 * list and recorded progress, the switch to the page-turning pager, the stored mode, a locked
 * episode without a network, and reading without external storage. read() stores the strip mode,
 * opens the album, presses read and launches the reader it started; pages() and title() turn the
 * reader's state into strings to compare. Progress is checked in the album table's lastepisodeid
 * and lastepisodeorder columns through AlbumScreens.column.
 */
package com.dorvalor.rocket;

import static com.dorvalor.rocket.AlbumScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvalor.rocket.reader.view.DocumentView;
import com.dorvalor.rocket.reader.view.Page;
import com.dorvalor.rocket.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading album 1 (three free episodes of three pages, page images 600 by 800) from the album
 * screen, in the strip and in the page-turning mode, on a screen of 360 by 640.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        // Every test reads as a signed-in user, through AlbumScreens.signIn.
        signIn();
    }

    private static VerticalReaderActivity read() throws Exception {
        PrefsUtil.setReadOrientation(PrefsUtil.READ_LANDSCAPE); // the strip
        AlbumDetailActivity detail = album(1, "海上少年");
        detail.findViewById(R.id.read).performClick();
        // The reader is launched from the intent the album screen started. steps(30) then lets it
        // load and lay out the episode before the caller looks at it.
        VerticalReaderActivity reader = (VerticalReaderActivity) StartApp.launch(shadowOf(detail).getNextStartedActivity());
        steps(30);
        return reader;
    }

    private static DocumentView strip(VerticalReaderActivity reader) {
        // The strip is the first child of reader_container.
        return (DocumentView) ((ViewGroup) reader.findViewById(R.id.reader_container)).getChildAt(0);
    }

    /**
     * Encodes each page as eid:index, or - for a page with no episode. For example, the start
     * page, three pages of episode 101 and the next episode's end page give - 101:0 101:1 101:2
     * 102:-1.
     */
    private static String pages(DocumentView strip) {
        StringBuilder s = new StringBuilder();
        for (Page page : strip.pages) {
            s.append(page.mEpisode == null ? "-" : page.mEpisode.eid + ":" + page.index).append(' ');
        }
        return s.toString().trim();
    }

    private static String title(View reader) {
        return ((TextView) reader.findViewById(R.id.read_title)).getText().toString();
    }

    @Test
    public void theStripShowsThePagesRecordsTheReadingAndJoinsTheNextEpisode() throws Exception {
        VerticalReaderActivity reader = read();
        DocumentView strip = strip(reader);
        // the start page (nothing before), the pages, the end page (the next episode)
        assertEquals("- 101:0 101:1 101:2 102:-1", pages(strip));
        assertEquals("海上少年  第1话  1/3", title(reader.getWindow().getDecorView()));
        // Opening the episode already records it as the album's last episode.
        assertEquals(101, column("album", "album_id=1", "lastepisodeid"));

        // Scrolling to Integer.MAX_VALUE reaches the strip's end. That joins episode 102's three
        // pages and makes 103 the new end page.
        strip.scrollTo(0, Integer.MAX_VALUE);
        steps(30);
        assertEquals("- 101:0 101:1 101:2 102:0 102:1 102:2 103:-1", pages(strip));
        assertEquals("海上少年  第2话  1/3", title(reader.getWindow().getDecorView()));
        assertEquals(102, column("album", "album_id=1", "lastepisodeid"));
        // lastepisodeorder 2 matches the episode number 第2话 shown in the title.
        assertEquals(2, column("album", "album_id=1", "lastepisodeorder"));
    }

    @Test
    public void thePagerModeTurnsThePagesAndJoinsTheNextEpisode() throws Exception {
        VerticalReaderActivity reader = read();
        DocumentView strip = strip(reader);
        long t = SystemClock.uptimeMillis();
        // A tap at the centre: DOWN and UP at the same point 50 ms apart, with no move in between.
        int x = strip.getWidth() / 2, y = strip.getHeight() / 2;
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_bottom_bar).getVisibility()); // a tap in the middle
        reader.findViewById(R.id.read_mode).performClick();
        // The mode button stores READ_PORTRAIT and starts the pager activity in place of the
        // strip.
        assertEquals(PrefsUtil.READ_PORTRAIT, PrefsUtil.getReadOrentation());

        PortraitViewPagerModeActivity pager = (PortraitViewPagerModeActivity) StartApp.launch(
                shadowOf(reader).getNextStartedActivity());
        steps(20);
        ViewPager pages = (ViewPager) ((ViewGroup) pager.findViewById(R.id.reader_container)).getChildAt(0);
        assertEquals(5, pages.getAdapter().getCount()); // before the first, three pages, after the last
        // Item 1 is the first real page, because item 0 is the page before the first.
        assertEquals(1, pages.getCurrentItem());
        assertEquals("海上少年  第1话  1/3", title(pager.getWindow().getDecorView()));

        // Moving to item 2 must show page 2/3 of episode 1.
        pages.setCurrentItem(2);
        steps(2);
        assertEquals("海上少年  第1话  2/3", title(pager.getWindow().getDecorView()));
        // Item 4 is the page after the last. Jumping there without animation joins episode 2,
        // which raises the count from 5 to 8 by its three pages and shows its first page.
        pages.setCurrentItem(4, false);
        steps(20);
        assertEquals(8, pages.getAdapter().getCount());
        assertEquals("海上少年  第2话  1/3", title(pager.getWindow().getDecorView()));
        assertEquals(102, column("album", "album_id=1", "lastepisodeid"));
    }

    /** The album screen opens the reader of the stored mode. */
    @Test
    public void theStoredPageTurningModeOpensThePager() throws Exception {
        // With the page-turning mode stored, the read button must start the pager directly.
        PrefsUtil.setReadOrientation(PrefsUtil.READ_PORTRAIT);
        AlbumDetailActivity detail = album(1, "海上少年");
        detail.findViewById(R.id.read).performClick();
        assertEquals(PortraitViewPagerModeActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** A locked episode needs the server's permission, which can't be asked without a network. */
    @Test
    public void withoutANetworkALockedEpisodeOffersRetry() throws Exception {
        album(1, "海上少年");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped after the album screen has loaded, so only the reader runs
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Episode 103 is opened directly by id with its album name, without the album screen's
        // read button.
        VerticalReaderActivity reader = (VerticalReaderActivity) StartApp.launch(new Intent(RuntimeEnvironment.getApplication(),
                VerticalReaderActivity.class).putExtra(VerticalReaderActivity.EXTRA_EPISODE_ID, 103L)
                .putExtra(VerticalReaderActivity.EXTRA_ALBUM_NAME, "海上少年"));
        assertEquals(reader.getString(R.string.no_network_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.retry_container).getVisibility());
        // No page view may be added to reader_container while the episode can't be opened.
        assertEquals(0, ((ViewGroup) reader.findViewById(R.id.reader_container)).getChildCount());
    }

    /** Reading needs the SD card: without it the screen that says so opens instead of the reader. */
    @Test
    public void withoutAnSdCardReadingSaysSo() throws Exception {
        AlbumDetailActivity detail = album(1, "海上少年");
        // Storage is marked removed only after the album screen has opened, so only the read click
        // sees the missing card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        detail.findViewById(R.id.read).performClick();
        // Only the end of the started class name is compared.
        assertTrue(shadowOf(detail).getNextStartedActivity().getComponent().getClassName()
                .endsWith(".SdcardNotAvailableActivity"));
    }
}
