/*
 * Stand-in for ShareSDK's entry point, with the member the app calls. Maven Central serves no
 * ShareSDK package, and the social platforms it posts to can't be had here; the stand-in
 * OnekeyShare hands the share to the device's own share sheet, which needs no setup.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
