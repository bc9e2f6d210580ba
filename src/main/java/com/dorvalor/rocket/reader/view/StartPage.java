/*
 * Placed before an episode's content, this page acts when it scrolls into view: it either shows a
 * tip or loads the episode's data and hands the episode ordered before it to the document view.
 * The isVisible flag makes it act once per entry into view; leaving view clears that flag and the
 * permission model's success flag. Loading goes through the decode service, with the decoding flag
 * blocking a second request, and the result is posted back to the view.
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

public class StartPage extends TagPage {

	private static final String TAG = DebugUtil.makeTag(StartPage.class);

	StartPage(DocumentView documentView, int index, EpisodeEntity episode, AlbumPermissionModel permissonModel) {
		super(documentView, index, episode, permissonModel);
	}
	@Override
	public void updateVisibility() {
		DebugUtil.logVerbose(TAG, "updateVisibility");
		if (isVisible()) {
			// Already visible: the previous episode has been requested for this visit.
			if (isVisible) {
				return;
			}
			isVisible = true;
			
			// Loading goes ahead only when the episode is null, has downloadState 5 or has unLock
			// 1. Otherwise a tip is shown, chosen by network state.
			if( mEpisode != null && mEpisode.downloadState != 5 && mEpisode.unLock != 1){
				// The view's context must be a VerticalReaderActivity for this cast.
				VerticalReaderActivity mCallbackRef = (VerticalReaderActivity) documentView.getContext();
				boolean hasNet = NetworkUtils.isConnected(mCallbackRef.getApplicationContext());
				if(hasNet){
					setTipsText(documentView.getResources().getString(R.string.read_tips_no_permission));
				}else{
					setTipsText(documentView.getResources().getString(R.string.read_tips_no_network));
				}
			}else{
				loadPreviousPage();
			}
			
		} else if (isVisible) {
			mPermissonModel.isRequestSuccess = false;
			isVisible = false;
		}
	} 
	
	private void loadPreviousPage(){
		
		// With no episode, a "none" tip is shown and the decoding flag is cleared.
		if(mEpisode == null){
			setTipsText(documentView.getResources().getString(R.string.read_tips_previous_none));
			documentView.invalidate();
			setDecodingNow(false);
		} else if(isDecodingNow()){
			DebugUtil.logVerbose(TAG, "decoding now return");
 		} else {
			// The flag is set before the request, so another visibility pass during loading stops
			// at the isDecodingNow check.
			setDecodingNow(true);
			setTipsText(documentView.getResources().getString(R.string.page_loading));
			documentView.decodeService.loadEpisodeData(this, mEpisode, new DecodeService.LoadDataCallback() {
				@Override
				public void loadDataComplete(boolean success) {
					DebugUtil.logVerbose(TAG, "loadDataComplete");
					if (success) {
						// The database lookup runs wherever the callback is invoked; the handoff
						// to the view and the flag reset are posted to the view's queue.
						final EpisodeEntity newEpisode = getPreviousEpisode(mEpisode);
						documentView.post(new Runnable() {
							@Override
							public void run() {
								documentView.loadPreviousData(newEpisode);
								setDecodingNow(false);
							}
						});
					} else {
						DebugUtil.logVerbose(TAG, "fail get previous data");
						documentView.post(new Runnable() {
							@Override
							public void run() {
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

	private EpisodeEntity getPreviousEpisode(EpisodeEntity episode) {
		// This selects the episode with the next lower order in the same album, limited to one
		// row: order 7 in album 3 queries _order=6 and album_id=3. A parse error is logged and
		// null is returned.
		Cursor cursor = DbService.queryLimit(documentView.getContext(), "episode", null, "_order="
				+ (episode.orderNumber - 1) + " and album_id=" + episode.albumId, null, "_order ASC", "1");
		cursor.moveToFirst();
		try {
			return EpisodeEntity.parseEpisodeEntity(cursor);
		} catch (Exception e) {
			DebugUtil.logError(TAG, e.toString(), e);
		} finally {
			cursor.close();
		}
		return null;
	}
}
