/*
 * Opens the album screen for album 1 and waits until both the list and its third episode row
 * exist. It then checks the album info and the third row's label. The read button must start
 * ReadActivity with episode id 101 under the extra_episodeid key. The controller is kept, not just
 * the activity, so the screen can be taken through pause, stop and destroy at the end.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The older album screen shows an album and its episodes, and its read button opens the first. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Test
    public void showsTheAlbumAndReadsItsFirstEpisode() throws Exception {
        Wait.forStart();
        StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ALBUMID, 1L).putExtra(DetailActivity.EXTRA_ALBUMNAME, "海上少年");
        ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        DetailActivity activity = screen.get();
        // Both checks are needed: the list view can exist before its rows are bound, and item3 is
        // looked up inside the list.
        Wait.until(() -> activity.findViewById(R.id.list) != null
                && ((ListView) activity.findViewById(R.id.list)).findViewById(R.id.item3) != null);
        assertEquals("一个少年和他的船。", ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertEquals("第3话", ((TextView) activity.findViewById(R.id.item3)).getText().toString());

        activity.findViewById(R.id.read).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The default 0 makes a missing extra fail the assertion instead of matching 101 by
        // chance.
        assertEquals(101L, read.getLongExtra("extra_episodeid", 0));
        screen.pause().stop().destroy(); // its window goes: a late image or list task lays out nothing in the next test
    }
}
