/*
 * Draws a translucent guide overlay that splits the screen into left, center and right regions,
 * labels each with a string and darkens the thin strips between them. All paints, strings and
 * paths are built once in init from the display's pixel size, so onDraw only replays them. The
 * Context passed to each constructor must be an Activity, because init casts it to read the
 * window's display metrics.
 */
package com.dorvalor.rocket.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dorvalor.rocket.R;

public class HelperLayer extends View {
	private Paint mPaint1, mPaint2, mPaint3;
	private String mText1, mText2, mText3;
	private Path mPath1, mPath2, mLeftPath, mRightPath, mCenterPath;

	private void init(Context context) {
		// The null check keeps a repeated init from rebuilding anything; mPaint1 stands for all
		// the fields, since they are all created together.
		if (mPaint1 == null) {
			mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint1.setColor(context.getResources().getColor(R.color.helper_layer_bg));

			mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint2.setColor(Color.WHITE);
			mPaint2.setTextAlign(Align.CENTER);
			// This must come after setColor, because Color.WHITE carries full alpha and would
			// otherwise override the 204 (about 80% opaque).
			mPaint2.setAlpha(204);
			mPaint2.setTextSize(context.getResources().getDimension(R.dimen.helper_layer_textsize));

			mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint3.setStyle(Style.FILL);
			mPaint3.setColor(Color.BLACK);
			mPaint3.setAlpha(204);

			mText1 = context.getString(R.string.helper_layer_text1);
			mText2 = context.getString(R.string.helper_layer_text2);
			mText3 = context.getString(R.string.helper_layer_text3);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			// 屏幕边缘的折线
			mPath1 = new Path();
			// Coordinates are in 48ths of the width and 80ths of the height, using integer
			// division, so on a 480x800 screen 34/48 gives x=340 and 64/80 gives y=640. This
			// L-shaped divider is a vertical strip x 34..35/48 from the top down to 65/80, joined
			// to a horizontal strip y 64..65/80 that runs left to 14/48.
			mPath1.moveTo(displayMetrics.widthPixels * 34 / 48, 0);
			mPath1.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 64 / 80);
			mPath1.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 64 / 80);
			mPath1.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 65 / 80);
			mPath1.lineTo(displayMetrics.widthPixels * 35 / 48, displayMetrics.heightPixels * 65 / 80);
			mPath1.lineTo(displayMetrics.widthPixels * 35 / 48, 0);
			mPath1.lineTo(displayMetrics.widthPixels * 34 / 48, 0);
			// left
			mPath2 = new Path();
			// This divider is the mirror image: a horizontal strip y 15..16/80 from 13/48 to
			// 34/48, then a vertical strip x 13..14/48 down to the bottom edge.
			mPath2.moveTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 15 / 80);
			mPath2.lineTo(displayMetrics.widthPixels * 13 / 48, displayMetrics.heightPixels * 15 / 80);
			mPath2.lineTo(displayMetrics.widthPixels * 13 / 48, displayMetrics.heightPixels);
			mPath2.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels);
			mPath2.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 16 / 80);
			mPath2.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 16 / 80);
			mPath2.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 15 / 80);

			// left region
			mLeftPath = new Path();
			// Traces the outer edge of mPath2: a top band out to 34/48 and a left column out to
			// 13/48.
			mLeftPath.moveTo(0, 0);
			mLeftPath.lineTo(displayMetrics.widthPixels * 34 / 48, 0);
			mLeftPath.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 15 / 80);
			mLeftPath.lineTo(displayMetrics.widthPixels * 13 / 48, displayMetrics.heightPixels * 15 / 80);
			mLeftPath.lineTo(displayMetrics.widthPixels * 13 / 48, displayMetrics.heightPixels);
			mLeftPath.lineTo(0, displayMetrics.heightPixels);
			mLeftPath.lineTo(0, 0);

			// center region
			mCenterPath = new Path();
			// A rectangle bounded by the inner edges of both dividers, x 14..34/48 and y
			// 16..64/80.
			mCenterPath.moveTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 16 / 80);
			mCenterPath.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 64 / 80);
			mCenterPath.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 64 / 80);
			mCenterPath.lineTo(displayMetrics.widthPixels * 34 / 48, displayMetrics.heightPixels * 16 / 80);
			mCenterPath.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 16 / 80);

			// right region
			mRightPath = new Path();
			// Fills what mPath1 leaves: a right column from 35/48 and a bottom band below 65/80
			// starting at 14/48.
			mRightPath.moveTo(displayMetrics.widthPixels, 0);
			mRightPath.lineTo(displayMetrics.widthPixels, displayMetrics.heightPixels);
			mRightPath.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels);
			mRightPath.lineTo(displayMetrics.widthPixels * 14 / 48, displayMetrics.heightPixels * 65 / 80);
			mRightPath.lineTo(displayMetrics.widthPixels * 35 / 48, displayMetrics.heightPixels * 65 / 80);
			mRightPath.lineTo(displayMetrics.widthPixels * 35 / 48, 0);
			mRightPath.lineTo(displayMetrics.widthPixels, 0);
		}
	}

	public HelperLayer(Context context) {
		super(context);
		init(context);
	}

	public HelperLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HelperLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The regions are painted first so that the labels and divider strips land on top of them.
		canvas.drawPath(mLeftPath, mPaint1);
		canvas.drawPath(mCenterPath, mPaint1);
		canvas.drawPath(mRightPath, mPaint1);

		// mPaint2 centers text on x, so each label's x is its column's midpoint: 13/96 halves
		// 0..13/48, 1/2 is the center column's middle 24/48, and 83/96 lies midway between 35/48
		// and the right edge.
		canvas.drawText(mText1, getWidth() * 13 / 96, getHeight() / 2, mPaint2);
		canvas.drawText(mText2, getWidth() / 2, getHeight() / 2, mPaint2);
		canvas.drawText(mText3, getWidth() * 83 / 96, getHeight() / 2, mPaint2);

		// 绘制阴影
		canvas.drawPath(mPath1, mPaint3);

		canvas.drawPath(mPath2, mPaint3);
	}
}
