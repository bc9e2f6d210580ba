/*
 * One test builds a DocumentView by hand for episode 7 with five pages and unLock 1. The view is
 * wired to zoom, decode and current-page models, and every index the current-page model reports is
 * recorded. The test checks the seven pages' layout, the scroll offset after each goToPage, and a
 * drag held at the bottom bound. It also checks zoom clamped to MAX_ZOOM and MIN_ZOOM, with the
 * page bounds rescaled. drag() moves in ten steps and rests before lifting so no fling adds
 * scroll.
 */
package com.dorvalor.rocket.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorvalor.rocket.download.DorvalorStorageManager;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.BaseDecodeService;
import com.dorvalor.rocket.reader.ReaderModel;
import com.dorvalor.rocket.reader.event.CurrentPageListener;
import com.dorvalor.rocket.reader.model.CurrentPageModel;
import com.dorvalor.rocket.reader.model.DecodingProgressModel;
import com.dorvalor.rocket.reader.model.ZoomModel;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The vertical reader's page strip: an episode of five pages between the edge pages, in a view of
 * 480 by 800 (each page 800 high at zoom 1, the edge pages 96).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentViewTest {

    private final List<Integer> reported = new ArrayList<Integer>();

    @Test
    public void laysOutScrollsReportsTheCurrentPageAndZoomsWithinBounds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // what the app's start does
        PrefsUtil.init(activity);
        DorvalorStorageManager.getStorageManager().initStorage(activity);
        EpisodeEntity episode = new EpisodeEntity();
        episode.eid = 7;
        episode.page = 5;
        episode.unLock = 1;
        ReaderModel readerModel = new ReaderModel(null, episode, null);
        ZoomModel zoomModel = new ZoomModel();
        CurrentPageModel currentPageModel = new CurrentPageModel();
        currentPageModel.addEventListener(new CurrentPageListener() {
            @Override
            public void currentPageChanged(Page page) {
                reported.add(page.index);
            }
        });
        DocumentView view = new DocumentView(activity, zoomModel, new DecodingProgressModel(),
                currentPageModel, readerModel, new AlbumPermissionModel());
        // The decode service gets 480 by 800, the same size as the layout params given to the view
        // below.
        view.setDecodeService(new BaseDecodeService(readerModel, activity, 480, 800));
        // goToPage runs before the view has a size; the scroll to the page shows only after layout
        // and idle, as 896.
        view.goToPage(new CurlPage(view, 1, episode));
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        idle();

        // Start page, five image pages, end page, back to back; the view opens on page index 1.
        assertEquals(7, view.pages.size());
        // Position p from 1 to 5 has top 96 + (p - 1) * 800, so position 2 starts at 896. The last
        // bottom is 96 + 4000 + 96 = 4192.
        assertEquals(96 + 800, view.pages.get(2).getTop());
        assertEquals(96 + 5 * 800 + 96, view.pages.getLast().getBottom());
        // Opening on index 1 scrolls to 896, the top of pages.get(2); each reported index is one
        // less than its position in pages.
        assertEquals(896, view.getScrollY());
        assertEquals("[1]", reported.toString());

        view.goToPage(new CurlPage(view, 3, episode));
        idle();
        // Index 3 is pages.get(4), with top 96 + 3 * 800 = 2496.
        assertEquals(96 + 3 * 800, view.getScrollY());
        assertEquals("[1, 3]", reported.toString());

        // Dragging up goes no further than where the end page meets the view's bottom.
        drag(view, 790, 10);
        // Two 780 px drags from 2496 would reach 4056, past 4192 - 800 = 3392, so the scroll stops
        // at 3392. The view's top then falls inside index 4 (3296 to 4096), which is reported.
        drag(view, 790, 10);
        assertEquals(96 + 5 * 800 + 96 - 800, view.getScrollY());
        assertEquals("[1, 3, 4]", reported.toString());

        // setZoom(10) is clamped to MAX_ZOOM. Page 1's right becomes 1920 and its height 3200,
        // four times its zoom-1 size.
        zoomModel.setZoom(10);
        assertEquals(ZoomModel.MAX_ZOOM, zoomModel.getZoom(), 0);
        assertEquals(480 * 4, view.pages.get(1).getRight());
        assertEquals(800 * 4, view.pages.get(1).getBottom() - view.pages.get(1).getTop());
        // Horizontal scroll stays between 0 and 1440, the zoomed width 1920 minus the view's 480.
        assertTrue(view.getScrollX() >= 0 && view.getScrollX() <= 480 * 3);
        // The zoom is committed before the next setZoom; 0.5 is then clamped to MIN_ZOOM, and page
        // 1's right returns to 480, its zoom-1 width.
        zoomModel.commit();
        zoomModel.setZoom(0.5f);
        assertEquals(ZoomModel.MIN_ZOOM, zoomModel.getZoom(), 0);
        assertEquals(480, view.pages.get(1).getRight());
    }

    private static void drag(DocumentView view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten steps of 78 px from 790 to 10: 712, 634, down to 10.
            int y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        // The finger rests a second before it lifts: no fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_MOVE, 240, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 240, toY, 0));
        idle();
    }

    private static void idle() {
        // idle runs all main-looper work due now without advancing the clock, so the event times
        // in drag() do not move it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
