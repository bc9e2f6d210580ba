package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A headline opened from the headline list shows its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HaadlineParticularTest {

    @Test
    public void showsTheCommentsOfTheHeadline() throws Exception {
        StandIn.start();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HaadlineParticularVerticalActivity.class)
                .putExtra("id", "1").putExtra("create_time", "1426580200000")
                .putExtra("content", "本季新番一览。").putExtra("good", 5).putExtra("imgurl", "");
        HaadlineParticularVerticalActivity activity =
                Robolectric.buildActivity(HaadlineParticularVerticalActivity.class, intent).setup().get();
        ExpandableListView comments = (ExpandableListView) activity.findViewById(R.id.comments);
        Wait.until(() -> comments.getExpandableListAdapter() != null);
        assertEquals(1, comments.getExpandableListAdapter().getGroupCount());
        assertEquals("1", ((TextView) comments.findViewById(R.id.comment_sum)).getText().toString());
    }
}
