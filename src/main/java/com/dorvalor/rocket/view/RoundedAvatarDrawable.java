/*
 * Paints the bitmap inside an oval by filling the oval with a bitmap shader. Each draw resets the
 * shader's matrix so the whole bitmap spans the current bounds. Alpha and colour filter are
 * applied to the one paint.
 */
package com.dorvalor.rocket.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Avatar bitmap drawn as an oval filling the drawable's bounds (a circle for square bounds).
 */
public class RoundedAvatarDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader mShader;
	private final RectF mRect = new RectF();
	private final Matrix mMatrix = new Matrix();

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		// CLAMP repeats edge pixels beyond the bitmap, but the matrix set in draw stretches the
		// bitmap over the whole bounds.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	public void draw(Canvas canvas) {
		mRect.set(getBounds());
		// The bitmap is stretched to the bounds, which ImageView sets from its scale type.
		mMatrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
		// The scale is applied first and the translate after it, so the bitmap is scaled about its
		// own origin and then moved to the bounds' corner. For example, a 100x100 bitmap in bounds
		// (10,10,60,60) is scaled by 0.5 and then shifted by 10 on each axis.
		mMatrix.postTranslate(mRect.left, mRect.top);
		mShader.setLocalMatrix(mMatrix);
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the corners outside the oval are left unpainted.
		return PixelFormat.TRANSLUCENT;
	}
}
