/*
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (see README): a support
 * FragmentActivity on the platform action bar (the activity's theme must have one), which hands
 * the options menu to the Sherlock-typed callbacks that the app overrides.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new Menu(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
