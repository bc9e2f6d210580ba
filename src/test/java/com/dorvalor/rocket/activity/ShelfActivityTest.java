/*
 * Holds two shelf tests. The first writes album 7 straight into the album table and checks that
 * the first row of the local list shows it. It then switches to the delete menu, ticks that row,
 * confirms, and polls until no row with album_id 7 is left. The second recreates the shelf and
 * waits for the collect fragment's loading view to hide. notifyCollect on the new activity must
 * show that view again before the screen is destroyed.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.fragment.CollectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The older shelf lists the albums kept on this device, and its delete mode removes them. */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

    @Test
    public void listsTheLocalAlbumsAndDeletesTheTickedOnes() throws Exception {
        Wait.forStart();
        ContentValues album = new ContentValues();
        album.put("album_id", 7);
        album.put("_name", "书架上的漫画");
        // Long.MAX_VALUE means no other album row can have a later lastupdate.
        album.put("lastupdate", Long.MAX_VALUE);
        album.put("_author", "小林画画");
        DbService.save("album", album);

        ShelfActivity shelf = Robolectric.setupActivity(ShelfActivity.class);
        ListView local = (ListView) shelf.findViewById(R.id.local_list);
        Wait.until(() -> local.getAdapter() != null && local.getChildCount() > 0);
        assertEquals("书架上的漫画", ((TextView) local.getChildAt(0).findViewById(R.id.title)).getText().toString());

        shadowOf(shelf).clickMenuItem(R.id.menu_delete);
        // Passes position 0 and id 0; in delete mode the click ticks the row rather than opening
        // it.
        local.performItemClick(local.getChildAt(0), 0, 0);
        shelf.findViewById(R.id.delete_album_lv).performClick();
        Cursor kept = DbService.query("album", new String[] {"_id"}, "album_id=7", null, null);
        // requery on every poll, because the cursor was opened before the delete finished.
        Wait.until(() -> kept.requery() && kept.getCount() == 0);
        assertEquals(0, kept.getCount());
        kept.close();
    }

    @Test
    public void aRotatedShelfStillReloadsItsCollectPageAndClosesCleanly() throws Exception {
        Wait.forStart();
        ActivityController<ShelfActivity> shelf = Robolectric.buildActivity(ShelfActivity.class).setup();
        shelf.recreate();
        // Looked up after recreate, so the view found belongs to the new CollectFragment instance,
        // not the one torn down.
        View collectLoading = shelf.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CollectFragment).findFirst().get().getView().findViewById(R.id.loading);
        // Waiting for GONE first means the VISIBLE check below can only pass because notifyCollect
        // showed the view again.
        Wait.until(() -> collectLoading.getVisibility() == View.GONE);
        shelf.get().notifyCollect();
        assertEquals(View.VISIBLE, collectLoading.getVisibility());
        shelf.destroy();
    }
}
