/*
 * Draws a full-screen guide overlay: three tinted regions, a hint text centered in each, and two
 * translucent black L-shaped separator strips. init builds all shapes once, from the display size
 * and the orientation read at construction, and onDraw replays them, so a later orientation change
 * does not rebuild the layout. Portrait splits the width into 48ths and landscape into 216ths;
 * both split the height into 80ths.
 */
package com.dorvalor.rocket.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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

	private Paint mPaint1,mPaint2,mPaint3;
	private Path mPath1,mPath2;
	private Path mLeftPath;
	private Path mCenterPath;
	private Path mRightPath;
	private String mText1,mText2,mText3;
	
	/**
	 * Set by getOrientation before any path is built; true for portrait or undefined orientation.
	 */
	private boolean isVertical = false;
	
	public HelperLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HelperLayer(Context context) {
		super(context);
		init(context);
	}
	
	public HelperLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	/**
	 * The null check makes the setup run only once per instance. The context must be an Activity,
	 * because the display metrics come from its window manager; any other context throws
	 * ClassCastException.
	 */
	private void init(Context context){
		if (null== mPaint1) {
		    getOrientation(context);
			mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint1.setColor(context.getResources().getColor(R.color.helper_layer_bg));
			mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint2.setColor(Color.WHITE);
			mPaint2.setTextAlign(Align.CENTER);
			// Set after setColor, because setColor also replaces the alpha. With 0xcc, the text
			// and the separators are both about 80% opaque.
			mPaint2.setAlpha(0xcc);
			mPaint2.setTextSize(context.getResources().getDimension(R.dimen.helper_layer_textsize));
			mPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint3.setStyle(Style.FILL);
			mPaint3.setColor(Color.BLACK);
			mPaint3.setAlpha(0xcc);
			
			mText1 = context.getString(R.string.helper_layer_text1);
			mText2 = context.getString(R.string.helper_layer_text2);
			mText3 = context.getString(R.string.helper_layer_text3);
			
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			mPath1 = new Path();
			/**------------------分隔线-----------------**/
			if (isVertical) {
				// Coordinates use integer division before widening to float, so they truncate.
				// With a width of 1080, 34/48 gives 765 and 35/48 gives 787, so this vertical
				// strip is 22 pixels wide and runs down to 65/80 of the height, where a bar
				// between 64/80 and 65/80 joins it.
				mPath1.moveTo(dm.widthPixels * 34 / 48, 0);
				mPath1.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 64 / 80);
				mPath1.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 64 / 80);
				mPath1.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 65 / 80);
				mPath1.lineTo(dm.widthPixels * 35 / 48, dm.heightPixels * 65 / 80);
				mPath1.lineTo(dm.widthPixels * 35 / 48, 0);
				mPath1.lineTo(dm.widthPixels * 34 / 48, 0);
				mPath2 = new Path();
				// Second separator: a bar from 15/80 to 16/80 of the height, spanning x 13/48 to
				// 34/48, then a strip from 13/48 to 14/48 running down to the bottom.
				mPath2.moveTo(dm.widthPixels * 34 / 48, dm.heightPixels * 15 / 80);
				mPath2.lineTo(dm.widthPixels * 13 / 48, dm.heightPixels * 15 / 80);
				mPath2.lineTo(dm.widthPixels * 13 / 48, dm.heightPixels);
				mPath2.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels);
				mPath2.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 16 / 80);
				mPath2.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 16 / 80);
				mPath2.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 15 / 80);
				/**------------------左半部分-----------------**/
				mLeftPath = new Path();
				// Left region: the area left of the second separator's strip plus the band above
				// its bar, so it wraps over the top of the center region.
				mLeftPath.moveTo(0, 0);
				mLeftPath.lineTo(dm.widthPixels * 34 / 48, 0);
				mLeftPath.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 15 / 80);
				mLeftPath.lineTo(dm.widthPixels * 13 / 48, dm.heightPixels * 15 / 80);
				mLeftPath.lineTo(dm.widthPixels * 13 / 48, dm.heightPixels);
				mLeftPath.lineTo(0, dm.heightPixels);
				mLeftPath.lineTo(0, 0);
				/**------------------中间部分-----------------**/
				mCenterPath = new Path();
				// Center region: the box enclosed by both separators, from 14/48 to 34/48 across
				// and from 16/80 to 64/80 down.
				mCenterPath.moveTo(dm.widthPixels * 14 / 48, dm.heightPixels * 16 / 80);
				mCenterPath.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 64 / 80);
				mCenterPath.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 64 / 80);
				mCenterPath.lineTo(dm.widthPixels * 34 / 48, dm.heightPixels * 16 / 80);
				mCenterPath.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 16 / 80);
				/**------------------右半部分-----------------**/
				mRightPath = new Path();
				mRightPath.moveTo(dm.heightPixels, 0);
				mRightPath.lineTo(dm.widthPixels, dm.heightPixels);
				mRightPath.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels);
				mRightPath.lineTo(dm.widthPixels * 14 / 48, dm.heightPixels * 65 / 80);
				mRightPath.lineTo(dm.widthPixels * 35 / 48, dm.heightPixels * 65 / 80);
				mRightPath.lineTo(dm.widthPixels * 35 / 48, 0);
				mRightPath.lineTo(dm.widthPixels, 0);
			} else {
				// Landscape builds the same shapes on a 216-part width, with vertical strips two
				// parts wide instead of one.
				mPath1.moveTo(dm.widthPixels * 143 / 216, 0);
				mPath1.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 64 / 80);
				mPath1.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 64 / 80);
				mPath1.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 65 / 80);
				mPath1.lineTo(dm.widthPixels * 145 / 216, dm.heightPixels * 65 / 80);
				mPath1.lineTo(dm.widthPixels * 145 / 216, 0);
				mPath1.lineTo(dm.widthPixels * 143 / 216, 0);
				mPath2 = new Path();
				mPath2.moveTo(dm.widthPixels * 143 / 216, dm.heightPixels * 15 / 80);
				mPath2.lineTo(dm.widthPixels * 70 / 216, dm.heightPixels * 15 / 80);
				mPath2.lineTo(dm.widthPixels * 70 / 216, dm.heightPixels);
				mPath2.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels);
				mPath2.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 16 / 80);
				mPath2.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 16 / 80);
				mPath2.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 15/ 80);
				/**------------------左半部分-----------------**/
				mLeftPath = new Path();
				mLeftPath.moveTo(0, 0);
				mLeftPath.lineTo(dm.widthPixels * 143 / 216, 0);
				mLeftPath.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 15 / 80);
				mLeftPath.lineTo(dm.widthPixels * 70 / 216, dm.heightPixels * 15 / 80);
				mLeftPath.lineTo(dm.widthPixels * 70 / 216, dm.heightPixels);
				mLeftPath.lineTo(0, dm.heightPixels);
				mLeftPath.lineTo(0, 0);
				/**------------------中间部分-----------------**/
				mCenterPath = new Path();
				mCenterPath.moveTo(dm.widthPixels * 72 / 216, dm.heightPixels * 16 / 80);
				mCenterPath.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 64 / 80);
				mCenterPath.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 64 / 80);
				mCenterPath.lineTo(dm.widthPixels * 143 / 216, dm.heightPixels * 16 / 80);
				mCenterPath.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 16 / 80);
				/**------------------右半部分-----------------**/
				mRightPath = new Path();
				// Right region: everything right of the first separator's strip plus the band
				// below its bar, reaching the bottom edge.
				mRightPath.moveTo(dm.widthPixels * 145 / 216, 0);
				mRightPath.lineTo(dm.widthPixels * 145 / 216, dm.heightPixels * 65 / 80);
				mRightPath.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels * 65 / 80);
				mRightPath.lineTo(dm.widthPixels * 72 / 216, dm.heightPixels);
				mRightPath.lineTo(dm.widthPixels, dm.heightPixels);
				mRightPath.lineTo(dm.widthPixels, 0);
				mRightPath.lineTo(dm.widthPixels * 145 / 216, 0);
			}
		}
	}

	
	/**
	 * Regions are filled first, then the text, then the separators, so the strips are painted over
	 * the region edges.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//绘制左，中，右半部分
		canvas.drawPath(mLeftPath, mPaint1);
		canvas.drawPath(mCenterPath, mPaint1);
		canvas.drawPath(mRightPath, mPaint1);
		//绘制提示文字
		if (isVertical) {
		    // Text positions come from the view's own size, while the paths use the display size,
		    // so the two line up when the view fills the display. Each x is a region's midpoint:
		    // the left region ends at 13/48 = 26/96, giving 13/96, and the right one starts at
		    // 35/48 = 70/96, giving 83/96.
		    canvas.drawText(mText1, getWidth() * 13 / 96, getHeight() / 2 , mPaint2);
	        canvas.drawText(mText2, getWidth() / 2, getHeight() / 2, mPaint2);
	        canvas.drawText(mText3, getWidth() * 83 / 96, getHeight() / 2, mPaint2);
        } else {
            // Landscape midpoints: the left region runs from 0 to 70/216, giving 35/216; the right
            // one runs from 145/216 to 216/216, giving 180.5, rounded to 181/216.
            canvas.drawText(mText1, getWidth() * 35 / 216, getHeight() / 2 , mPaint2);
            canvas.drawText(mText2, getWidth() / 2, getHeight() / 2, mPaint2);
            canvas.drawText(mText3, getWidth() * 181 / 216, getHeight() / 2, mPaint2);
        }
		//绘制分隔线
		canvas.drawPath(mPath1, mPaint3);
		canvas.drawPath(mPath2, mPaint3);
	}
	
	/**
	 * Any orientation value other than the three handled leaves isVertical unchanged, false by
	 * default. It must run before the paths are built, because init branches on its result.
	 */
	public void getOrientation(Context context) {
        Configuration mConfiguration = context.getResources().getConfiguration();
        int ori = mConfiguration.orientation;
        switch (ori) {
            case Configuration.ORIENTATION_UNDEFINED:
                isVertical = true;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                isVertical = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                isVertical = false;
                break;
        }
    }
}
