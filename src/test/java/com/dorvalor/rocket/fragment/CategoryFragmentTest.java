/*
 * One test walks the category screen after StandIn is started and a user with uid 2 is stored. It
 * waits for the hot-word layout to fill and expects three words. It then checks that tapping the
 * first word, and pressing the search button with typed text, each start SearchAlbumActivity with
 * the chosen word in the "keyword" extra.
 */
package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvalor.rocket.CategoryActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.SearchAlbumActivity;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The category screen shows the hot search words; a tapped word or typed words are searched. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    @Test
    public void searchesAHotWordOrTheTypedWords() throws Exception {
        StandIn.start();
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        DbService.save("user", user);
        CategoryActivity activity = Robolectric.setupActivity(CategoryActivity.class);
        ViewGroup hotWords = (ViewGroup) activity.findViewById(R.id.search_hot_layout);
        // The hot words arrive after setup, so the child count is polled until non-zero before it
        // is asserted to be exactly 3.
        Wait.until(() -> hotWords.getChildCount() > 0);
        assertEquals(3, hotWords.getChildCount());

        hotWords.getChildAt(0).performClick();
        // Robolectric's getNextStartedActivity removes the intent it returns, so the call after
        // the search button sees only that second start.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchAlbumActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("海贼", search.getStringExtra("keyword"));

        ((EditText) activity.findViewById(R.id.search_edit)).setText("少年");
        // The keyword sent is the text in the edit field at the time of the click, not a hot word
        // tapped earlier.
        activity.findViewById(R.id.search_btn).performClick();
        assertEquals("少年", shadowOf(activity).getNextStartedActivity().getStringExtra("keyword"));
    }
}
