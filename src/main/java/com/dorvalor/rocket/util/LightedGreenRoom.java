package com.dorvalor.rocket.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while download and delete tasks run: the services register as clients,
 * each task enters when it starts and leaves when it ends; the wake lock is held while any task
 * is inside, and let go when the last one leaves or the last client goes.
 */
public class LightedGreenRoom {

	private static final String TAG = DebugUtil.makeTag(LightedGreenRoom.class);

	private static LightedGreenRoom sInstance;

	private final PowerManager.WakeLock wakeLock;
	private int visitors;
	private int clients;

	private LightedGreenRoom(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rocket:" + TAG);
		// A single release frees it however many acquires came before; s_enter acquires only for
		// the first visitor.
		wakeLock.setReferenceCounted(false);
	}

	public static synchronized void setup(Context context) {
		if (sInstance == null) {
			// Application context, so the singleton holds no screen. setup must run before the s_
			// methods, which use sInstance directly.
			sInstance = new LightedGreenRoom(context.getApplicationContext());
		}
	}

	public static synchronized void s_registerClient() {
		sInstance.clients++;
	}

	public static synchronized void s_unRegisterClient() {
		if (sInstance.clients > 0) {
			sInstance.clients--;
		}
		if (sInstance.clients == 0) {
			// The last client going ends all visits, so a later s_enter acquires again.
			sInstance.visitors = 0;
			sInstance.release();
		}
	}

	public static synchronized void s_enter() {
		if (sInstance.visitors++ == 0) {
			sInstance.wakeLock.acquire();
		}
	}

	public static synchronized void s_leave() {
		// Extra leaves never take the count below 0.
		if (sInstance.visitors > 0 && --sInstance.visitors == 0) {
			sInstance.release();
		}
	}

	private void release() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
