/*
 * Walks the two-step sign-up reached from the login screen that PassportModelService.requestLogin
 * opens. The test class itself is the PassportCallback, held weakly by a PayClientHandler that is
 * passed with the login request. registerSuccess collects each reported result in registered,
 * which the main test polls. The first step checks the nick name and both passwords. The second
 * takes a phone number and the verification code the server sent, then finishes both screens.
 * tearDown unregisters the handler before ending the screens.
 */
package com.dorvalor.payclient;

import static com.dorvalor.payclient.PayClientTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.util.PassportModelService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sign-up from the login screen: name and passwords, then a phone and its verification code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegisterForVerificationCodeActivityTest implements PassportModelService.PassportCallback {
    /**
     * An eleven-digit number the checks accept; it is typed into the form and also used to look up
     * the code sent to it.
     */
    private static final String PHONE = "13900001111";
    /**
     * Filled only by registerSuccess; tests wait for it to become non-empty instead of assuming
     * the callback has already run.
     */
    private final List<Object> registered = new ArrayList<Object>();
    /**
     * The handler reaches this test only through a WeakReference, and the test instance's field
     * keeps the handler alive for the run.
     */
    private PassportModelService.PayClientHandler handler =
            new PassportModelService.PayClientHandler(new WeakReference<PassportModelService.PassportCallback>(this));

    @After
    public void tearDown() {
        // Unregistering keeps the service from delivering results to this test's handler after the
        // test ends.
        PassportModelService.getInstance().unRegisterHandler(handler);
        endScreens();
    }

    private RegisterForVerificationCodeActivity firstStep() throws Exception {
        server("0");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PassportModelService.getInstance().requestLogin(host, handler, "1");
        LoginActivity login = next(host, LoginActivity.class);
        click(login, R.id.register_txt);
        return next(login, RegisterForVerificationCodeActivity.class);
    }

    @Test
    public void registerWithAVerificationCode() throws Exception {
        RegisterForVerificationCodeActivity first = firstStep();
        type(first, R.id.nick_name_ed, "newreader");
        type(first, R.id.passwd_ed, "secret1");
        type(first, R.id.passwd_again_ed, "secret1");
        click(first, R.id.register_btn);

        RegisterForVerificationCodeSecondTypeActivity second = next(first, RegisterForVerificationCodeSecondTypeActivity.class);
        type(second, R.id.phone_ed, PHONE);
        click(second, R.id.btn_getyanzheng_code);
        // The code arrives after a server call, so the test waits until sentCode finds one for the
        // phone and then types exactly that value.
        await(() -> sentCode(PHONE) != null);
        type(second, R.id.yanzheng_code, sentCode(PHONE));
        click(second, R.id.register_finish_btn);
        // Registration reports through the callback rather than a return value, so the test polls
        // registered.
        await(() -> !registered.isEmpty());

        // The first result is cast to User; its openId must equal OPEN_ID.
        assertEquals(OPEN_ID, ((User) registered.get(0)).openId);
        assertEquals(second.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        // A successful registration finishes the first step's screen as well as the second.
        assertTrue(first.isFinishing());
    }

    @Test
    public void badNamesPasswordsAndPhonesAreRefused() throws Exception {
        RegisterForVerificationCodeActivity first = firstStep();
        // An all-digit name is refused with a toast, and the passwords stay filled for the retries
        // below.
        type(first, R.id.nick_name_ed, "12345");
        type(first, R.id.passwd_ed, "secret1");
        type(first, R.id.passwd_again_ed, "secret1");
        click(first, R.id.register_btn);
        assertEquals("用户名不合法", ShadowToast.getTextOfLatestToast());
        type(first, R.id.nick_name_ed, "newreader");
        // Only the repeat field changes, so the mismatch alone causes this refusal.
        type(first, R.id.passwd_again_ed, "secret2");
        click(first, R.id.register_btn);
        assertEquals(first.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        type(first, R.id.passwd_again_ed, "secret1");
        click(first, R.id.register_btn);

        RegisterForVerificationCodeSecondTypeActivity second = next(first, RegisterForVerificationCodeSecondTypeActivity.class);
        // Ten digits starting with 2 are refused as a phone number when a code is asked for.
        type(second, R.id.phone_ed, "2390000111");
        click(second, R.id.btn_getyanzheng_code);
        assertEquals(second.getString(R.string.phone_wrong), ShadowToast.getTextOfLatestToast());
        type(second, R.id.phone_ed, PHONE);
        // A valid phone with an empty code field is refused at finish without a code being
        // requested.
        click(second, R.id.register_finish_btn);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
    }

    /** The agreement link opens the page that the pay client ships. */
    @Test
    public void theUserAgreementOpensItsPage() throws Exception {
        RegisterForVerificationCodeActivity first = firstStep();
        click(first, R.id.text_user_readproctel);
        UserProctelActivity agreement = next(first, UserProctelActivity.class);
        String url = shadowOf((WebView) agreement.findViewById(R.id.web_userproctel)).getLastLoadedUrl();
        // Strips the asset prefix from the loaded URL and opens the rest as an asset path; if no
        // such asset exists, open throws and the test fails.
        agreement.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    /**
     * Only registration results are recorded; these tests ignore the login and pay callbacks.
     */
    @Override
    public void loginSuccess(Object obj) {
    }

    @Override
    public void registerSuccess(Object obj) {
        registered.add(obj);
    }

    @Override
    public void paySuccess(Object obj) {
    }
}
