/*
 * Requests a check code for params[0] in the background and passes a network error or a server
 * info message to a RequestCallback on the UI thread. onFinish then runs from the finally block.
 */
package com.dorvalor.rocket.aynctask;

import android.os.AsyncTask;

import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class CheckcodeAsyncTask extends AsyncTask<String, Void, String> {
	public CheckcodeAsyncTask(RequestCallback callback) {
		this.callback = callback;
	}
	@Override
	protected String doInBackground(String... params) {	
		return NetApi.getCheckcode(params[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (isCancelled()  || callback == null) {
			return;
		}
		try {
			if (result == "ERROR") {
				callback.onNetError();
			} else {
				// A rejection arrives as {"info":{"info":message,...}}, and the nested info string
				// is the text given to onError.
				if(result.startsWith("{\"info")) {
					JSONObject jsonObject = new JSONObject(result);
					callback.onError(jsonObject.getJSONObject("info").getString("info"));
				} 			
			}
		} catch (Exception e) {
			// Any exception, including a malformed info body or a null result reaching startsWith,
			// is reported as a network error.
			callback.onNetError();
		} finally {
			callback.onFinish();
		}
	}

	RequestCallback callback;

}
