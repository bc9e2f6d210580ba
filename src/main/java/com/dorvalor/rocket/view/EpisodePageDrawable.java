/*
 * Bitmap drawable that keeps the EpisodePage it was built for in a public field, so code holding
 * the drawable can reach its page.
 */
package com.dorvalor.rocket.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dorvalor.rocket.reader.model.EpisodePage;

public class EpisodePageDrawable extends BitmapDrawable {
    
    public EpisodePage episodePage;
    
    public EpisodePageDrawable(Resources res, Bitmap bitmap, EpisodePage episodePage) {
        super(res, bitmap);
        this.episodePage = episodePage;
    }
}
