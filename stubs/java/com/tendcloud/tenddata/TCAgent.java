/*
 * Stand-in for the TalkingData analytics SDK (TCAgent), with the members the app calls.
 * Maven Central serves no TalkingData package. Analytics reports to the vendor's servers, which
 * can't be had here: this stand-in records and sends nothing.
 */
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {

	public static void init(Context context) {
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
