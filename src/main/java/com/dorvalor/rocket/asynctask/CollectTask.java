/*
 * Background task that passes the two Integer arguments given to execute and the album id string
 * to NetApi.updateCollectStatus, and returns the server's reply.
 */
package com.dorvalor.rocket.asynctask;

import com.dorvalor.android.asyncTask.AsyncTask;
import com.dorvalor.rocket.network.NetApi;

public class CollectTask extends AsyncTask<Integer, Void, String> {

	public static final int COLLECT = 1;
	public static final int COLLECT_NO = 0;
	
	private String albumIds;
	
	public CollectTask(String albumIds) {
		this.albumIds = albumIds;
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		String result = NetApi.updateCollectStatus(params[0], albumIds, params[1]);
		return result;
	}

}
