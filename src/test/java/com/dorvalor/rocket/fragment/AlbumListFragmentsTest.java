/*
 * Each test opens one album-list screen through titles() and compares the row titles it returns
 * with an expected order. titles() starts StandIn, saves a user row with uid 2, builds the given
 * activity, waits until its pull-to-refresh list has title rows, and returns them top to bottom.
 * The three tests differ only in the screen class and the expected list. The same four albums come
 * out in two rankings, and the finished screen narrows them to one.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.ListView;

import com.dorvalor.rocket.HotActivity;
import com.dorvalor.rocket.NewActivity;
import com.dorvalor.rocket.OverActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Views;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hot, new and finished lists (HotFragment, NewFragment, OverFragment in their screens): the
 * hot one by popularity and the new one by update, each after the album marked hot; the finished
 * one only the finished albums.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentsTest {

    @Test
    public void hotListsByPopularity() throws Exception {
        assertEquals(Arrays.asList("海上少年", "迷宫探险", "放学以后", "笑到停不下"), titles(HotActivity.class));
    }

    @Test
    public void newListsByUpdate() throws Exception {
        assertEquals(Arrays.asList("海上少年", "迷宫探险", "笑到停不下", "放学以后"), titles(NewActivity.class));
    }

    @Test
    public void finishedListsTheFinishedAlbums() throws Exception {
        assertEquals(Arrays.asList("放学以后"), titles(OverActivity.class));
    }

    /**
     * Shared by all three tests: a fresh StandIn start and user row, then the titles read from the
     * refreshable list inside the pull-to-refresh wrapper.
     */
    private static List<String> titles(Class<? extends Activity> screen) throws Exception {
        StandIn.start();
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        DbService.save("user", user);
        Activity activity = Robolectric.setupActivity(screen);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The rows fill in asynchronously, so the titles are read only once at least one exists;
        // reading straight after setup could see an empty list.
        Wait.until(() -> !Views.texts(list, R.id.title).isEmpty());
        return Views.texts(list, R.id.title);
    }
}
