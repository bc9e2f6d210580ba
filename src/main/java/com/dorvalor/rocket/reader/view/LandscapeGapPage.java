/*
 * Draws one landscape page: a black fill, the page index, the bitmap and a line along the top and
 * bottom edges. getPageHeight keeps the page at least as tall as the view. When the page's aspect
 * ratio is wider than the view's, drawBitmap leaves equal gaps above and below the bitmap;
 * otherwise it stretches the bitmap over the whole bounds. The zoom and gap fields hold the values
 * from the last draw that left gaps.
 */
package com.dorvalor.rocket.reader.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.DebugUtil;

public class LandscapeGapPage extends BitmapPage {
	
	private static final String TAG = LandscapeGapPage.class.getSimpleName();

	/**
	 * zoom is the bounds width divided by the view width, and gap is the vertical margin in canvas
	 * pixels; both are recomputed on each draw that leaves gaps.
	 */
	float zoom = 1, gap = 0;
	
	LandscapeGapPage(AbstractDocumentView documentView, int index,
			EpisodeEntity episode) {
		super(documentView, index, episode);
		// This replaces the gray fill set up in Page, so the gaps around the bitmap show as black
		// bars.
		fillPaint.setColor(Color.BLACK);
	}

	@Override
	public float getPageHeight(int targetWidth, float zoom){
		float result = super.getPageHeight(targetWidth, zoom);
		// For example, a 1920 target width, aspect ratio 2.0 and zoom 1 give 960, which is raised
		// to a 1080 view height.
		if(result < documentView.getHeight()){
			result = documentView.getHeight();
		}
		return result;
	}
	
	protected void drawBitmap(Canvas canvas){
		DebugUtil.logVerbose(TAG, "drawBitmap");
		Bitmap bm = getBitmap();
		if(bm != null){
			// For example, a 1920x1080 view has a ratio of 1.78 and a page ratio of 2.0 is wider.
			// With 1920-wide bounds, zoom is 1. A bitmap 960 pixels high gives a gap of
			// (1080-960)/2 = 60, so it is drawn from top+60 to bottom-60.
			if( aspectRatio > (documentView.getWidth() * 1f / documentView.getHeight())){
				zoom = (bounds.width() / documentView.getWidth());
				gap = ((documentView.getHeight() - getBitmap().getHeight()) * 1f / 2)* zoom;
				canvas.drawBitmap(bm, new Rect(0, 0,bm.getWidth(),bm.getHeight()), new RectF(0, bounds.top + gap, documentView.getWidth() * zoom, bounds.bottom - gap), bitmapPaint);
			}else{
				canvas.drawBitmap(bm, new Rect(0, 0,bm.getWidth(),bm.getHeight()), bounds, bitmapPaint);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas){
		// Pages outside the view's visible rect are not drawn at all.
		if(!isVisible()){
			return;
		}
		// The background and the index are painted before the bitmap, so they show while no bitmap
		// is loaded.
		canvas.drawRect(bounds, fillPaint);
		canvas.drawText(""+index, bounds.centerX(), bounds.centerY(), textPaint);
		drawBitmap(canvas);
		canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, strokePaint);
		canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, strokePaint);
	}
	
}
