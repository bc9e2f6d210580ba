/*
 * Events a ConsumeAndDownloadTask reports to its owner; DownloadService implements them to update
 * its queues, broadcasts and notifications.
 */
package com.dorvalor.rocket.service;

public interface TaskCallback {
	
	public  void taskStarted(ConsumeAndDownloadTask task);
	
	public  void taskCanceled(ConsumeAndDownloadTask task);

	public  void taskDownloading(ConsumeAndDownloadTask task);
	
	public  void taskFinished(ConsumeAndDownloadTask task);
	
	public  void taskStartFailed(ConsumeAndDownloadTask task);
	
	public void taskFailed(ConsumeAndDownloadTask task);

}
