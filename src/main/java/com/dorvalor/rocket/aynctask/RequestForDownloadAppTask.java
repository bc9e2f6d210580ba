/*
 * Sends a download request for the first Integer parameter on a background thread and returns no
 * result.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.network.NetApi;

/**
 * 请求下载
 */
public class RequestForDownloadAppTask extends AsyncTask<Integer, Void, Void> {
		
	@Override
	protected Void doInBackground(Integer... params) {
		NetApi.requestDownload(params[0]);
		
		return null;
	}
	
}
