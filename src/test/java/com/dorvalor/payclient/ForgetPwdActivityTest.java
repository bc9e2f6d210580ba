/*
 * Walks the password reset opened from the login screen's link. An empty name is refused, a code
 * is requested for the account, then a too-short password, a wrong code and finally the right code
 * are submitted. The last submission is accepted and finishes the screen.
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

/** A forgotten password, from the login screen: a new one, confirmed by the code sent to the account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForgetPwdActivityTest {
    @After
    public void tearDown() {
        endScreens();
    }

    @Test
    public void newPasswordWithTheCodeSentToTheAccount() throws Exception {
        server("0");
        LoginActivity login = start(LoginActivity.class, new Intent("com.dorvalor.payclient.login")).get();
        click(login, R.id.forgetpwd_txt);
        ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
        click(forget, R.id.btn_getyanzheng_code);
        // Checked immediately because the empty name is refused before any request is made.
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());

        type(forget, R.id.nick_name_ed, NAME);
        click(forget, R.id.btn_getyanzheng_code);
        await(() -> sentCode(NAME) != null);
        // The yaoqing_code field carries the new password on this screen; "abc" fails the length
        // check locally.
        type(forget, R.id.yaoqing_code, "abc");
        click(forget, R.id.register_btn);
        assertEquals("密码长度不够", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.yaoqing_code, "newsecret");
        // A leading 0 makes a code that differs from the one sent, so the server answers with the
        // wrong-code toast.
        type(forget, R.id.yanzheng_code, "0" + sentCode(NAME));
        click(forget, R.id.register_btn);
        awaitToast("验证码错误");

        type(forget, R.id.yanzheng_code, sentCode(NAME));
        click(forget, R.id.register_btn);
        awaitToast("密码已经修改");
        // A successful reset also closes the screen.
        assertTrue(forget.isFinishing());
    }
}
