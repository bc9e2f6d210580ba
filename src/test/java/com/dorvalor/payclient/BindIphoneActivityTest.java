/*
 * Drives the phone-binding screen. A short number is refused on the screen itself. For a full
 * number, a code is fetched from the server and submitted, and a second attempt with the same
 * number is refused by the server.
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

/** Binding a phone to the account, as the app's account screen starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindIphoneActivityTest {
    private static final String PHONE = "13700002222";

    @After
    public void tearDown() {
        endScreens();
    }

    @Test
    public void bindAPhoneWithItsCode() throws Exception {
        server("0");
        BindIphoneActivity bind = start(BindIphoneActivity.class, new Intent().putExtra("opentId", OPEN_ID)).get();
        type(bind, R.id.phone_ed, "1370000");
        click(bind, R.id.btn_getyanzheng_code);
        // Asserted at once, with no wait, since the seven-digit number fails the screen's own
        // check.
        assertEquals(bind.getString(R.string.phone_wrong), ShadowToast.getTextOfLatestToast());

        type(bind, R.id.phone_ed, PHONE);
        click(bind, R.id.btn_getyanzheng_code);
        // The code request runs asynchronously, so this waits until the server has recorded a code
        // for this number before typing it back.
        await(() -> sentCode(PHONE) != null);
        type(bind, R.id.yanzheng_code, sentCode(PHONE));
        click(bind, R.id.register_finish_btn);
        awaitToast("绑定成功");

        // the number is now the account's: the server refuses to bind it again
        BindIphoneActivity again = start(BindIphoneActivity.class, new Intent().putExtra("opentId", OPEN_ID)).get();
        type(again, R.id.phone_ed, PHONE);
        click(again, R.id.btn_getyanzheng_code);
        // The refusal comes from the server, so the toast is awaited rather than read at once.
        awaitToast("该手机号已被绑定");
    }
}
