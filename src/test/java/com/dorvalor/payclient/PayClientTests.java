package com.dorvalor.payclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.rocket.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Test support for the pay client: the stand-in server's pay account ("reader", kept by
 * stubs/data.json), waiting for the screens' network tasks, and the local broadcasts the app hears.
 */
final class PayClientTests {
    static final String NAME = "reader";
    static final String OPEN_ID = "100001";
    /**
     * Every controller started through start(), so endScreens can end them all.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

    private PayClientTests() {
    }

    /** Starts the server and sets the account's balance there (a test's own call). */
    static void server(String balance) throws Exception {
        StandIn.start();
        // Each test sets the balance it expects before anything reads it.
        serverCall("setBalance", OPEN_ID, balance);
    }

    /** The verification code that the server "sent" to this phone number or account name. */
    static String sentCode(String to) throws Exception {
        return (String) serverCall("sentCode", to);
    }

    /**
     * Looked up by name through the system class loader; every argument is passed as a String.
     */
    private static Object serverCall(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        return ClassLoader.getSystemClassLoader().loadClass("stubserver.PayEndpoints")
                .getMethod(name, types).invoke(null, (Object[]) args);
    }

    /** The row that a sign-in leaves in the pay client's database. */
    static void signedIn() {
        ContentValues cv = new ContentValues();
        cv.put("account_name", NAME);
        cv.put("open_id", OPEN_ID);
        cv.put("openuuid", "4");
        cv.put("balance", 0f);
        DbService.insert(PayClientSqliteHelper.getSqliteHelper(RuntimeEnvironment.getApplication()), "users", null, cv);
    }

    /** Runs the main looper until the condition holds (the screens' tasks go to the server). */
    static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s, before failing.
        for (int i = 0; i < 500; i++) {
            // Idles first, since results posted to the main looper run only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void awaitToast(final String text) throws Exception {
        // String.valueOf turns a missing toast into "null", so the comparison fails instead of
        // throwing.
        await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles so work posted by the click runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the screen started last, with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        if (intent.getComponent() == null) { // an action: the manifest says which screen answers it
            android.content.pm.ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no screen for " + intent.getAction(), info);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Fails if a different screen was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent).get();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // Iterates over a copy because end() removes from STARTED.
        for (ActivityController<?> finished : new ArrayList<ActivityController<?>>(STARTED)) {
            if (finished.get().isFinishing()) { // as the system does: a finished screen goes
                end(finished);
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        STARTED.add(c);
        return c;
    }

    /**
     * Ends the screens a test started, which leave the pay client's process-wide event bus, and
     * empties its process-wide database and preferences, which outlive a test.
     */
    static void endScreens() {
        // Iterates over a copy because end() removes from STARTED.
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(STARTED)) {
            end(c);
        }
        // Clears users and preferences so a sign-in does not carry into the next test.
        DbService.delete(PayClientSqliteHelper.getSqliteHelper(RuntimeEnvironment.getApplication()), "users", null, null);
        SharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    private static void end(ActivityController<?> c) {
        STARTED.remove(c);
        // Runs the full teardown so each screen's onDestroy is called.
        c.pause().stop().destroy();
    }

    /** Collects the local broadcasts of these actions. */
    static List<Intent> listen(String... actions) {
        final List<Intent> got = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        // Intents are added as they are delivered on the main looper, so read the list after
        // idling.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }
}
