/*
 * Keeps a single TextView in a static field so one part of the app can store it and another fetch
 * it; the last setTextView call wins.
 */
package com.dorvalor.rocket.entity;

import android.widget.TextView;

public class PraiseCommentRefresh {

	private static TextView textView;

	public static TextView getTextView() {
		return textView;
	}

	public static void setTextView(TextView t) {
		textView = t;
	}

}
