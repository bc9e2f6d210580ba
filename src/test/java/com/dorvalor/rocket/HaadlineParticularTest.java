package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A headline opened from the headline list shows its comments (both headline layouts). */
@RunWith(RobolectricTestRunner.class)
public class HaadlineParticularTest {

    @Test
    public void verticalShowsTheCommentsOfTheHeadline() throws Exception {
        showsTheComments(HaadlineParticularVerticalActivity.class);
    }

    @Test
    public void horizontalShowsTheCommentsOfTheHeadline() throws Exception {
        showsTheComments(HaadlineParticularHorizontalActivity.class);
    }

    /**
     * Shared by both layouts, so both must read the same extras and show the same views.
     */
    private static void showsTheComments(Class<? extends Activity> screen) throws Exception {
        StandIn.start();
        // The image URL is empty and the praise count is an int, while the id and time are
        // strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("id", "1").putExtra("create_time", "1426580200000")
                .putExtra("content", "本季新番一览。").putExtra("good", 5).putExtra("imgurl", "");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ExpandableListView comments = (ExpandableListView) activity.findViewById(R.id.comments);
        // The adapter is set only once the comments have arrived, so a null adapter means they are
        // still loading.
        Wait.until(() -> comments.getExpandableListAdapter() != null);
        assertEquals(1, comments.getExpandableListAdapter().getGroupCount());
        // The count label must agree with the single group above.
        assertEquals("1", ((TextView) comments.findViewById(R.id.comment_sum)).getText().toString());
    }
}
