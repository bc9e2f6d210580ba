/*
 * Page drawn as a filled rectangle showing either its page number counting from one or a
 * load-failure message, with the bitmap drawn over it and two border lines whose direction follows
 * the view's orientation. Nothing is drawn while the page is not visible.
 */
package com.dorvalor.rocket.reader.view;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.DebugUtil;

public class CurlPage extends BitmapPage {

	private final static String TAG = DebugUtil.makeTag(CurlPage.class);

	public CurlPage(AbstractDocumentView documentView, int index, EpisodeEntity episode) {
		super(documentView, index, episode);
	}

	@Override
	public void draw(Canvas canvas) {
		if (isVisible()) {
			canvas.drawRect(bounds, fillPaint);

			if (isSuccessDecode) {
				textPaint.setTextSize(documentView.getContext().getResources()
						.getDimensionPixelSize(R.dimen.page_index_text_size));
				// Index 0 shows "1". The text is centred on bounds, and the bitmap drawn
				// afterwards lies over it once one is loaded.
				canvas.drawText("" + (this.index + 1), bounds.centerX(), bounds.centerY(), textPaint);
			} else {
				textPaint.setTextSize(documentView.getContext().getResources()
						.getDimensionPixelSize(R.dimen.page_decode_fail_text_size));
				canvas.drawText(documentView.getResources().getString(R.string.image_loading_fail), bounds.centerX(),
						bounds.centerY(), textPaint);
			}

			// Drawn after the fill and the text so the image appears on top of them.
			drawBitmap(canvas);

			// Draw the top / bottom lines
			if (documentView.orientation == 0) {
				canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, strokePaint);
				canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, strokePaint);
			} else {
				canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, strokePaint);
				canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, strokePaint);
			}

		}
	}

	protected void drawBitmap(Canvas canvas) {
		// Maps the whole bitmap onto bounds, so if its aspect ratio differs from that of bounds
		// the image is stretched.
		if (getBitmap() != null && !getBitmap().isRecycled()) {
			// Draw the bitmap
			canvas.drawBitmap(getBitmap(), new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), bounds,
					bitmapPaint);
		}

	}
}
