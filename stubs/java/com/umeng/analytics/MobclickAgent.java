/*
 * Stand-in for the Umeng analytics SDK (MobclickAgent), with the members the app calls.
 * Maven Central serves com.umeng.analytics:analytics 6.0.1 to 6.1.4, but none of them has
 * updateOnlineConfig, which the start screen calls. Analytics reports to the vendor's servers,
 * which can't be had here: this stand-in records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
