package com.dorvalor.rocket.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvalor.android.rocket.widget.RecyclingImageView;

/**
 * Album cover of a ranking row, loaded by the image worker.
 */
public class RankingImageView extends RecyclingImageView {

	/**
	 * The only constructor takes layout attributes, so this view is made by inflating XML.
	 */
	public RankingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
