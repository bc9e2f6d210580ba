package com.dorvalor.rocket;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test support: lets background tasks and the main looper run until done holds (10 s at most). */
public final class Wait {
    private Wait() {
    }

    /**
     * Lets the app's start finish (the tasks that load the stored user) and makes the older
     * screens measure the screen again, as in a new process; tests then set the user they need.
     */
    public static void forStart() throws InterruptedException {
        MyApplication.sScreenWidth = -1;
        CountDownLatch started = new CountDownLatch(1);
        // A task on the serial executor runs only after the ones queued before it, so its
        // countdown shows that the start's tasks have run. After 5 s the method goes on
        // regardless.
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        started.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 200 rounds of 50 ms, about 10 s. On time-out it returns without failing and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
