/*
 * Displays a continuous strip of pages that the user scrolls through, vertically when orientation
 * is 0 and horizontally otherwise. initPages builds the pages list with a StartPage first, the
 * CurlPage images of the current episode in between and an EndPage last. invalidatePageSizes lays
 * the pages end to end, and scrolling moves the view over that strip. Touches go first to
 * multi-touch zoom, then to a GestureDetector whose tap callback pages by one screen, and to the
 * drag and fling handling in onTouchEvent. After each scroll, posted tasks refresh page visibility
 * and the current page. EndPage calls loadNextData to splice in a neighbouring episode, and
 * loadPreviousData does the same at the front.
 */
package com.dorvalor.rocket.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.ReaderModel;
import com.dorvalor.rocket.reader.model.CurrentPageModel;
import com.dorvalor.rocket.reader.model.DecodingProgressModel;
import com.dorvalor.rocket.reader.model.ZoomModel;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DebugUtil;

import java.util.LinkedList;

/**
 * View for document.
 * 
 */
@SuppressLint("ViewConstructor")
public class DocumentView extends AbstractDocumentView implements GestureDetector.OnGestureListener {
	
	private static final String TAG = DebugUtil
            .makeTag(DocumentView.class);
	
    /**
     * Most episodes whose pages the list holds at once; loading one more when episodeCount has
     * reached it first drops the episode at the opposite end.
     */
    private static final int EPISODE_CAPACITY = 5;
    /**
     * How many list positions a page may be from currentPage before isPageShouldRecycle reports
     * it; with 1, the current page and its two neighbours are kept.
     */
    private static final int PAGE_MEMORY_CAPACITY = 1;
    /**
     * Written by currentPageChanged and goToPageImpl and read by isPageShouldRecycle; volatile
     * makes a write from one thread visible to readers on another.
     */
    public volatile Page currentPage;
    private GestureDetector mDetector;
    /**
     * Aspect ratio given to the StartPage and EndPage; initEdgePageAspectRatio must set it before
     * initPages reads it.
     */
    private float aspectRatioForEdgePage;
    
    public AlbumPermissionModel mPermissonModel;
    
    public final LinkedList<Page> pages = new LinkedList<Page>();
    
    /** tape scroll duration. (in ms) */
    protected int TAPE_SCROLL_DURATION = 1000;
    
    /**
     * Episodes whose pages are in the list; initPages accounts for one, and each load adds one
     * after possibly dropping one at capacity.
     */
    private int episodeCount = 1;
    
    /**
     * While true, the next invalidatePageSizes skips updatePageVisibility and clears the flag, so
     * the relayout after init or after splicing an episode does not judge visibility before the
     * view is scrolled to its new position.
     */
    private boolean isInitializePage = true;
    /**
     * View size captured in init and reused for the aspect ratio of every CurlPage, including
     * those added later by loadNextData and loadPreviousData.
     */
    int width;
    int height;
    
    public DocumentView(Context context, ZoomModel zoomModel,
            DecodingProgressModel progressModel, CurrentPageModel currentPageModel,
            ReaderModel dataModel, AlbumPermissionModel permissionModel) {
        super(context, zoomModel, progressModel, currentPageModel, dataModel);
        mDetector = new GestureDetector(context,this);
        mPermissonModel = permissionModel;
    }
    
    /**
     * Marks the middle third of the view on each axis as the tap area that toggles the menu; for a
     * 900 by 1500 view it spans x 300 to 600 and y 500 to 1000. It needs a laid-out view, since it
     * reads getWidth and getHeight.
     */
    public void initRect(){
    	mCenterRect = new Rect();
    	Log.e("tag",getWidth()+"======"+getHeight());
    	mCenterRect.left = getWidth()/3;
    	mCenterRect.right = getWidth()*2/3;
    	mCenterRect.top = getHeight()/3;
    	mCenterRect.bottom = getHeight()*2/3;
    }

    protected void init() {
    	DebugUtil.logVerbose(TAG, "init");
        if (!isInitialized) {
            width = getWidth();
            height = getHeight();
            
            // calculate the edge page aspect ratio first 
            initEdgePageAspectRatio();
            initPages();
            initRect();
            initTapeDistance();

            // isInitialized is set before invalidatePageSizes, which returns early otherwise, and
            // goToPageImpl runs last because it scrolls to page bounds that layout has just
            // computed.
            isInitialized = true;
            invalidatePageSizes();
            goToPageImpl(pageToGoTo);
        }
        
    }

    /**
     * Init the pages and wrap the image with the first page and the last page.
     * 
     * setup start page
     * setup inner image pages
     * setup end page.
     */
    protected void initPages() {
        // With 3 decoded pages the list holds 5 entries: CurlPages are indexed from 0, while both
        // edge pages take index -1 and carry the previous and the next episode.
        StartPage firstPage = new StartPage(this,-1,dataModel.getPreEpisode(),mPermissonModel);
        firstPage.setTipsText(getContext().getResources().getString(R.string.page_loading));
        pages.addFirst(firstPage);
        firstPage.setAspectRatio(aspectRatioForEdgePage);
        for (int i = 1; i <= decodeService.getPageCount(); i++) {
            Page curlPage = new CurlPage(this, i - 1,dataModel.getCurrentEpisode());
            curlPage.setAspectRatio(width, height);
            pages.add(curlPage);
        }
        EndPage endPage = new EndPage(this, -1,dataModel.getNextEpisode(),mPermissonModel);
        endPage.setAspectRatio(aspectRatioForEdgePage);
        endPage.setTipsText(getContext().getResources().getString(R.string.page_loading));
        pages.addLast(endPage);
        
        dataModel.notifyDataSetChanged();
    }
    
    /**
     * Get aspect ratio for the start/end page.
     */
    private void initEdgePageAspectRatio() {
        // The two values are reciprocals of each other, one for each reading axis.
        if (orientation == 0) {
            aspectRatioForEdgePage = 5.0F;
        } else {
            aspectRatioForEdgePage = 0.2F;
        }
    }
    
    /**
     * One tap scrolls a full screen along the reading direction.
     */
    private void initTapeDistance() {
        if (orientation == 0) {
            TAPE_SCROLL_DISTANCE = getHeight();
        } else {
            TAPE_SCROLL_DISTANCE = getWidth();
        }
    }

    protected void goToPageImpl(Page targetPage) {
    	
    	// targetPage must be in the list, because indexOf returns -1 otherwise and get(-1) throws.
    	// Only the reading axis keeps an offset; the other is reset to 0.
    	int index = pages.indexOf(targetPage);
    	DebugUtil.logVerbose(TAG, "go to page index=="+index);
    	if (orientation == 0) {
           scrollTo(0, pages.get(index).getTop());
        } else {
            scrollTo(pages.get(index).getLeft(), 0);
        }
    	
    	currentPage = targetPage;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	
    	DebugUtil.logVerbose(TAG, "onScrollChanged");
    	
    	// Posted so it runs after the current scroll has been applied; the first visible page
    	// becomes the model's current page unless it is a StartPage or EndPage.
    	post(new Runnable() {
			
			@Override
			public void run() {
		    	
		    	Page done_currentPage = getCurrentPage();
		    	
		    	DebugUtil.logVerbose("CurrentPage", "currentPage==null"+(done_currentPage==null?"currentPage is null":done_currentPage.index));
		    	
		    	if (!(done_currentPage instanceof StartPage) && !(done_currentPage instanceof EndPage))
		    		 currentPageModel.setCurrentPage(done_currentPage);
		    }
		});
    	// Visibility is not refreshed while a zoom is in progress; commitZoom clears inZoom so
    	// later scrolls resume the updates.
    	if (!inZoom) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePageVisibility();
                }
            });
    	}
    }
    
    /**
     * Lets each page recompute its visibility, which is where EndPage starts loading the next
     * episode, then redraws.
     */
    protected void updatePageVisibility() {
    	
        for (Page page : pages) {
            page.updateVisibility();
        }
        
        invalidate();
    	
    }
	
	@Override
	public void commitZoom() {
		for (Page page : pages) {
			DebugUtil.logVerbose(TAG, "commitZoom invoked");
			page.invalidate();
		}
		
		inZoom = false;
	}
	
	@Override
	public Page getCurrentPage() {
		// Returns the first visible page in list order, so when two pages share the screen the
		// earlier one wins; null when none is visible.
		for (Page page : pages) {
			if(page.isVisible()){
				return page;
			}
		}
		
		return null;
	}

	@Override
	public void zoomChanged(float newZoom, float oldZoom) {
		
		inZoom = true;
        stopScroller();
        // Keeps the point at the view centre fixed: with scrollX 100, width 400 and zoom going
        // from 1 to 2, the centre at content x 300 moves to 600, so the new scrollX is 600 minus
        // 200, i.e. 400.
        float ratio = newZoom / oldZoom;
        invalidatePageSizes();
        scrollTo((int) ((getScrollX() + getWidth() / 2) * ratio - getWidth() / 2),
                 (int) ((getScrollY() + getHeight() / 2) * ratio - getHeight() / 2));
        postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		// A gesture consumed by multi-touch zoom stops here; once zoom ends, the last point is
		// reset so the next move does not jump by the distance the fingers travelled while
		// zooming.
		if (multiTouchZoom != null) {
			if (multiTouchZoom.onTouchEvent(ev)) {
				return true;
			} else if (multiTouchZoom.isResetLastPointAfterZoom()) {
				setLastPosition(ev);
				multiTouchZoom.setResetLastPointAfterZoom(false);
			}
		}
		
		// The detector sees every event, but its result matters only at ACTION_UP, where
		// onSingleTapUp returns true for a tap and onFling returns false, so only releases that
		// are not taps fling.
		boolean result = mDetector.onTouchEvent(ev);
		
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			DebugUtil.logVerbose(TAG, "action down");
			stopScroller();
			setLastPosition(ev);
			// A second down within 500 ms of the recorded one toggles the zoom controls and leaves
			// lastDownEventTime unchanged.
			if (ev.getEventTime() - lastDownEventTime < 500L) {
				zoomModel.toggleZoomControls();
			} else {
				lastDownEventTime = ev.getEventTime();
			}
				
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (lastX - ev.getX());
			int dy = (int) (lastY - ev.getY());
			// Moves under mTouchSlop leave lastX and lastY in place so small steps add up: with
			// slop 8 and three 3-pixel moves, the third gives dy 9 and scrolls by 9.
			if (Math.abs(dx) >= mTouchSlop || Math.abs(dy) >= mTouchSlop) {
				scrollBy(dx, dy);
				setLastPosition(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		    
			// 1000 gives velocities in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float xVelocity = velocityTracker.getXVelocity();
			float yVelocity = velocityTracker.getYVelocity();
			Log.e("tag","result==="+result);
			
			if(!result)
				doFling(xVelocity, yVelocity);
			
			// The tracker is released at the end of each gesture and obtained again on the next
			// touch.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
        // Always true so the view keeps receiving the rest of the gesture.
        return true;
	}
	
	protected void doFling(float xVelocity,float yVelocity){
		
		// Velocities are negated because the scroll offset moves opposite to the finger: a
		// downward swipe lowers scrollY. The limits keep the fling inside the strip.
		scroller.fling(getScrollX(), getScrollY(), (int) -xVelocity, (int) -yVelocity,
                getLeftLimit(), getRightLimit(), getTopLimit(), getBottomLimit());
		invalidate();
		
	}
	
	protected void scrollNext() {
		
		DebugUtil.logVerbose(TAG, "scrollNext");
		
	        // In orientation 0 the strip is vertical, so one step moves scrollY by a full view
	        // height; otherwise scrollX moves by a full width. startScroll is relative to the
	        // current offset.
	        if (orientation == 0) {
	        	Log.e("tag","横屏===="+TAPE_SCROLL_DISTANCE);
	        	Log.e("tag",getScrollX()+"====横屏===="+getScrollY());
	            scroller.startScroll(getScrollX(), getScrollY(), 0, TAPE_SCROLL_DISTANCE,
	                    TAPE_SCROLL_DURATION);
	        } else {
	        	Log.e("tag","竖屏===="+TAPE_SCROLL_DISTANCE);
	            scroller.startScroll(getScrollX(), getScrollY(), TAPE_SCROLL_DISTANCE, 0,
	                    TAPE_SCROLL_DURATION);
	        }
	        invalidate();
		
	}
	
	protected void scrollPrevious() {
		
		DebugUtil.logVerbose(TAG, "scrollPrevious");
		// Mirror of scrollNext with a negative step.
		if (orientation == 0) {
    		scroller.startScroll(getScrollX(), getScrollY(), 0, -TAPE_SCROLL_DISTANCE,
                    TAPE_SCROLL_DURATION);	
		}else{
			 scroller.startScroll(getScrollX(), getScrollY(), -TAPE_SCROLL_DISTANCE, 0,
	                    TAPE_SCROLL_DURATION);
		}
		invalidate();
	}
	
	protected int getBottomLimit() {
        // Along the reading axis the limit is the end of the last page minus one screen, e.g.
        // strip bottom 5000 and height 1000 give 4000; across it, the extra size from zoom, e.g.
        // height 1000 at zoom 1.5 gives 500.
        return orientation == 0 ? (int) pages.get( pages.size()-1).bounds.bottom- getHeight()
                : (int) (getHeight() * zoomModel.getZoom()) - getHeight();
    }

   protected int getRightLimit() {
        // Same rule as getBottomLimit with the axes swapped.
        return orientation == 0 ? (int) (getWidth() * zoomModel.getZoom()) - getWidth()
                : (int) pages.get(pages.size()-1).bounds.right- getWidth();
    }
   
   /** 
    * Returns the visible rectangle in scroll coordinates; it is created once and then reused.
    */
   @Override
   public RectF getViewRect() {
	   
	   if (viewRect == null)
		   viewRect = new RectF(getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight());

       return viewRect;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      
	   super.onDraw(canvas);
	   DebugUtil.logVerbose("View", "onDraw");
       for (Page page : pages) {
    	   page.draw(canvas);
       }
       
   }
   
   @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The ratio must be read before invalidatePageSizes replaces the bounds it compares with;
		// commitZoom then redraws the pages at their new sizes.
		float ratio = getScrollScaleRatio();
        invalidatePageSizes();
        invalidateScroll(ratio);
        commitZoom();
	}

	@Override
    protected void invalidatePageSizes() {
		
		if (!isInitialized) {
            return;
        }
		// Pages are stacked along the reading axis, each starting where the previous one ended:
		// heights 200, 1500 and 1500 give tops 0, 200 and 1700. Across that axis each page spans
		// the view size times zoom.
		float offset = 0;
		float widthOffset = 0;
        int viewWidth = getWidth();
        float zoom = zoomModel.getZoom();
        if (orientation == 0) {

            // Invalidate the page bounds

            for (int i = 0; i < pages.size(); ++i) {
                Page page = pages.get(i);
                float pageHeight = page.getPageHeight(viewWidth, zoom);
                page.setBounds(new RectF(0, offset, viewWidth * zoom, pageHeight + offset));
                offset += pageHeight;
            }
        }else{
        	for (int i = 0; i < pages.size(); ++i) {
                Page page = pages.get(i);
                float pageWidth = page.getPortraitWidth(getHeight(), zoom);
                page.setBounds(new RectF(widthOffset, 0, pageWidth + widthOffset, getHeight() * zoom));
                widthOffset += pageWidth;
            }
        }
		if(!isInitializePage) updatePageVisibility();
		else isInitializePage = false;
		
	}
	
	private void invalidateScroll(float ratio) {
		if (!isInitialized) {
            return;
        }
		
        stopScroller();
        Page page;
        // Returns without scrolling while the first page has no bounds; otherwise both offsets are
        // scaled, so a ratio of 2 turns scrollY 300 into 600.
        if(pages.size()>0) {
        	page = pages.get(0);
            if (page == null || page.bounds == null) {
                return; // Page bounds not computed yet
            }
        }

        scrollTo((int) (getScrollX() * ratio), (int) (getScrollY() * ratio));
	}
	
	private float getScrollScaleRatio() {
        float ratio = 0.0f;
        if (isInitialized) {
            Page page = pages.get(0);
            if (page == null || page.bounds == null) {
                return ratio; // Page bounds not computed yet
            }
            float zoom = zoomModel.getZoom();
            // Ratio of the zoomed view size to the first page's current size
            ratio = (orientation == 0) ? getWidth() * zoom / page.bounds.width()
                    : getHeight() * zoom / page.bounds.height();
        }
        return ratio;
    }
	
	/**
	 * Releases every page's resources; the pages stay in the list.
	 */
	public void recyle() {
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).recycle();
		}
	}

	public void handleVolumeUpEvent() {
			DebugUtil.logVerbose(TAG, "handleVolumeUpEvent");
			scrollPrevious();
	}

	public void handleVolumeDownEvent() {
		DebugUtil.logVerbose("View", "handleVolumeDownEvent");
			scrollNext();
	}

	public void loadPreviousData(EpisodeEntity newPreviousEpisode) {
		stopScroller();
		DebugUtil.logVerbose(TAG, "loadPreviousData");
		LinkedList<Page> tempList = new LinkedList<Page>();
		
		// Mirror of loadNextData at the front: at capacity the episode of the last image page,
		// just before EndPage, is dropped whole and becomes the next episode.
		if (this.episodeCount == EPISODE_CAPACITY) {
			Page page = pages.get(pages.size()-2);
			for (Page item : pages) {
				if (page.mEpisode.equals(item.mEpisode))
					tempList.add(item);
			}
			
			pages.removeAll(tempList);
			episodeCount--;
			dataModel.setNextEpisode(page.mEpisode);
			((EndPage)pages.getLast()).setEpisode(page.mEpisode);
		}
		
		tempList.clear();
		// Builds CurlPages, indexed from 0, for the episode held as previous and inserts them
		// right after StartPage; getLast below needs at least one of them.
		for (int i=0;i < dataModel.getPreEpisode().page;i++) {
			Page page = new CurlPage(this,i,dataModel.getPreEpisode());
            page.setAspectRatio(width, height);
            tempList.add(page);
		}
		
		DebugUtil.logVerbose(TAG, "temp list size=="+tempList.size());
		
		// The last inserted page adjoins the content already in the list, so scrolling to it
		// leaves the reader on the page right before that content.
		final Page firstImagePage = tempList.getLast();
		pages.addAll(1, tempList);
		DebugUtil.logVerbose(TAG, "page count=="+pages.size());
		episodeCount++;
		dataModel.setPreEpisode(newPreviousEpisode);
		((StartPage)pages.getFirst()).setEpisode(newPreviousEpisode);
		// Keeps the relayout from judging visibility at the old offset; the scroll below moves to
		// the new position.
		isInitializePage = true;
		invalidatePageSizes();
		DebugUtil.logVerbose(TAG, "firstImagePage top=="+firstImagePage.getTop());
		scrollToCurrentPosition(firstImagePage);
		dataModel.notifyDataSetChanged();
	}
	
	private void scrollToCurrentPosition(final Page firstImagePage){
		
		// Aligns the page's leading edge with the view on the reading axis and resets the other
		// offset to 0.
		if(orientation==0)
			scrollTo(0, firstImagePage.getTop());
		else
			scrollTo(firstImagePage.getLeft(), 0);
		
	}
	
	public void loadNextData(EpisodeEntity newNextEpisode){
		stopScroller();
		
		DebugUtil.logVerbose(TAG, "loadNextData");
		LinkedList<Page> tempList = new LinkedList<Page>();
		// At capacity the episode of the first image page, right after StartPage, is removed whole
		// and becomes the previous episode.
		if (this.episodeCount == EPISODE_CAPACITY) {
			Page page = pages.get(1);
			for (Page item : pages) {
				if (page.mEpisode.equals(item.mEpisode))
					tempList.add(item);
			}
			
			pages.removeAll(tempList);
			episodeCount--;
			dataModel.setPreEpisode(page.mEpisode);
			((StartPage)pages.getFirst()).setEpisode(page.mEpisode);
		}
		
		tempList.clear();
		
		DebugUtil.logVerbose(TAG, "dataModel.getNextEpisode()==null is"+(dataModel.getNextEpisode()==null));
		// The episode held as next is the one just loaded; its pages go right before EndPage, and
		// newNextEpisode then takes its place as next.
		for (int i=0;i < dataModel.getNextEpisode().page;i++) {
			Page page = new CurlPage(this,i,dataModel.getNextEpisode());
            page.setAspectRatio(width, height);
            tempList.add(page);
		}
		
		// getFirst needs at least one new page; the view scrolls to it, opening the new episode.
		final Page nextFirstPage = tempList.getFirst();
		pages.addAll(pages.size()-1,tempList);
		
		episodeCount++;
		dataModel.setNextEpisode(newNextEpisode);
		((EndPage)pages.getLast()).setEpisode(newNextEpisode);
		isInitializePage = true;
		invalidatePageSizes();
		scrollToCurrentPosition(nextFirstPage);
		dataModel.notifyDataSetChanged();
		
	}

	@Override
	public void currentPageChanged(Page page) {

		if(page.mEpisode!=null)
		DebugUtil.logVerbose("CurrentPage", "current page changed=="+page.index+" order=="+page.mEpisode.orderNumber);
		currentPage = page;
	}

	@Override
	public boolean isPageShouldRecycle(Page page) {
		// A page is reported for recycling when more than PAGE_MEMORY_CAPACITY positions from
		// currentPage: with the current page at 5, pages 4 to 6 stay and pages 3 and 7 are
		// reported.
		int currentPageIndex = pages.indexOf(currentPage);
		int tempPageIndex = pages.indexOf(page);
		return Math.abs(currentPageIndex-tempPageIndex)>PAGE_MEMORY_CAPACITY;
	}


	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here does not stop the detector from reporting later taps, flings and
		// scrolls.
		return false;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Returns false so that at ACTION_UP onTouchEvent runs its own fling.
		zoomModel.toggleMenuControls(false);
		return false;
	}


	@Override
	public void onLongPress(MotionEvent e) {
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Returning false leaves dragging to the ACTION_MOVE branch of onTouchEvent.
		zoomModel.toggleMenuControls(false);
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {
	}


	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		DebugUtil.logVerbose(TAG, "onSingleTapUp");
		// Raw screen coordinates are tested against mCenterRect. A tap outside it with the menu
		// hidden pages back when left of the centre third and forward when right of it: with width
		// 900, x 100 goes back and x 700 goes forward. Taps above or below the centre in the
		// middle column do not page.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		boolean isInCenter = mCenterRect.contains(x, y);
		DebugUtil.logVerbose(TAG, "isInCenter==="+isInCenter);
		if(!isInCenter&&!isMenuVisible){
			if(x<mCenterRect.left)
				scrollPrevious();
			else if(x>mCenterRect.right)
				scrollNext();
		}
		// The menu toggle gets true for a centre tap and false otherwise.
		zoomModel.toggleMenuControls(isInCenter);
		
		return true;
	}

}
