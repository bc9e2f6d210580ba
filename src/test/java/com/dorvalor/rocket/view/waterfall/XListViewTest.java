/*
 * Lays out an XListView holding a 150 px header and five cells of known heights inside a 480 x 800
 * frame, then reads each cell's position back. Each cell's parent is its column and the column's
 * parent sits under the header. The positions show which column each cell went into and where.
 */
package com.dorvalor.rocket.view.waterfall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The strongly-recommended waterfall: banner across the top, album cells in two columns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

    @Test
    public void eachCellGoesUnderTheShorterColumn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        XListView list = new XListView(activity, null);
        View banner = new View(activity);
        // The minimum height makes the header take 150 px, which the column container's top must
        // match.
        banner.setMinimumHeight(150);
        list.addHeaderView(banner);
        // Column totals step as follows: left 300; then right 100, 200, 300; the fifth cell meets
        // a 300/300 tie and goes left.
        final int[] heights = {300, 100, 100, 100, 50};
        final View[] cells = new View[heights.length];
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return heights.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each cell is kept so that its column and position can be read after layout.
                cells[position] = new View(parent.getContext());
                cells[position].setMinimumHeight(heights[position]);
                return cells[position];
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // 480 px split into two columns gives 240.
        assertEquals(240, list.getColumnWidth());
        int[] lefts = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // A cell's parent is its column, so the parent's left is 0 for the left column and 240
            // for the right one.
            lefts[i] = ((View) cells[i].getParent()).getLeft();
        }
        // 300 | 100+100+100, then the fifth under the right column's 300 as well (left first)
        assertEquals("[0, 240, 240, 240, 0]", java.util.Arrays.toString(lefts));
        // The columns' container starts at 150, directly under the header.
        assertEquals(150, ((View) cells[0].getParent().getParent()).getTop());
        // Inside the left column, the fifth cell starts at 300, under the 300 px first cell.
        assertEquals(300, cells[4].getTop());
    }
}
