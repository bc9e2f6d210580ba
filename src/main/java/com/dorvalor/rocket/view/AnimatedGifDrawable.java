package com.dorvalor.rocket.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF (a face in a comment) as a drawable of the GIF's size. Each time it is drawn
 * it shows the frame for the time since it was made and asks its listener, a little later, to
 * have it drawn again; so it animates while its text is on screen and stops when it is not.
 */
public class AnimatedGifDrawable extends Drawable {

	/** Frame interval of the animation, in ms. */
	private static final int FRAME_DELAY = 100;

	public interface UpdateListener {
		void update();
	}

	private final Movie mMovie;
	private final Paint mPaint = new Paint();
	private final UpdateListener mListener;
	private final long mStart = SystemClock.uptimeMillis();
	/**
	 * Main-thread handler, so the listener always runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * At most one redraw is pending; further draws before it runs post nothing.
	 */
	private boolean mUpdatePosted;

	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so the draw that update causes can post the next redraw.
			mUpdatePosted = false;
			mListener.update();
		}
	};

	/**
	 * @throws IOException when the stream holds no image the platform can decode as a GIF
	 */
	public AnimatedGifDrawable(InputStream source, UpdateListener listener) throws IOException {
		mMovie = Movie.decodeStream(source);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			throw new IOException("not a GIF");
		}
		mListener = listener;
		// Drawn at the GIF's own size; later bounds change only where it is drawn, never its
		// scale.
		setBounds(0, 0, mMovie.width(), mMovie.height());
	}

	@Override
	public void draw(Canvas canvas) {
		int duration = mMovie.duration();
		// Elapsed time wraps around the duration: 2,500 ms into a 1,000 ms GIF shows the frame at
		// 500 ms. A zero duration, a single frame, stays at 0.
		mMovie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mStart) % duration) : 0);
		mMovie.draw(canvas, getBounds().left, getBounds().top, mPaint);
		// Without a listener each draw shows one frame and schedules nothing.
		if (!mUpdatePosted && mListener != null) {
			mUpdatePosted = true;
			mHandler.postDelayed(mUpdate, FRAME_DELAY);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mMovie.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return mMovie.height();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Frames may hold transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
