/*
 * Pairs a drawable built by the RecyclingBitmapDrawable constructor with an EpisodePage, kept in a
 * public field so code holding the drawable can reach that page.
 */
package com.dorvalor.android.rocket.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.dorvalor.rocket.reader.model.EpisodePage;

public class EpisodeRecyclingBitmapDrawable extends RecyclingBitmapDrawable {

	public EpisodePage episodePage;

	public EpisodeRecyclingBitmapDrawable(Resources res, Bitmap bitmap,
			EpisodePage episodePage) {
		super(res, bitmap);
		this.episodePage = episodePage;
	}
}
