/*
 * Draws a placeholder page while the page is visible: a white rectangle over the page bounds,
 * optional tips text in the middle, and two border lines. The text size comes from a dimension
 * resource. setTipsText triggers a redraw of the whole document view.
 */
package com.dorvalor.rocket.reader.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DebugUtil;

public abstract class TagPage extends Page {

	private static final String TAG = DebugUtil.makeTag(TagPage.class);

	protected boolean isVisible;

	protected String tipsText;

	protected AlbumPermissionModel mPermissonModel;

	TagPage(AbstractDocumentView documentView, int globalPageNumber,
			EpisodeEntity episode, AlbumPermissionModel permissionModel) {
		super(documentView, globalPageNumber, episode);
		this.mPermissonModel = permissionModel;
		this.textPaint.setTextSize(documentView.getContext().getResources()
				.getDimensionPixelSize(R.dimen.page_tips_text_size));
		this.fillPaint.setColor(Color.WHITE);
	}

	@Override
	public void draw(Canvas canvas) {
		DebugUtil.logVerbose(TAG, "draw");
		if (isVisible()) {
			// Borders follow the layout: orientation 0 gets the top and bottom edges, and any
			// other value gets the left and right edges.
			canvas.drawRect(bounds, fillPaint);
			this.drawTips(canvas);
			if (documentView.orientation == 0) {
				canvas.drawLine(bounds.left, bounds.top, bounds.right,
						bounds.top, strokePaint);
				canvas.drawLine(bounds.left, bounds.bottom, bounds.right,
						bounds.bottom, strokePaint);
			} else {
				canvas.drawLine(bounds.left, bounds.top, bounds.left,
						bounds.bottom, strokePaint);
				canvas.drawLine(bounds.right, bounds.top, bounds.right,
						bounds.bottom, strokePaint);
			}
		}
	}

	private void drawTips(Canvas canvas) {
		if (!TextUtils.isEmpty(this.tipsText)) {
			// x is read according to textPaint's alignment and y is the text baseline, so the text
			// sits just above the centre line.
			float x = bounds.centerX();
			float y = bounds.centerY();
			canvas.drawText(this.tipsText, x, y, textPaint);
		}
	}

	public void setTipsText(String text) {
		this.tipsText = text;
		// Without invalidate, the new text would appear only on some later redraw.
		documentView.invalidate();
	}

	@Override
	protected void recycle() {
		this.stopDecodingThisNode();

	}

	public void setEpisode(EpisodeEntity episode) {
		this.mEpisode = episode;
	}
}
