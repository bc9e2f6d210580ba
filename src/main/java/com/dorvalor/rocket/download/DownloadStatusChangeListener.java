/*
 * Receives a DownloadItem once its download has finished or failed.
 */
package com.dorvalor.rocket.download;

public interface DownloadStatusChangeListener {
	
	void onDownloadFinish(DownloadItem item);
	
	
	void onDownloadError(DownloadItem item);

}
