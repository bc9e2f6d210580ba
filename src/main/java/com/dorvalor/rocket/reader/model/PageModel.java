/*
 * One displayed page slot: its position index, the episode page it shows, and the widgets used for
 * its image, loading state, last-page state and page number. Equality and hash use only index, so
 * two models with the same index are equal whatever they display.
 */
package com.dorvalor.rocket.reader.model;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.rocket.reader.view.TouchImageView;

public class PageModel {

	/**
	 * Slot positions numbered from 0, left to right.
	 */
	public static int PAGE_LEFT = 0;
	public static int PAGE_MIDDLE = 1;
	public static int PAGE_RIGHT = 2;

	public int index;

	public EpisodePage episodePage;
	public TouchImageView imageView;
	public LinearLayout linePageLast;
	public LinearLayout linePageLoading;
	public TextView textView;
	public TextView textviewPageLoading;
	public TextView textviewPageIndex;
	public ProgressBar pb;

	public PageModel(int index) {
		this.index = index;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes index alone, so it stays consistent with equals; e.g. index 2 gives 31*1+2 = 33.
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageModel other = (PageModel) obj;
		if (index != other.index)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PageModel [index=" + index + "]";
	}

}
