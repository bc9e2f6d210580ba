package com.dorvalor.rocket.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.TextView;

import com.dorvalor.rocket.DownloadManageActivity;
import com.dorvalor.rocket.HomeActivity;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;
import com.dorvalor.rocket.db.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen shows the stored user and leads to download management. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void showsTheUserAndOpensDownloadManagement() throws Exception {
        DbService.delete("user", null, null);
        ContentValues user = new ContentValues();
        user.put("uid", 2);
        user.put("nickname", "阿青");
        DbService.save("user", user);
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        TextView name = (TextView) activity.findViewById(R.id.user_name_tv);
        Wait.until(() -> name.getText().length() > 0);
        assertEquals("阿青", name.getText().toString());

        activity.findViewById(R.id.my_download_rl).performClick();
        assertEquals(DownloadManageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
