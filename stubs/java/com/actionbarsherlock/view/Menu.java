/*
 * Stand-in for ActionBarSherlock's Menu (the served ActionBarSherlock 4.4.0 can't run beside
 * appcompat here: see README). It wraps the platform menu and has only the members the app calls.
 */
package com.actionbarsherlock.view;

public class Menu {

	final android.view.Menu menu;

	public Menu(android.view.Menu menu) {
		this.menu = menu;
	}

	public MenuItem findItem(int id) {
		android.view.MenuItem item = menu.findItem(id);
		return item == null ? null : new MenuItem(item);
	}
}
