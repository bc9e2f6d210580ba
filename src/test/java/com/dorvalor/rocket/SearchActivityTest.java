package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.db.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Searching from the search screen lists the albums that match the words (for a signed-in user). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void listsTheAlbumsFound() throws Exception {
        StandIn.start();
        ContentValues user = new ContentValues();
        user.put("uid", 1);
        // The user row is saved before the activity is created, so the screen starts as signed in.
        DbService.save("user", user);
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText input = (EditText) activity.findViewById(R.id.edit_searchinput);
        input.setText("海上");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) activity.findViewById(R.id.list_searchresult);
        // The adapter counts header rows too, so the wait is for more rows than headers. With one
        // header and one result, the count is 2 and the difference is 1.
        Wait.until(() -> results.getAdapter().getCount() > results.getHeaderViewsCount());
        assertEquals(1, results.getAdapter().getCount() - results.getHeaderViewsCount());
        // getChildAt(1) skips the header at child 0, so this holds only while the list has one
        // header and the first result is laid out.
        assertEquals("海上少年", ((TextView) results.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }
}
