package com.dorvalor.rocket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support for the social and "me" screens: signs the app in as a customer of the stand-in
 * server the way the main screen stores its user, hosts a tab fragment, and waits for the
 * screens' background tasks.
 */
public final class Social {
    private Social() {
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in's customer, stored as the app's one user row (as the main screen does). */
    public static User signIn(long customerId) throws Exception {
        StandIn.start();
        JSONObject json = new JSONObject(NetApi.getUserDataByCustomedId(String.valueOf(customerId), "test-device", "6"));
        User user = User.parseJsonObject(json.getJSONObject("data"));
        signOut();
        User.saveUser(app(), user);
        return user;
    }

    /** No user, and the pay client signed out (the databases outlive a test). */
    public static void signOut() {
        DbService.delete(app(), "user", null, null);
        com.dorvalor.payclient.database.DbService.delete(
                com.dorvalor.payclient.database.PayClientSqliteHelper.getSqliteHelper(app()), "users", null, null);
    }

    /** A new customer of the stand-in (a device it has not seen), signed in. */
    public static User signInNew() throws Exception {
        StandIn.start();
        JSONObject json = new JSONObject(NetApi.getUserDataByCustomedId("0", "device-" + System.nanoTime(), "6"));
        return signIn(json.getJSONObject("data").getLong("id"));
    }

    /** The stand-in's pay account of customer 4, stored as the pay client's signed-in user. */
    public static void payAccount() {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("account_name", "reader");
        cv.put("open_id", "100001");
        cv.put("openuuid", "4");
        com.dorvalor.payclient.database.DbService.insert(
                com.dorvalor.payclient.database.PayClientSqliteHelper.getSqliteHelper(app()), "users", null, cv);
    }

    /** Sets the newest version that the stand-in's update check offers (a test's own server state). */
    public static void newestVersion(int version) throws Exception {
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
        Object store = server.getField("store").get(server.getMethod("get").invoke(null));
        Object data = store.getClass().getField("data").get(store);
        Object v = data.getClass().getMethod("getJSONObject", String.class).invoke(data, "version");
        v.getClass().getMethod("put", String.class, int.class).invoke(v, "version", version);
    }

    /** Runs the main looper until the condition holds (the screens load on background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets the main looper and the running tasks finish for a moment. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity of the last hosted fragment. */
    public static org.robolectric.android.controller.ActivityController<FragmentActivity> host;

    /** The tab fragment in an activity of its own (MainActivity hosts it in the app). */
    public static <T extends Fragment> T host(T fragment) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = host.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The text of the TextView id in view, or null where view has none. */
    public static String text(View view, int id) {
        TextView tv = (TextView) view.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** The texts of view id in the rows of a list or grid (without its header and footer rows). */
    public static List<String> texts(AbsListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
        List<String> l = new ArrayList<String>();
        for (int i = headers; adapter != null && i < adapter.getCount() - footers; i++) {
            l.add(text(adapter.getView(i, null, list), id));
        }
        return l;
    }

    /** Pulls the list down with a finger, past the refresh point, and lets go. */
    public static void pullDown(View list) {
        pull(list, 0, 1);
    }

    /**
     * Pulls the list up with a finger, past the refresh point, and lets go. The finger goes down
     * inside the list (at 400), so that the pull view sees the moves that follow.
     */
    public static void pullUp(View list) {
        pull(list, 410, -1);
    }

    private static void pull(View list, float from, int direction) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {10, 40, 45, 50, 60, 80, 120, 200, 300, 400, 600};
        for (int i = 0; i < ys.length; i++) {
            ys[i] = from + direction * ys[i];
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
    }

    /** No active network, as the screens see it. */
    public static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
