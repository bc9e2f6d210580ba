package com.dorvalor.rocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README "Start"), not part of the normal test run: its name does not end in
 * Test, and the Maven profile "start" runs it alone. It starts the stand-in server, launches the
 * app as Robolectric hosts it (CartoonApplication from the manifest, then the MAIN/LAUNCHER
 * activity), follows it from the splash to the main screen and through the main screen's tabs,
 * and prints each screen it reaches with its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName());
        // The launcher intent resolves to the manifest's MAIN/LAUNCHER activity.
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(splash, "");
        // Robolectric only records the intents an activity starts, so the screen the splash opens
        // is launched by hand.
        Activity main = launch(next(splash));
        settle(main);
        show(main, "");
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        // Each tab is clicked in order and settled before its text is printed.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getChildTabViewAt(i).performClick();
            settle(main);
            show(main, " tab " + (i + 1) + ": " + text(tabs.getChildTabViewAt(i)));
        }
    }

    /** Runs until the activity starts another one (at most 20 s), and returns its intent. */
    static Intent next(Activity activity) throws InterruptedException {
        // The deadline is wall time; since each step sleeps 50 ms, 20 s allows at most about 400
        // steps.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            step();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started no screen");
    }

    static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name one.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Lets the main looper and the app's background threads run for 100 ms of clock time. */
    static void step() throws InterruptedException {
        // idleFor advances the main looper's clock by 100 ms and runs the delayed posts, while the
        // sleep gives the real threads time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    /** Runs until the screen's visible text has not changed for 2 s (at most 20 s). */
    static void settle(Activity activity) throws InterruptedException {
        // The timer restarts on every change of text. The method returns after more than 2 s with
        // no change, or after 20 s without failing. A screen with no text counts as unchanged from
        // the start.
        String last = "";
        long still = System.currentTimeMillis();
        for (long end = still + 20000; System.currentTimeMillis() < end; ) {
            step();
            String now = text(activity.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > 2000) {
                return;
            }
        }
    }

    private static void show(Activity activity, String where) {
        System.out.println("== screen " + activity.getClass().getSimpleName() + where);
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        for (String line : lines) {
            System.out.println("   " + line);
        }
        // peek leaves the started intent in place, so next() can still take it.
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (opened != null) {
            System.out.println("   -> opens " + opened.getComponent().getShortClassName());
        }
    }

    static String text(View v) {
        List<String> lines = new ArrayList<>();
        collect(v, lines);
        return String.join(" | ", lines);
    }

    /** The text of every TextView that is shown and on screen, in layout order. */
    private static void collect(View v, List<String> out) {
        // A view is skipped along with its children when it or an ancestor is hidden, or when it
        // lies fully off screen.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed and blank ones dropped.
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
