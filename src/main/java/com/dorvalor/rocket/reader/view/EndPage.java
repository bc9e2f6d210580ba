/*
 * Serves as the tail of the DocumentView strip. When it scrolls into view it either shows a tip or
 * loads its episode and has the view append that episode's pages. updateVisibility acts once per
 * visit, with the isVisible field recording that the visit was handled. Leaving the view resets
 * that field and the permission model's request flag. Loading goes through decodeService with a
 * callback, and the outcome is applied through documentView.post on the view's UI thread.
 */
package com.dorvalor.rocket.reader.view;

import android.database.Cursor;

import com.dorvalor.rocket.R;
import com.dorvalor.rocket.VerticalReaderActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.DecodeService;
import com.dorvalor.rocket.util.AlbumPermissionModel;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.NetworkUtils;

/**
 * The last page, showing information such as that there is no next page.
 *
 */
public class EndPage extends TagPage {
    private static final String TAG = DebugUtil
            .makeTag(EndPage.class);

    EndPage(DocumentView documentView, int index, EpisodeEntity episode,AlbumPermissionModel permisson) {
        super(documentView, index, episode,permisson);

    }

    @Override
    public void updateVisibility() {
        if (isVisible()) {
            // Already visible: the next episode has been requested for this visit.
            if (isVisible) {
                return;
            }
            	
            	isVisible = true;
            	
            	// An episode with downloadState other than 5, orderNumber of at least 2 and unLock
            	// other than 1 is not loaded, and the tip depends on connectivity. The view's
            	// context must be a VerticalReaderActivity, or the cast throws.
            	if(mEpisode != null && mEpisode.downloadState != 5 
        				&& mEpisode.orderNumber >= 2 && mEpisode.unLock != 1) {
            		VerticalReaderActivity mCallbackRef = (VerticalReaderActivity) documentView.getContext();
            		boolean isConnected = NetworkUtils.isConnected(mCallbackRef.getApplicationContext());
        			if (isConnected) {
        				setTipsText(documentView.getResources()
        						.getString(R.string.read_tips_no_permission));
        			} else
        				setTipsText(documentView.getResources()
        						.getString(R.string.read_tips_no_network));
            	} else
            		loadNextPage();
        } else {
            // Cleanup if page has been visible
            if (isVisible) {
            	// Cleared on leaving so the next visit runs the checks again.
            	mPermissonModel.isRequestSuccess = false;
                isVisible = false;
            }
        }
    }
    
    private void loadNextPage(){
    	// With no episode the tip reports none; the decoding flag keeps a second load from
    	// starting while one is running.
    	if (mEpisode == null) {
        	setTipsText(documentView.getResources()
					.getString(R.string.read_tips_next_none));
        	setDecodingNow(false);
		}else if(!isDecodingNow()){
			setDecodingNow(true);
			
			setTipsText(documentView.getResources()
					.getString(R.string.page_loading));
			
			documentView.decodeService.loadEpisodeData(this, mEpisode, new DecodeService.LoadDataCallback() {
				
				@Override
				public void loadDataComplete(boolean isSuccess) {
					
					// getNextEpisode runs before posting, so its database query happens on the
					// callback's thread; loadNextData then splices the pages on the UI thread, and
					// the flag is cleared afterwards.
					if (isSuccess) {
						final EpisodeEntity newEpisode = getNextEpisode(mEpisode);
						documentView.post(new Runnable() {
							
							@Override
							public void run() {
								documentView.loadNextData(newEpisode);
								setDecodingNow(false);
							}
						});
					}else{
						DebugUtil.logVerbose(TAG, "fail get next data");
						documentView.post(new Runnable() {
							
							@Override
							public void run() {
								// The flag is cleared after the failure tip, so a later visit can
								// start a new load.
								tipsText = documentView.getResources().getString(R.string.page_loading_fail);
								documentView.invalidate();
								setDecodingNow(false);
							}
						});
						
					}
					
				}
			});
		}
    	
    }
    
    private EpisodeEntity getNextEpisode(EpisodeEntity currentEpisode){

		// Looks up the episode right after this one in the same album: orderNumber 4 in album 12
		// gives the filter _order=5 and album_id=12, limited to one row. If parsing throws, the
		// error is logged and null is returned; the cursor is closed either way.
		Cursor previousCursor = DbService.queryLimit(documentView.getContext(), "episode",
				null, "_order="+(currentEpisode.orderNumber+1)+
				" and album_id="+currentEpisode.albumId, null, "_order ASC", "1");
		previousCursor.moveToFirst();
		try {
			return EpisodeEntity.parseEpisodeEntity(previousCursor);
		} catch (Exception e) {
			DebugUtil.logError(TAG, e.toString(), e);
		}finally{
			previousCursor.close();
		}	
		
		return null;
	}
}
