/*
 * Stand-in for ActionBarSherlock's MenuItem (see README): wraps a platform menu item, with only
 * the members the app calls.
 */
package com.actionbarsherlock.view;

import android.view.View;

public class MenuItem {

	final android.view.MenuItem item;

	public MenuItem(android.view.MenuItem item) {
		this.item = item;
	}

	public int getItemId() {
		return item.getItemId();
	}

	public MenuItem setIcon(int iconRes) {
		item.setIcon(iconRes);
		return this;
	}

	public MenuItem setActionView(int resId) {
		item.setActionView(resId);
		return this;
	}

	public MenuItem setActionView(View view) {
		item.setActionView(view);
		return this;
	}

	public View getActionView() {
		return item.getActionView();
	}

	public boolean expandActionView() {
		return item.expandActionView();
	}
}
