/*
 * Stand-in for ActionBarSherlock's ActionBar (see README): wraps the platform action bar of the
 * activity, with only the members the app calls.
 */
package com.actionbarsherlock.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setIcon(int resId) {
		bar.setIcon(resId);
	}

	public void setIcon(Drawable icon) {
		bar.setIcon(icon);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public int getHeight() {
		return bar.getHeight();
	}
}
