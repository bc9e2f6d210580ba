package com.dorvalor.rocket;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dorvalor.rocket.entity.RecommendAppSlideItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A recommended app opened from its banner slide is fetched from the server and shown. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {

    @Test
    public void showsTheAppOfTheSlide() throws Exception {
        // The server must be up before setup() runs, because building the activity starts the
        // request for the slide's app.
        StandIn.start();
        RecommendAppSlideItem slide = new RecommendAppSlideItem();
        slide.appid = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendAppActivity.class)
                .putExtra(RecommendAppActivity.EXTRA_DATA_TAG, slide);
        RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.app_name_tv);
        // Wait.until stops silently after 200 tries, so a load that never finishes fails at the
        // assertEquals below with an empty name.
        Wait.until(() -> name.getText().length() > 0);
        assertEquals("阅读伴侣", name.getText().toString());
    }
}
