/*
 * Signs in on the login screen with the phone and password of customer 1 and waits for the screen
 * to finish. The app-wide UID must then be 1 and PHONENUM the phone as typed. The phone goes into
 * the field with id nick_name, which this screen uses for the account name.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in on the older account screens makes the customer the app's user. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signsIn() throws Exception {
        Wait.forStart();
        StandIn.start();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.nick_name)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        Wait.until(login::isFinishing);
        assertTrue(login.isFinishing());
        assertEquals(1, MyApplication.UID);
        assertEquals("13800000001", MyApplication.PHONENUM);
    }
}
