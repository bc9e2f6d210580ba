/*
 * Reaches the reader the way a user would. The album screen for album 1 is opened as user 1 and
 * its read button is clicked. The recorded Intent is then used to build ReadActivity, so the
 * reader gets exactly the extras the album screen set. The test waits until the page ImageView has
 * a drawable and checks the title for page 1 of 3 of episode 1.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older reader opens the episode that the album screen hands it and shows its first page. */
@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    @Test
    public void opensTheFirstEpisodeOfTheAlbum() throws Exception {
        Wait.forStart();
        StandIn.start();
        MyApplication.UID = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ALBUMID, 1L);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Wait.until(() -> detail.findViewById(R.id.read) != null);
        detail.findViewById(R.id.read).performClick();

        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ImageView page = (ImageView) reader.findViewById(R.id.iv);
        Wait.until(() -> page.getDrawable() != null);
        assertNotNull(page.getDrawable());
        assertEquals("第1话 1/3页", ((TextView) reader.findViewById(R.id.title1)).getText().toString());
    }
}
