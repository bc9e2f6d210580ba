/*
 * Stand-in for ActionBarSherlock's SearchView (see README): the platform SearchView, whose
 * OnQueryTextListener, query hint, IME options and iconified state are the members the app calls.
 */
package com.actionbarsherlock.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}
}
