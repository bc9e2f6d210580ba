/*
 * Stand-in for ActionBarSherlock's SherlockFragment (see README): a support Fragment that hands
 * the options menu to the Sherlock-typed callbacks that the app overrides.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragment extends Fragment {

	public SherlockFragmentActivity getSherlockActivity() {
		return (SherlockFragmentActivity) getActivity();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new Menu(menu), new MenuInflater(inflater));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
