/*
 * Drives the password-change screen. An empty old password and a mismatched confirmation are
 * refused with immediate toasts. A matching pair is then sent to the server, which reports
 * success, and the screen finishes.
 */
package com.dorvalor.payclient;

import static com.dorvalor.payclient.PayClientTests.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModifyPasswordActivityTest {
    @After
    public void tearDown() {
        endScreens();
    }

    @Test
    public void modifyPassword() throws Exception {
        server("0");
        Intent intent = new Intent().putExtra("account_name_extra", NAME).putExtra("extra_appid", "YOUR_APP_ID");
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, intent).get();
        // All three fields are empty at this click, and the old password is the one reported.
        click(modify, R.id.reset_password_btn);
        assertEquals(modify.getString(R.string.old_password_blank), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.old_password, "123456");
        type(modify, R.id.new_password, "654321");
        // The confirmation differs by its last digit, so the match check fails without a request.
        type(modify, R.id.passwd_ed_again, "654320");
        click(modify, R.id.reset_password_btn);
        assertEquals(modify.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

        type(modify, R.id.passwd_ed_again, "654321");
        click(modify, R.id.reset_password_btn);
        // The change goes through the server, so the success toast is awaited instead of read at
        // once.
        awaitToast(modify.getString(R.string.reset_success));
        assertTrue(modify.isFinishing());
    }
}
