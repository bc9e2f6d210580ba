/*
 * Builds a three-page ViewPager with a CirclePageIndicator under it inside a real Activity, binds
 * the indicator to the pager and gives the indicator a page-change listener. It then checks that a
 * page change made on the pager reaches that listener. It also checks that a tap on the
 * indicator's right side moves the pager forward and is reported the same way.
 */
package com.dorvalor.rocket.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The banner indicator as RecommendFragment binds it: to a pager, forwarding its page events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CirclePageIndicatorTest {

    @Test
    public void followsItsPagerAndTurnsItOnATap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewPager pager = new ViewPager(activity);
        // Each page is a TextView that serves as its own key object, which is why isViewFromObject
        // compares by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("slide " + position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        CirclePageIndicator indicator = new CirclePageIndicator(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed sizes make the indicator 300 px wide, so its middle is at x = 150 and the tap at x
        // = 290 lands well right of it.
        root.addView(pager, new LinearLayout.LayoutParams(300, 200));
        root.addView(indicator, new LinearLayout.LayoutParams(300, 30));
        activity.setContentView(root);
        // Idling runs layout, so the indicator has its width before any touch is measured against
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        final List<Integer> selected = new ArrayList<Integer>();
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        // Without smooth scrolling the selection happens at once, so the listener has already
        // heard of page 1 when the assert runs.
        pager.setCurrentItem(1, false);
        assertEquals("[1]", selected.toString());

        // A tap right of the middle asks for the page after the one the indicator shows.
        long now = SystemClock.uptimeMillis();
        // y = 15 is the vertical middle of the 30 px indicator.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 290, 15, 0));
        // The up comes 50 ms later at the same point, a tap with no movement.
        indicator.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 290, 15, 0));
        // From page 1 the tap moves to page 2, the last of the three.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("[1, 2]", selected.toString());
    }
}
