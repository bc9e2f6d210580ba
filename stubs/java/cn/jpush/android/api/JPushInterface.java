/*
 * Stand-in for the JPush push SDK (JPushInterface), with the members the app calls.
 * Maven Central serves no JPush Android client (only a server-side REST SDK, io.github.jpush:
 * jiguang-sdk). Push needs the vendor's servers, which can't be had here: this stand-in
 * registers nothing and so delivers no message.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}
}
