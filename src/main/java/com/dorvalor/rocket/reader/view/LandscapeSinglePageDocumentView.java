/*
 * Shows one LandscapeGapPage at a time and turns pages by changing that page's index rather than
 * building new page objects. init needs the view's size: it creates the page, the center tap rect
 * and the scroll step, then sizes the page and jumps to pageToGoTo. onLayout and zoomChanged
 * resize the page bounds and rescale the scroll offset so the same content stays in view. Volume
 * keys, side taps and flings scroll within the page, and at the top or bottom limit they step to
 * the previous or next index.
 */
package com.dorvalor.rocket.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.ReaderModel;
import com.dorvalor.rocket.reader.event.ZoomListener;
import com.dorvalor.rocket.reader.model.CurrentPageModel;
import com.dorvalor.rocket.reader.model.DecodingProgressModel;
import com.dorvalor.rocket.reader.model.ZoomModel;
import com.dorvalor.rocket.util.DebugUtil;

public class LandscapeSinglePageDocumentView extends AbstractDocumentView implements ZoomListener {
	
	private static final String TAG = LandscapeSinglePageDocumentView.class.getSimpleName();
	
	private LandscapeGapPage currentPage;
	/**
	 * This is the minimum fling speed from ViewConfiguration, in pixels per second. In doFling, a
	 * faster vertical fling at a scroll edge turns the page.
	 */
	private int mimumFlingVelocity = 0;
	
	

	public LandscapeSinglePageDocumentView(Context context,
			ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel, ReaderModel dataModel) {
		super(context, zoomModel, progressModel, currentPageModel, dataModel);
		mimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	@Override
	protected int getBottomLimit() {
		// This is how far the page reaches below one screen: a page bottom of 1400 in a view 1080
		// high gives 320.
		return (int) (currentPage.bounds.bottom - getHeight());
	}
	
	@Override
	protected int getRightLimit(){
		// The horizontal range grows with zoom: a width of 1920 at zoom 1.5 gives 2880 - 1920 =
		// 960, and at zoom 1 it is 0.
		return (int) (getWidth() * zoomModel.getZoom()) - getWidth();
	}

	@Override
	protected void init() {
		// This runs once, and in this order. initPage must create currentPage before
		// invalidatePageSizes reads it, and invalidatePageSizes does nothing until isInitialized
		// is true.
		if(!isInitialized){
			initPage();
			initRect();
			initScrollDistance();
			isInitialized = true;
			invalidatePageSizes();
			goToPageImpl(pageToGoTo);
		}
	}
	
	private void initScrollDistance() {
		// Each volume step scrolls one screen less 10 pixels, so a strip of the previous screen
		// stays visible.
		TAPE_SCROLL_DISTANCE = getHeight() - 10;
	}
	
	@Override
	public void scrollTo(int x, int y){
		super.scrollTo(x, y);
	}
	

	private void initRect(){
		mCenterRect = new Rect();
		// The middle third of the view on each axis: taps inside it toggle the menu in
		// onSingleTape, and taps to its left or right scroll.
		mCenterRect.left = this.getWidth() * 1 / 3;
		mCenterRect.right = this.getWidth() * 2 / 3;
		mCenterRect.top = this.getHeight() * 1/3;
		mCenterRect.bottom = this.getHeight() * 2/3;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The ratio must be read before invalidatePageSizes replaces the bounds. For example, old
		// bounds 1920 wide and a new width of 1080 at zoom 1 give 0.5625, so a scroll offset of
		// 400 becomes 225.
		float scrollScaleRatio = getScrollScaleRatio();
		invalidatePageSizes();
		invalidateScroll(scrollScaleRatio);
		// This clears inZoom and refreshes the page's visibility for the new size.
		commitZoom();
	}
	
	/**
	 * 页面缩放 
	 * @param scrollScaleRatio
	 */
	private void invalidateScroll(float scrollScaleRatio) {
		DebugUtil.logVerbose(TAG, "invalidateScroll");
		if(isInitialized){
			// A running scroll animation is stopped so that it cannot overwrite the rescaled
			// offset.
			stopScroller();
			if(currentPage != null && currentPage.bounds != null){
				scrollTo((int) (getScrollX()* scrollScaleRatio), (int) (getScrollY() * scrollScaleRatio));
			}
		}
	}

	private float getScrollScaleRatio() {
		float scrollScaleRatio = 0;
		if(currentPage != null && currentPage.bounds != null){
			float zoom = zoomModel.getZoom();
			scrollScaleRatio = getWidth() * zoom / currentPage.bounds.width();
		}
		return scrollScaleRatio;
	}

	private void initPage() {
		currentPage = new LandscapeGapPage(this, pageToGoTo.index, null);
		currentPage.setAspectRatio(getWidth(), getHeight());
	}


	
	@Override
	protected Page getCurrentPage() {
		return currentPage;
	}

	@Override
	public void zoomChanged(float newZoom, float oldZoom) {
		DebugUtil.logVerbose(TAG, "zoomChanged");
		// While inZoom is set, onScrollChanged skips its visibility updates; commitZoom clears the
		// flag.
		inZoom = true;
		stopScroller();
		float ratio = newZoom / oldZoom;
		invalidatePageSizes();
		// The view center stays fixed. For example, going from zoom 1 to 2 with scroll y 0 on a
		// 1080-high view gives (0+540)*2-540 = 540.
		scrollTo((int) ((getScrollX() + (getWidth()/2)) * ratio - getWidth()/2), 
				(int)((getScrollY() + (getHeight()/2)) * ratio - getHeight()/2));
		postInvalidate();
	}

	@Override
	protected void handleVolumeDownEvent() {
		DebugUtil.logVerbose(TAG, "handleVolumeDownEvent");
		scrollNext();
	}
	
	private void scrollNext(){
		// The page turns only when the scroll sits exactly at the bottom limit. Otherwise one step
		// is animated downward for height*step/1000 ms; for example, 1080*1070/1000 gives 1155 ms.
		if(getScrollY() == getBottomLimit()){
			loadNextPage();
		}else{
			int remain = getBottomLimit() - getScrollY();
			if(remain > getHeight()){
				int step = TAPE_SCROLL_DISTANCE;
			}
			scroller.startScroll(getScrollX(),getScrollY() , 0, TAPE_SCROLL_DISTANCE, getHeight()*TAPE_SCROLL_DISTANCE/1000);
			invalidate();
		}
	}
	
	private void loadNextPage(){
		DebugUtil.logVerbose(TAG, "loadNextPage");
		// The same object is reused: the scroll resets to the top, recycle is called and the index
		// increases. The current-page model is updated from a posted runnable, so its listeners
		// hear of the change on a later message loop pass.
		if(currentPage.index < decodeService.getPageCount()){
			scrollTo(0, 0);
			this.currentPage.recycle();
			currentPage.index += 1;
			post(new Runnable() {
				
				@Override
				public void run() {
					currentPageModel.setCurrentPage(getCurrentPage());
				}
			});
			updatePageVisibility();
		}
	}
	

	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		DebugUtil.logVerbose(TAG, "onScrollChanged");
		// 手势缩放时不应该置可视化与否，加入判断的话防止在手势缩放
		// 时把应该可视的页面置为不可视
		if(!inZoom){
			// The visibility update is posted to run on a later pass of the message queue, not
			// inside the scroll callback.
			post(new Runnable() {
				
				@Override
				public void run() {
					updatePageVisibility();
				}
			});
		}
	}

	@Override
	protected void handleVolumeUpEvent() {
		DebugUtil.logVerbose("View", "handleVolumeUpEvent");
		scrollPrevious();
	}
	
	private void scrollPrevious(){
		// This mirrors scrollNext: the page turns back only at the exact top limit, and otherwise
		// one step is animated upward.
		if(getScrollY() == getTopLimit()){
			loadPreviousPage();
		}else{
			int remain = getScrollY() - getTopLimit();
			if(remain > getHeight()){
				int step = TAPE_SCROLL_DISTANCE;
			}
			scroller.startScroll(getScrollX(),getScrollY() , 0, -TAPE_SCROLL_DISTANCE, getHeight()*TAPE_SCROLL_DISTANCE/1000);
			invalidate();
		}
	}
	
	private void loadPreviousPage(){
		// Indices below 2 do not step back, so index 1 is the lowest index reached this way.
		if(this.currentPage.index > 1){
			scrollTo(0, 0);
			this.currentPage.recycle();
			this.currentPage.index -= 1;
			post(new Runnable() {
				
				@Override
				public void run() {
					currentPageModel.setCurrentPage(getCurrentPage());
				}
			});
			updatePageVisibility();
		}
	}
	
	@Override
	public void loadPreviousData(EpisodeEntity newPreviousEpisode) {}

	@Override
	public void loadNextData(EpisodeEntity newNextEpisode) {}

	@Override
	public void currentPageChanged(Page page) {
		
	}

	@Override
	public void recyle() {
		currentPage.recycle();
	}
	
	
	@Override
	public void commitZoom(){
		inZoom = false;
		if(isInitialized){
			currentPage.invalidate();
		}
	}
	
	@Override
	public boolean isPageShouldRecycle(Page page) {
		// The single page object is reused across indices, so this view never offers it for
		// recycling.
		return false;
	}
	
	@Override
	protected void updatePageVisibility(){
		currentPage.updateVisibility();
		invalidate();
	}

	@Override
	protected void goToPageImpl(Page page) {
		// A target equal to the current page (same index and episode) causes the current page to
		// be recycled first. The target must be a LandscapeGapPage or the cast throws.
		if(currentPage.equals(page)){
			currentPage.recycle();
		}
		currentPage = (LandscapeGapPage)page;
		currentPage.updateVisibility();
	}

	@Override
	protected void invalidatePageSizes() {
		if(isInitialized){
			// The page width is the view width times zoom, and its height comes from
			// getPageHeight, which is at least the view height.
			float currentZoom = zoomModel.getZoom();
			int containerWidth  = getWidth();
			float pageHeight = currentPage.getPageHeight(containerWidth, currentZoom);
			currentPage.setBounds(new RectF(0,0, containerWidth * currentZoom, pageHeight));
		}		
	}

	@Override
	public RectF getViewRect() {
		if(viewRect == null){
			// The rect is created only while viewRect is null, from the scroll offset at that
			// moment; later calls return the same object.
			viewRect = new RectF(getScrollX(), getScrollY(), getScrollX()+ getWidth(), getScrollY() + getHeight());
		}
		return viewRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DebugUtil.logVerbose(TAG, "onDraw");
		currentPage.draw(canvas);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);
		// Pinch zoom sees the event first and ends handling if it consumes it. After a zoom, the
		// last touch point is reset so the next move does not jump.
		if(multiTouchZoom != null){
			if(multiTouchZoom.onTouchEvent(event)){
				return true;
			}
			if (multiTouchZoom.isResetLastPointAfterZoom()) {
				setLastPosition(event);
				multiTouchZoom.setResetLastPointAfterZoom(false);
			}
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			DebugUtil.logVerbose(TAG, "action down");
			stopScroller();
			setLastPosition(event);
			// Two downs within 500 ms toggle the zoom controls. The time is stored only for a tap
			// outside that window, so a third quick tap is still compared with the first.
			if (event.getEventTime() - lastDownEventTime < 500) {
				// 判断是不是双击
				zoomModel.toggleZoomControls();
			} else {
				lastDownEventTime = event.getEventTime();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			DebugUtil.logVerbose(TAG, "action move");
			
			int dx = (int) (lastX - event.getX());
			int dy = (int) (lastY - event.getY());
            // Moves below the touch slop on both axes keep the old last position, so small drags
            // add up until one passes the slop.
            if (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                break;
            }
            DebugUtil.logVerbose(TAG, "move distance scroll");
            scrollBy(dx, dy);
            setLastPosition(event);
			break;
		case MotionEvent.ACTION_UP:
			DebugUtil.logVerbose(TAG, "action up");
			// The velocity is in pixels per second. The tracker is recycled and set to null so the
			// next gesture obtains a fresh one.
			velocityTracker.computeCurrentVelocity(1000);
			float xVelocity = velocityTracker.getXVelocity();
			float yVelocity = velocityTracker.getYVelocity();
			doFling(xVelocity, yVelocity);
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}
	
	private void onSingleTape(MotionEvent event) {
		DebugUtil.logVerbose(TAG, "onSingleTape");
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		boolean isInCenter = mCenterRect.contains(x, y);
		DebugUtil.logVerbose(TAG, "isInCenter==" + isInCenter);
		// Side taps scroll only while the menu is hidden, and the menu toggle is always told
		// whether the tap fell in the center.
		if(!isInCenter && !isMenuVisible){
			if(x < mCenterRect.left){
				scrollPrevious();
			}else if(x > mCenterRect.right){
				scrollNext();
			}
		}
		zoomModel.toggleMenuControls(isInCenter);
	}
	
	protected void doFling(float velocityX, float velocityY){
		// A fling with room left in its direction scrolls within the page. At an edge, a fast
		// fling turns the page: upward (negative velocity) goes to the next page. A slow fling at
		// an edge falls through to a fling clamped by the limits.
		if((velocityY < 0 && this.getScrollY() < getBottomLimit()) || 
				(velocityY > 0 && this.getScrollY() > getTopLimit())){
			scroller.fling(getScrollX(), getScrollY(), (int)-velocityX, (int)-velocityY, getLeftLimit(), getRightLimit(), getTopLimit(), getBottomLimit());
			invalidate();
		}else if(Math.abs(velocityY) > mimumFlingVelocity){
			if(velocityY < 0){
				loadNextPage();
			}else{
				loadPreviousPage();
			}
		}else{
			scroller.fling(getScrollX(), getScrollY(), (int)-velocityX, (int)-velocityY, getLeftLimit(), getRightLimit(), getTopLimit(), getBottomLimit());
			invalidate();
		}
	}

}
