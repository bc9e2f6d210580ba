/*
 * Episode button that draws its own status on top of the normal button text. setEpisode, setState,
 * updateProgress and setSelected store values and call invalidate, and onDraw then chooses a
 * selected background, a status icon, a progress bar or a price badge from mState, mProgress,
 * mSelected and mPrice. Paints, colours, icons and the background rectangle are static, so they
 * are shared by every instance and loaded once by the first init. clearBp recycles some of the
 * shared bitmaps; because it nulls sBuyBp, the next init loads all the icons again.
 */
package com.dorvalor.rocket.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.pojo.Episode;

public class AmazingButton extends Button {

    private static Paint sProgressBarBgPaint;
    private static Paint sProgressBarBorderPaint;
    private static Paint sInnerBorderPaint;

    /**
     * Static, so it is sized from the first button that draws and reused for every other instance.
     */
    private static RectF sRect;
    // the outer square of inner half-rounded square, relative to border
    private static float sBorderOffset;

    /**
     * Fractions of the view size used by setupRect: the bar height is about 17.3% of the view
     * height, and the bar spans 90% of the width and ends at 90% of the height.
     */
    public static final float PROGRESS_BAR_RATIO = 0.17307693f, 
                              PROGRESS_BAR_WIDTH_PRECENT = 0.9f;
    private RectF mRect1, mRect2;

    /**
     * sFeeBp holds the price badge of whichever button last drew a paid episode; it is reloaded on
     * each such draw.
     */
    private static Bitmap sBuyBp, sPauseBp, sErrorBp, sPaddingBp, sFreeBp, sFeeBp;
    private static Paint sProgressPaint;
    private static int sSelected;
    private static Paint sSelectedPaint;
    public static final float BITMAP_MARGIN_LEFT = 0.03f;
    /**
     * Corner radius used for both the selected background and the progress bar.
     */
    private static float sRound;

    private static float sBorderDimen;

    private static int sBgColor, sProgressColor;

    private boolean mFree;
    private int mState;
    private int mProgress;
    private boolean mSelected;
    /**
     * Reset at the start of every onDraw and set by drawProgressBar, so the corner badges are
     * skipped once a bar has been drawn.
     */
    private boolean mDrawProgressbar;
    private int mPrice;
    private Context mContext;


    public AmazingButton(Context context) {
        super(context);
        init(context);
    }

    public AmazingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AmazingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resources are loaded only while sBuyBp is null, so later instances reuse the static paints
     * and bitmaps; inScaled = false keeps the bitmaps at their stored pixel size.
     */
    public void init(Context context) {
        mContext = context;
        if(sBuyBp == null) {
            Resources res = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            sBuyBp = BitmapFactory.decodeResource(res, R.drawable.downloaded_icon, options);
            sFreeBp = BitmapFactory.decodeResource(res, R.drawable.free_icon, options);
            sErrorBp = BitmapFactory.decodeResource(res, R.drawable.error_icon, options);
            sPaddingBp = BitmapFactory.decodeResource(res, R.drawable.padding_icon, options);
            sPauseBp = BitmapFactory.decodeResource(res, R.drawable.pause_icon, options);
            sBgColor = res.getColor(R.color.progress_bg);
            sProgressColor = res.getColor(R.color.active);
            sSelected = res.getColor(R.color.active);
            sRound = res.getDimension(R.dimen.amazingbtn_round);
            sBorderDimen = res.getDimensionPixelSize(R.dimen.amazingbtn_border_inner_width);

            sProgressBarBorderPaint = new Paint();
            sProgressBarBorderPaint.setAntiAlias(true);
            sProgressBarBorderPaint.setStyle(Paint.Style.STROKE);
            sProgressBarBorderPaint.setStrokeWidth(1f);
            sProgressBarBorderPaint.setColor(res.getColor(R.color.button_border));
            sProgressBarBgPaint = new Paint();
            sProgressBarBgPaint.setAntiAlias(true);
            sProgressBarBgPaint.setColor(sBgColor);

            sProgressPaint = new Paint();
            sProgressPaint.setAntiAlias(true);
            sProgressPaint.setColor(sProgressColor);
            
            sSelectedPaint = new Paint();
            sSelectedPaint.setAntiAlias(true);
            sSelectedPaint.setStyle(Paint.Style.FILL);
            sSelectedPaint.setColor(sSelected);
            
            sInnerBorderPaint = new Paint();
            sInnerBorderPaint.setAntiAlias(true);
            sInnerBorderPaint.setStyle(Paint.Style.STROKE);
            sInnerBorderPaint.setStrokeWidth(
                    res.getDimension(R.dimen.amazingbtn_border_inner_width));
            sInnerBorderPaint.setColor(res.getColor(R.color.button_border));
        }
    }

    /**
     * The label is the episode_name string formatted with the episode's order; a price of zero or
     * below marks the episode as free.
     */
    public void setEpisode(Episode e) {
        setText(getResources().getString(R.string.episode_name, e.order));
        mProgress = e.downloadProgess;
        mState = e.state;
        mFree = e.price <= 0;
        mSelected = e.selected;
        mPrice = e.price;
        invalidate();
    }

    public void setState(int s) {
        mState = s;
        invalidate();
    }

    public void updateProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Kept in mSelected without calling the superclass, so the framework's own selected state is
     * left unchanged.
     */
    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDrawProgressbar = false;
        
        if(sRect == null) {
            sRect = new RectF();
            sRect.left = sRect.top = sBorderOffset;
            sRect.right = getWidth() - sBorderOffset;
            sRect.bottom = getHeight() - sBorderOffset;
        }
        // The filled highlight is drawn before super.onDraw so the text stays on top of it, and
        // only when the state is 0.
        if(mSelected && mState == 0) {
            canvas.drawRoundRect(sRect, sRound, sRound, sSelectedPaint);
        }
        super.onDraw(canvas);

        if(mRect1 == null) {
            setupRect();
        }

        // A selected button in state 0 shows only the highlight and text; every other case draws a
        // status overlay.
        if(!mSelected || mState != 0) {
	        // States 1 and 4 show the padding icon at the top left, 3% of the width from the edge.
	        if (mState == 1 || mState == 4) {
	            canvas.drawBitmap(sPaddingBp, getWidth() * BITMAP_MARGIN_LEFT, 0, getPaint());
	        } else if (mState == 7 || mState == 2) {
	            canvas.drawBitmap(sPauseBp, getWidth() * BITMAP_MARGIN_LEFT, 0, getPaint());
	            if(mProgress > 0) {
	                drawProgressBar(canvas);
	            }
	        } else if (mState == 5) {
	            drawProgressBar(canvas);
	        } else {
	            // State 6 shows the error icon and the bar; the bar sets mDrawProgressbar, so the
	            // corner badges below are skipped in this state.
	            if (mState == 6) {
	                canvas.drawBitmap(sErrorBp, getWidth() * BITMAP_MARGIN_LEFT, 0, getPaint());
	                drawProgressBar(canvas);
	            }
	            
	            if (!mDrawProgressbar) {
	                // Any state other than 3 gets a free or price badge in the bottom-right
	                // corner, inset by the border width.
	                if (mState != 3) {
	                    if (mFree) {
	                        canvas.drawBitmap(sFreeBp,
	                                getWidth() - sFreeBp.getWidth() - sBorderDimen,
	                                getHeight() - sFreeBp.getHeight() - sBorderDimen,
	                                getPaint());
	                    } else {
	                    	loadTheRightBitmap();
	                        canvas.drawBitmap(sFeeBp,
	                                getWidth() - sFeeBp.getWidth() - sBorderDimen,
	                                getHeight() - sFeeBp.getHeight() - sBorderDimen,
	                                getPaint());
	                    }
	                }
	                // States 3 and above also get the downloaded icon at the same corner, drawn
	                // over any badge.
	                if (mState >= 3) {
	                    canvas.drawBitmap(sBuyBp,
	                            getWidth() - sBuyBp.getWidth() - sBorderDimen,
	                            getHeight() - sBuyBp.getHeight() - sBorderDimen,
	                            getPaint());
	                }
	            }
	        }
        }
    }
    
    /**
     * Decodes the badge for the current price into the shared sFeeBp; prices 1 to 10 pick the
     * matching drawable.
     */
    private void loadTheRightBitmap() {
    	Resources res = mContext.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        switch (mPrice) {
		case 1:
	    	sFeeBp = BitmapFactory.decodeResource(res, R.drawable.one, options);
			break;
		case 2:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.two, options);
			break;
		case 3:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.three, options);
			break;
		case 4:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.four, options);
			break;
		case 5:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.five, options);
			break;
		case 6:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.six, options);
			break;
		case 7:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.seven, options);
			break;
		case 8:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.eight, options);
			break;
		case 9:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.nine, options);
			break;
		case 10:
			sFeeBp = BitmapFactory.decodeResource(res, R.drawable.ten, options);
			break;
		// Any other price, including values above 10, falls back to the first badge.
		default:
	    	sFeeBp = BitmapFactory.decodeResource(res, R.drawable.one, options);
			break;
		}
    }

    /**
     * For a 200 by 104 view: left = 200 * 0.05 = 10, right = 190, bottom = 104 * 0.9 = 93.6, top =
     * 93.6 - 18 = 75.6. mRect2 shares the same left, top and bottom, and its right edge is set per
     * draw.
     */
    private void setupRect() {
        int width = getWidth();
        mRect1 = new RectF();
        mRect1.left = width * (1 - PROGRESS_BAR_WIDTH_PRECENT) / 2;
        mRect1.right = width - mRect1.left;
        mRect1.bottom = getHeight() * PROGRESS_BAR_WIDTH_PRECENT;
        mRect1.top = mRect1.bottom - getHeight() * PROGRESS_BAR_RATIO;

        mRect2 = new RectF();
        mRect2.left = mRect1.left;
        mRect2.top = mRect1.top;
        mRect2.bottom = mRect1.bottom;
    }

    private void drawProgressBar(Canvas canvas) {
        if(mRect1 == null) {
            setupRect();
        }
        // The fill grows from the left edge in proportion to mProgress out of 100: with a bar 180
        // wide from x = 10, a progress of 50 gives right = 10 + 90 = 100.
        mRect2.right = mRect2.left + mRect1.width() * mProgress / 100f;

        canvas.drawRoundRect(mRect1, sRound, sRound, sProgressBarBorderPaint);
        canvas.drawRoundRect(mRect2, sRound, sRound, sProgressPaint);
        mDrawProgressbar = true;
    }
    
    /**
     * Each shared bitmap is recycled only if it is still live and is then nulled; since sBuyBp
     * becomes null, the next init decodes the icons again.
     */
    public void clearBp() {
    	if(sErrorBp != null && !sErrorBp.isRecycled()){
    		sErrorBp.recycle();
    		sErrorBp = null;
    	}
    	
    	if(sBuyBp != null && !sBuyBp.isRecycled()){
    		sBuyBp.recycle();
    		sBuyBp = null;
    	}
    	
    	if(sFreeBp != null && !sFreeBp.isRecycled()){
    		sFreeBp.recycle();
    		sFreeBp = null;
    	}
    	
    	if(sFeeBp != null && !sFeeBp.isRecycled()){
    		sFeeBp.recycle();
    		sFeeBp = null;
    	}
    }
}
