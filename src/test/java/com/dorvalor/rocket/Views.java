package com.dorvalor.rocket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test support: the texts of the views with the given id under a list, row by row. */
public final class Views {
    private Views() {
    }

    /**
     * Reads only the children currently laid out, not the adapter's rows. Missing, hidden or
     * non-text views are skipped, so the list can be shorter than the child count.
     */
    public static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }
}
