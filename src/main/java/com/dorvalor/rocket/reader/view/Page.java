/*
 * Base for display pages: keeps the index, episode, bounds in document coordinates and aspect
 * ratio, and derives sizes from a target width or height times zoom. Changing the aspect ratio
 * asks the owning view to recompute page sizes. A page counts as visible when its bounds intersect
 * the view's visible rect. Decoding state is mirrored into the view's progress model, and equality
 * uses only the index and the episode.
 */
package com.dorvalor.rocket.reader.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.util.DebugUtil;

/**
 * 阅读的显示单元，{@link BitmapPage} {@link TagPage} 等页面类型的基类
 * 
 */
public abstract class Page {

	private static final String TAG = DebugUtil.makeTag(Page.class);
	protected AbstractDocumentView documentView;
	public EpisodeEntity mEpisode;
	public int index;
	/**
	 * Set by the view through setBounds, and null until then; isVisible and the edge getters read
	 * it.
	 */
	protected RectF bounds;
	/**
	 * Width divided by height. It must be set before getPageHeight is used, because with 0 the
	 * float division gives infinity.
	 */
	protected float aspectRatio;
	protected boolean decodingNow;
	
	/**
	 * Each page gets its own paints from the factories below. The constructor then sizes the text
	 * and the stroke from dimension resources.
	 */
	protected final TextPaint textPaint = textPaint();
	protected final Paint fillPaint = fillPaint();
	protected final Paint strokePaint = strokePaint();
	protected final Paint bitmapPaint = new Paint();

	Page(AbstractDocumentView documentView, int index,EpisodeEntity episode) {
		this.documentView = documentView;
		this.index = index;
		this.mEpisode = episode;
		textPaint.setTextSize(documentView.getContext().getResources().getDimensionPixelSize(R.dimen.page_index_text_size));
		strokePaint.setStrokeWidth(documentView.getContext().getResources().getDimensionPixelSize(R.dimen.page_stroke_width));
	}
	
	public float getPageHeight(int targetWidth, float zoom) {
		// The height follows the width: width 1080, ratio 0.75 and zoom 2 give 1440 * 2 = 2880.
		return (targetWidth / getAspectRatio()) * zoom;
	}
	
	public float getPageWidth(int targetWidth, float zoom){
		return targetWidth * zoom;
	}

	public  float getPortraitHeight(int targetMainHeight,float zoom){
		return targetMainHeight * zoom;
	}
	
	public float getPortraitWidth(int targetMainHeight,float zoom){
		// The width follows the height: height 1600, ratio 0.75 and zoom 1 give 1200.
		return targetMainHeight * getAspectRatio() * zoom;
	}
	
	public int getTop() {
		return Math.round(bounds.top);
	}

	public int getLeft() {
		return Math.round(bounds.left);
	}

	public int getBottom() {
		return Math.round(bounds.bottom);
	}

	public int getRight() {
		return Math.round(bounds.right);
	}
	
	private Paint strokePaint(){
		final Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
	
	private Paint fillPaint() {
		final Paint paint = new Paint();
		paint.setColor(Color.rgb(171, 171, 171));
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}
	
	private TextPaint textPaint(){
		final TextPaint paint = new TextPaint();
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(float aspectRatio){
		// Only a real change triggers invalidatePageSizes on the view.
		if(this.aspectRatio != aspectRatio){
			this.aspectRatio = aspectRatio;
			documentView.invalidatePageSizes();
		}
	}
	
	public boolean isVisible(){
		boolean flag = RectF.intersects(documentView.getViewRect(), bounds);
		return flag;
	}
	
	public void setAspectRatio(int width, int height){
		// For example, 1920x1080 gives 1.78.
		setAspectRatio(width * 1f / height);
	}

	protected abstract void recycle();
	
	protected void setBounds(RectF bounds) {
		this.bounds = bounds;
	}
	
	protected void stopDecodingThisNode() {
		// Decoding is stopped only while the flag is set, and the flag is then cleared, so the
		// progress count drops exactly once.
		if (isDecodingNow()) {
			documentView.decodeService.stopDecoding(this, "stopDecodingThisNode");
			setDecodingNow(false);
		}
	}
	
	protected boolean isDecodingNow() {
		return decodingNow;
	}

	protected void setDecodingNow(boolean decodingNow) {
		DebugUtil.logVerbose(TAG, "setDecodingNow==" + decodingNow);
		// Setting the current value again returns early, so progress increases and decreases stay
		// paired.
		if (this.decodingNow == decodingNow) {
			return;
		}
		this.decodingNow = decodingNow;
		if (decodingNow) {
			documentView.progressModel.increase();
		} else {
			documentView.progressModel.decrease();
		}
	}

	public abstract void updateVisibility();

	public abstract void draw(Canvas canvas);
	
	
	public void invalidate(){
		// The default invalidate re-checks visibility; subclasses decide what that loads or frees.
		updateVisibility();
	}

	@Override
	public int hashCode() {
		// The hash uses the same index and episode fields as equals, so equal pages hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((mEpisode == null) ? 0 : mEpisode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Classes are compared exactly, so pages of different subclasses are never equal even with
		// the same index and episode.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Page other = (Page) obj;
		if (index != other.index) {
			return false;
		}
		if (mEpisode == null) {
			if (other.mEpisode != null) {
				return false;
			}
		} else if (!mEpisode.equals(other.mEpisode)) {
			return false;
		}
		return true;
	}
}
