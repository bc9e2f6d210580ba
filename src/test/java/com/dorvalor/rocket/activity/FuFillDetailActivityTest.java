/*
 * Runs two screens in order for user 4, who starts with no nickname. The detail form stores a
 * nickname and the password first and must finish with MyApplication.nickName updated. The reset
 * screen then submits first as the old password and second as the new one, and must finish. The
 * second step relies on the first having stored that password.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user fills in a nickname and password, then changes the password with the old one. */
@RunWith(RobolectricTestRunner.class)
public class FuFillDetailActivityTest {

    @Test
    public void fillsInTheDetailsThenChangesThePassword() throws Exception {
        Wait.forStart();
        StandIn.start();
        MyApplication.UID = 4;
        // Cleared so the nickname assertion can only pass if the detail screen sets it.
        MyApplication.nickName = null;
        FuFillDetailActivity fill = Robolectric.setupActivity(FuFillDetailActivity.class);
        ((EditText) fill.findViewById(R.id.nick_name)).setText("读者四号");
        ((EditText) fill.findViewById(R.id.enter_password)).setText("first");
        fill.findViewById(R.id.store_btn).performClick();
        // Finishing is the only sign the store request completed, so the nickname is read only
        // after it.
        Wait.until(fill::isFinishing);
        assertEquals("读者四号", MyApplication.nickName);

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)).setup().get();
        ((EditText) reset.findViewById(R.id.old_password)).setText("first");
        ((EditText) reset.findViewById(R.id.new_password)).setText("second");
        reset.findViewById(R.id.reset_password_btn).performClick();
        Wait.until(reset::isFinishing);
        assertTrue(reset.isFinishing());
    }
}
