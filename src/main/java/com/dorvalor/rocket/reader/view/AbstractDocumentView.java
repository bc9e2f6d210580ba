package com.dorvalor.rocket.reader.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.DecodeService;
import com.dorvalor.rocket.reader.ReaderModel;
import com.dorvalor.rocket.reader.event.CurrentPageListener;
import com.dorvalor.rocket.reader.event.ZoomListener;
import com.dorvalor.rocket.reader.model.CurrentPageModel;
import com.dorvalor.rocket.reader.model.DecodingProgressModel;
import com.dorvalor.rocket.reader.model.ZoomModel;

/**
 * The reader's scrolling page view, the state and the moves that its vertical strip
 * ({@link DocumentView}) and its single-page form ({@link LandscapeSinglePageDocumentView})
 * share: the models, the decode service, the scroll held within the limits, fling and tap
 * scrolling by the scroller, and pinch zoom into the zoom model. The view listens to its zoom
 * and current-page models from the start. It lays its pages out (init) at its first layout,
 * when it has a size.
 */
public abstract class AbstractDocumentView extends View implements ZoomListener, CurrentPageListener {

	public final ZoomModel zoomModel;
	public final DecodingProgressModel progressModel;
	public final CurrentPageModel currentPageModel;
	public final ReaderModel dataModel;
	public DecodeService decodeService;

	/** 0: pages stacked top to bottom; any other value: side by side, left to right. */
	public int orientation;
	/** While the menu shows, taps beside the middle of the page do not turn it. */
	public boolean isMenuVisible;

	protected final Scroller scroller;
	protected VelocityTracker velocityTracker;
	protected final MultiTouchZoom multiTouchZoom;
	/** The visible part in content coordinates; made again after each scroll. */
	protected RectF viewRect;
	/** The middle of the view, where a tap toggles the menu. */
	protected Rect mCenterRect;
	protected boolean isInitialized;
	/** True from a zoom change until it is committed. */
	protected boolean inZoom;
	protected float lastX;
	protected float lastY;
	protected long lastDownEventTime;
	protected final int mTouchSlop;
	/** The page to show first, set by goToPage before the first layout. */
	protected Page pageToGoTo;
	/** How far a tap or a volume key scrolls. */
	protected int TAPE_SCROLL_DISTANCE;

	public AbstractDocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel, ReaderModel dataModel) {
		super(context);
		this.zoomModel = zoomModel;
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
		this.dataModel = dataModel;
		// Runs the fling and tap scrolls; computeScroll reads it frame by frame.
		scroller = new Scroller(context);
		// How far a finger must move before the touch counts as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		multiTouchZoom = new MultiTouchZoom(context);
		// From here on both models hold this view and dispatch to it.
		zoomModel.addEventListener(this);
		currentPageModel.addEventListener(this);
	}

	/**
	 * Pages are decoded by the service, which learns this view as the one it works for.
	 */
	public void setDecodeService(DecodeService decodeService) {
		this.decodeService = decodeService;
		// The field is set before the service learns the view.
		decodeService.setContainerView(this);
	}

	/**
	 * Shows the page (one equal to a page of the view): now if the view is laid out, else at its
	 * first layout.
	 */
	public void goToPage(Page page) {
		if (isInitialized) {
			goToPageImpl(page);
		} else {
			pageToGoTo = page;
		}
	}

	protected abstract void init();

	protected abstract void goToPageImpl(Page page);

	protected abstract Page getCurrentPage();

	protected abstract void invalidatePageSizes();

	protected abstract void updatePageVisibility();

	public abstract RectF getViewRect();

	public abstract boolean isPageShouldRecycle(Page page);

	public abstract void loadPreviousData(EpisodeEntity newPreviousEpisode);

	public abstract void loadNextData(EpisodeEntity newNextEpisode);

	public abstract void recyle();

	protected abstract void handleVolumeUpEvent();

	protected abstract void handleVolumeDownEvent();

	protected abstract int getBottomLimit();

	protected abstract int getRightLimit();

	/**
	 * The default limits keep the scroll from going left of or above the first page.
	 */
	protected int getLeftLimit() {
		return 0;
	}

	protected int getTopLimit() {
		return 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Called on every layout pass, not only the first, so init runs again after a size change.
		init();
	}

	/**
	 * Scrolls, held within the limits of the laid-out pages.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Before init the limits are not known, so the scroll is taken as given.
		if (isInitialized) {
			// With limits 0 to 1200, a scroll to 1500 stops at 1200 and one to -40 at 0.
			x = Math.max(getLeftLimit(), Math.min(x, getRightLimit()));
			y = Math.max(getTopLimit(), Math.min(y, getBottomLimit()));
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Dropped so the next getViewRect builds it for the new scroll.
		viewRect = null;
	}

	@Override
	public void computeScroll() {
		// Each frame of a fling or tap scroll goes through scrollTo and so stays within the
		// limits; postInvalidate asks for the next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	protected void stopScroller() {
		// Stops a running fling or tap scroll where it is.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	protected void setLastPosition(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
	}

	/**
	 * Pinch zoom: while two fingers pinch, the zoom model follows their spread and the view
	 * takes the touches; when they let go the zoom is committed, and the next single-finger move
	 * starts from where that finger is then.
	 */
	protected class MultiTouchZoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private final ScaleGestureDetector detector;
		private boolean resetLastPointAfterZoom;

		MultiTouchZoom(Context context) {
			detector = new ScaleGestureDetector(context, this);
		}

		/** True while the event belongs to a pinch. */
		public boolean onTouchEvent(MotionEvent ev) {
			detector.onTouchEvent(ev);
			// Two fingers count even before the detector starts a scale, so the first moves of a
			// pinch are kept from scrolling.
			return detector.isInProgress() || ev.getPointerCount() > 1;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The spread multiplies the zoom: at 2, a factor of 1.1 gives 2.2; the model keeps it
			// within 1 to 4.
			zoomModel.setZoom(zoomModel.getZoom() * detector.getScaleFactor());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// The commit sends its layout event only if the pinch changed the zoom.
			zoomModel.commit();
			// Otherwise the finger left after a pinch would jump the page by its distance from the
			// last recorded point.
			resetLastPointAfterZoom = true;
		}

		public boolean isResetLastPointAfterZoom() {
			return resetLastPointAfterZoom;
		}

		public void setResetLastPointAfterZoom(boolean resetLastPointAfterZoom) {
			this.resetLastPointAfterZoom = resetLastPointAfterZoom;
		}
	}
}
