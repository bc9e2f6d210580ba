/*
 * Draws the image as a plain ImageView does, then strokes a one-pixel light grey rectangle over
 * its edge.
 */
package com.dorvalor.rocket.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Album cover with a one-pixel grey frame drawn over its edge.
 */
public class MyStrokeImageView extends ImageView {

	private final Paint mStrokePaint = new Paint();

	public MyStrokeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(1);
		mStrokePaint.setColor(0xFFCCCCCC);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Right and bottom are inset by one so the stroke lands on the last visible pixel column
		// and row rather than just outside the view.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mStrokePaint);
	}
}
