package com.dorvalor.rocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test support for the album, reading, download and buy screens: the stand-in server's reader
 * (customer 4, "读者四号") signed in as the app keeps them, screens opened as the app opens them,
 * and taps.
 */
final class AlbumScreens {
    static final long CUSTOMER = 4;

    private AlbumScreens() {
    }

    /**
     * Starts the server and stores its customer as the app does after a sign-in (the recommend
     * tab's user task), with external storage present. The app's database outlives a test (its
     * helper is one per process): it starts empty, as after installing.
     */
    static Application signIn() throws Exception {
        StandIn.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Clears the rows an earlier test in this process left, so each test starts as after
        // installing; a null where clause deletes every row of the table.
        for (String table : new String[] {"album", "episode", "user_collect", "user"}) {
            DbService.delete(app, table, null, null);
        }
        // The user is fetched by customer id as a sign-in would fetch it; its fields sit under
        // "data".
        JSONObject user = new JSONObject(NetApi.getUserDataByCustomedId(String.valueOf(CUSTOMER), "", "6"));
        User.saveUser(app, User.parseJsonObject(user.getJSONObject("data")));
        return app;
    }

    /** The album screen as the lists open it, with its data from the server. */
    static AlbumDetailActivity album(int albumId, String name) throws Exception {
        AlbumDetailActivity detail = (AlbumDetailActivity) StartApp.launch(new Intent(RuntimeEnvironment.getApplication(),
                AlbumDetailActivity.class).putExtra(AlbumDetailActivity.EXTRA_ALBUMID, albumId)
                .putExtra(AlbumDetailActivity.EXTRA_ALBUMNAME, name));
        // Lets the screen's server requests finish before the caller reads it.
        StartApp.settle(detail);
        return detail;
    }

    /** Opens the screen that the activity started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails naming the class actually opened, rather than with a ClassCastException from the
        // unchecked cast below. With nothing started, the intent is null and this throws.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        T screen = (T) StartApp.launch(intent);
        StartApp.settle(screen);
        return screen;
    }

    /** The first TextView (or Button) below the view that shows exactly this text. */
    static View withText(View v, String text) {
        // getText() may be a Spannable, so it is compared as a String.
        return find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
    }

    /** The first view at or below v, depth first, that matches. */
    static View find(View v, Predicate<View> matches) {
        // The view is tested before its children, so a matching ViewGroup wins over its
        // descendants. Null when nothing matches.
        if (matches.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity a) {
        return StartApp.text(a.getWindow().getDecorView());
    }

    /** A finger down and up on the view, for the views that act on touches rather than clicks. */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events sit at (1, 1) inside the view, and the up comes 10 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Lets the screens' tasks run for about the given number of tenths of a second. */
    static void steps(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            StartApp.step();
        }
    }

    /** A column of a row of the app's database, or -1 without the row. */
    static long column(String table, String where, String column) {
        Cursor c = DbService.query(RuntimeEnvironment.getApplication(), table, null, where, null, null);
        // Only the first matching row is read. A stored -1 cannot be told from a missing row.
        long value = c.moveToFirst() ? c.getLong(c.getColumnIndex(column)) : -1;
        c.close();
        return value;
    }

    /** Calls a static method of a class of the stand-in server (it runs outside the sandbox). */
    static Object server(String className, String method, Class<?>[] types, Object... args) throws Exception {
        // The system class loader gives the one server class outside the sandbox. The sandbox's
        // loader would load a second copy with its own static state.
        return ClassLoader.getSystemClassLoader().loadClass("stubserver." + className).getMethod(method, types)
                .invoke(null, args);
    }

    /**
     * As on a device, the intent that starts a service leaves the app as a copy (a parcel), so
     * that a screen may clear what it handed on.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ParcellingContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // A round trip through a Parcel gives the service an Intent separate from the
            // caller's. Extras the screen clears afterwards still reach the service.
            Parcel p = Parcel.obtain();
            service.writeToParcel(p, 0);
            // Reading must start at 0, where writing began.
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            // As a device does for an app that targets SDK 19 (Robolectric refuses it): an
            // implicit intent goes to the service whose filter takes its action.
            ResolveInfo filter = copy.getComponent() == null
                    ? RuntimeEnvironment.getApplication().getPackageManager().resolveService(copy, 0) : null;
            if (filter != null) {
                copy.setClassName(filter.serviceInfo.packageName, filter.serviceInfo.name);
            }
            return super.startService(copy);
        }
    }
}
