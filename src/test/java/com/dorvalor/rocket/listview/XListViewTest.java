/*
 * One test puts an XListView with two rows in a 480 by 800 frame and records each listener call in
 * calls. drag() sends a down, ten evenly spaced moves and an up, then idles the main looper. A
 * downward drag must give one refresh, which stays in progress until stopRefresh; an upward drag
 * then gives one loadMore.
 */
package com.dorvalor.rocket.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The headline list as HeadlineFragment drives it: pull down to refresh, pull up to load more. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

    /**
     * Listener calls in the order made, compared through the list's toString, e.g. "[refresh,
     * loadMore]".
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void pullsCallTheListenerUntilStopped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        XListView list = new XListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"joke 1", "joke 2"}));
        list.setPullLoadEnable(true);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("loadMore");
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(root);
        idle();

        drag(list, 100, 700);
        assertEquals("[refresh]", calls.toString());
        // stopLoadMore during a refresh leaves the refresh running: isRefreshing stays true until
        // stopRefresh.
        list.stopLoadMore();
        assertTrue(list.isRefreshing());
        list.stopRefresh();
        list.setRefreshTime("刚刚");
        assertFalse(list.isRefreshing());
        idle();

        // Two rows leave the list's end in view, so a pull up asks for more.
        drag(list, 700, 100);
        assertEquals("[refresh, loadMore]", calls.toString());
        list.stopLoadMore();
        assertFalse(list.isRefreshing());
    }

    private static void drag(XListView list, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Integer steps land exactly on toY: from 100 to 700 the moves go 160, 220, up to 700.
            int y = fromY + (toY - fromY) * i / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        // The up comes at 250 ms, 50 ms after the last move at 200 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 240, toY, 0));
        idle();
    }

    private static void idle() {
        // idleFor advances the main looper's clock by two seconds and runs the messages due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
