/*
 * Opens the account screen as user 5 with no nickname and 12 qubi. It checks the name and balance
 * lines and that detail_add_bt is visible. With nickName null, the shown name must be the one
 * built from the UID, here the 5. Clicking the shelf entry must start ShelfActivity.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older account screen shows the user and the balance and leads to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    @Test
    public void showsTheUserAndOpensTheShelf() throws Exception {
        Wait.forStart();
        MyApplication.UID = 5;
        // Null forces the fallback name built from UID 5 instead of a nickname.
        MyApplication.nickName = null;
        MyApplication.qubi = 12;
        UserCenter activity = Robolectric.setupActivity(UserCenter.class);
        assertEquals("用户5", ((TextView) activity.findViewById(R.id.user_name_tv)).getText().toString());
        assertEquals("趣币余额：12", ((TextView) activity.findViewById(R.id.user_money_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_add_bt).getVisibility());

        activity.findViewById(R.id.shelf).performClick();
        assertEquals(ShelfActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
