/*
 * Sends the first Integer passed to execute to NetApi.requestDownload in the background and
 * returns nothing.
 */
package com.dorvalor.rocket.asynctask;

import android.os.AsyncTask;

import com.dorvalor.rocket.network.NetApi;

/**
 * 通知服务端有下载量+
 * 
 */
public class RequestForDownloadAppTask extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		NetApi.requestDownload(params[0]);
		return null;
	}

}
