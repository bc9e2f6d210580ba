/*
 * Draws the image clipped to the largest circle centred in the view, then strokes a white 2dp ring
 * over it while the border flag is on.
 */
package com.dorvalor.rocket.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar image drawn inside the largest circle that fits the view, with a thin white ring around
 * it unless the border is turned off.
 */
public class CircularImage extends ImageView {

	private final Path mClip = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mIsBorder = true;

	public CircularImage(Context context) {
		this(context, null);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setIsBorder(boolean isBorder) {
		mIsBorder = isBorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		// Save and restore keep the clip to the image, so the ring drawn afterwards is not cut.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		// The ring is inset by half its stroke so it stays inside the view: width 100, height 80
		// and density 2 give radius 40, stroke 4 and ring radius 38.
		if (mIsBorder) {
			canvas.drawCircle(cx, cy, radius - mBorderPaint.getStrokeWidth() / 2, mBorderPaint);
		}
	}
}
