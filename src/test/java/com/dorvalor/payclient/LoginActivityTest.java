/*
 * Tests login as an app starts it through PassportModelService, with this class as the callback
 * that records each loginSuccess object. Every test starts the server with a bare host activity.
 * It ends by unregistering the handler and ending screens, which also empties the users table and
 * preferences. Cases are a fresh sign-in, an existing sign-in answered at once and then switched,
 * the login action opened while signed in, and empty-field checks.
 */
package com.dorvalor.payclient;

import static com.dorvalor.payclient.PayClientTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.rocket.util.PassportModelService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest implements PassportModelService.PassportCallback {
    /**
     * Filled by loginSuccess; tests wait on it with await because the callback comes only after
     * the server answers.
     */
    private final List<Object> loggedIn = new ArrayList<Object>();
    private Activity host;
    private PassportModelService.PayClientHandler handler;

    @Before
    public void setUp() throws Exception {
        server("0");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler reaches this test through a WeakReference, which stays valid while JUnit
        // holds the test instance.
        handler = new PassportModelService.PayClientHandler(new WeakReference<PassportModelService.PassportCallback>(this));
    }

    @After
    public void tearDown() {
        // Unregistered so the shared service holds no handler from this test when the next one
        // runs.
        PassportModelService.getInstance().unRegisterHandler(handler);
        endScreens();
    }

    @Test
    public void loginSignsInAndTellsTheApp() throws Exception {
        // requestLogin starts the login screen from host. next() then launches that intent,
        // resolving it through the manifest if it names only an action.
        PassportModelService.getInstance().requestLogin(host, handler, "1");
        final LoginActivity login = next(host, LoginActivity.class);
        type(login, R.id.nick_name_ed, NAME);
        type(login, R.id.passwd_ed, "123456");
        click(login, R.id.login_btn);
        await(() -> !loggedIn.isEmpty());

        // The first callback object is the signed-in User. Its open id must match the server
        // account's, and the same account must now be stored in the users table.
        User user = (User) loggedIn.get(0);
        assertEquals(NAME, user.name);
        assertEquals(OPEN_ID, user.openId);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        Cursor c = DbService.query(PayClientSqliteHelper.getSqliteHelper(login), "users", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(OPEN_ID, User.parseCursor(c).openId);
        c.close();
    }

    @Test
    public void loginWhenSignedInAnswersAtOnceAndSwitchesAccount() throws Exception {
        // With a users row present, the login screen reports success and finishes without any
        // typing, then opens the welcome screen.
        signedIn();
        PassportModelService.getInstance().requestLogin(host, handler, "1");
        LoginActivity login = next(host, LoginActivity.class);
        await(() -> !loggedIn.isEmpty());
        assertTrue(login.isFinishing());
        LoginSuccessActivity welcome = next(login, LoginSuccessActivity.class);
        click(welcome, R.id.switch_button);

        // Switching reopens login with the saved name filled in. Signing in again gives a second
        // callback, so loggedIn ends with two entries and the screen returns RESULT_OK.
        LoginActivity switching = next(welcome, LoginActivity.class);
        assertEquals(NAME, ((android.widget.EditText) switching.findViewById(R.id.nick_name_ed)).getText().toString());
        type(switching, R.id.passwd_ed, "123456");
        click(switching, R.id.login_btn);
        awaitToast(switching.getString(R.string.switch_success));
        assertEquals(Activity.RESULT_OK, shadowOf(switching).getResultCode());
        assertEquals(2, loggedIn.size());
    }

    @Test
    public void loginActionWithoutExtrasWhenSignedInShowsTheWelcome() throws Exception {
        signedIn();
        // Opened by its action with no extras while signed in, the login screen finishes at once
        // and hands over to the welcome screen.
        LoginActivity login = start(LoginActivity.class, new android.content.Intent("com.dorvalor.payclient.login")).get();
        assertTrue(login.isFinishing());
        next(login, LoginSuccessActivity.class);
    }

    @Test
    public void emptyFieldsAreRefused() {
        // No server wait is needed: the empty name is refused first, then the empty password once
        // a name is typed.
        LoginActivity login = start(LoginActivity.class, new android.content.Intent("com.dorvalor.payclient.login")).get();
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.nickname_blank), ShadowToast.getTextOfLatestToast());
        type(login, R.id.nick_name_ed, NAME);
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.password_blank), ShadowToast.getTextOfLatestToast());
    }

    @Override
    public void loginSuccess(Object obj) {
        loggedIn.add(obj);
    }

    /**
     * Registration and payment callbacks are not exercised by these tests.
     */
    @Override
    public void registerSuccess(Object obj) {
    }

    @Override
    public void paySuccess(Object obj) {
    }
}
