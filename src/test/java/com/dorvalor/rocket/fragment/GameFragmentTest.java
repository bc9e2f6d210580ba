/*
 * One test starts StandIn, opens GameActivity, waits until the parent_data list shows at least one
 * name, and checks the two game names in order.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dorvalor.rocket.GameActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Views;
import com.dorvalor.rocket.Wait;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game screen lists the recommended games from the server. */
@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

    @Test
    public void listsTheGames() throws Exception {
        StandIn.start();
        GameActivity activity = Robolectric.setupActivity(GameActivity.class);
        ListView games = (ListView) activity.findViewById(R.id.parent_data);
        // Polling for non-empty names keeps the assertion from running before the list has been
        // filled.
        Wait.until(() -> !Views.texts(games, R.id.name).isEmpty());
        assertEquals(Arrays.asList("方块消除", "星际跑酷"), Views.texts(games, R.id.name));
    }
}
