/*
 * A ListView subclass that adds no behaviour; each of its three constructors hands its arguments
 * to the matching ListView constructor, whether built in code or from XML.
 */
package com.dorvalor.android.rocket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CategoryListView extends ListView {

	public CategoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoryListView(Context context) {
		super(context);
	}
}
