/*
 * Walks a password reset for customer 2. The phone requests a code, and the button must disable at
 * once. The code is read back from the server's store and submitted with a new password. The
 * screen must finish and start LoginActivity carrying the new password under PASSWORD_KEY.
 * codeSentTo reaches the server only through reflection, so this file has no compile-time
 * reference to the server classes.
 */
package com.dorvalor.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.StandIn;
import com.dorvalor.rocket.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A forgotten password is replaced with the code sent to the phone, then the user signs in. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswdActivityTest {

    @Test
    public void replacesThePasswordWithTheCode() throws Exception {
        Wait.forStart();
        StandIn.start();
        FindPasswdActivity activity = Robolectric.setupActivity(FindPasswdActivity.class);
        ((EditText) activity.findViewById(R.id.phone_num)).setText("13800000002");
        activity.findViewById(R.id.getcheckcode_btn).performClick();
        // Checked straight after the click, so the button must be disabled before any code has
        // arrived.
        assertFalse(activity.findViewById(R.id.getcheckcode_btn).isEnabled());
        // Polls the server's store until a code is kept for customer 2, the record this test
        // expects that phone number to match.
        Wait.until(() -> codeSentTo(2) != null);

        ((EditText) activity.findViewById(R.id.checkcode)).setText(codeSentTo(2));
        ((EditText) activity.findViewById(R.id.password)).setText("newpass");
        activity.findViewById(R.id.ok_btn).performClick();
        Wait.until(activity::isFinishing);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("newpass", login.getStringExtra(FindPasswdActivity.PASSWORD_KEY));
    }

    /** The code that the stand-in passport keeps for the customer (what the SMS would carry). */
    private static String codeSentTo(long customerId) {
        try {
            // Loading through the system class loader, not Robolectric's sandbox loader, means the
            // static get() below runs on that loader's copy of the class and its state.
            Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
            // get() is static, so it is invoked with a null target, and store is then read as a
            // field of the instance it returns.
            Object store = server.getField("store").get(server.getMethod("get").invoke(null));
            // find takes a table name and a primitive long, so long.class must be given for
            // getMethod to match.
            Object customer = store.getClass().getMethod("find", String.class, long.class).invoke(store, "customers", customerId);
            // optString with a null fallback returns null while no code is stored, which is what
            // the wait loop polls for. If find returns null, customer.getClass() throws and the
            // catch below ends the wait with a failure.
            return (String) customer.getClass().getMethod("optString", String.class, String.class).invoke(customer, "code", null);
        } catch (Exception e) {
            // Every reflection failure, including a missing class or method, becomes unchecked, so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
