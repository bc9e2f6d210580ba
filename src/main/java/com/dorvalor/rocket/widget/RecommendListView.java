/*
 * A plain ListView subclass: each of its three constructors only forwards its arguments to the
 * same ListView constructor.
 */
package com.dorvalor.rocket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RecommendListView extends ListView{
    public RecommendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This is the constructor used when the view is inflated from XML.
     */
    public RecommendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendListView(Context context) {
        super(context);
    }
}
