/*
 * Submits a password recovery request in the background and routes the reply to a RequestCallback.
 * params[1], the new password, is hashed before sending, while params[0] and params[2] go
 * unchanged with the device id and model. An info reply goes to onError, any other body to
 * onSuccess and exceptions to onNetError, with onFinish after them. Cancelling drops the callback
 * so nothing is delivered.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.util.MD5Util;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class FindPasswdAsyncTask extends AsyncTask<String, Void, String> {
	

	@Override
	protected String doInBackground(String... params) {
		
		
		// The new password is sent as its MD5 hash.
		String encrytPasswd = MD5Util.getMD5String(params[1]);
		String result = NetApi.findPasswd(params[0], encrytPasswd, params[2], 
				          MyApplication.UUID, MyApplication.INSTANCE.getModel());
		
		return result;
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
				// The body prefix picks the branch: {"info marks a server rejection and anything
				// else is handed to onSuccess as the raw body.
				if(result.startsWith("{\"info")) {
					JSONObject jsonObject = new JSONObject(result);
					callback.onError(jsonObject.getJSONObject("info").getString("info"));
				} else {
					callback.onSuccess(result);
				}
			
			}
		} catch (Exception e) {
			callback.onNetError();
		} finally {
			callback.onFinish();
		}
	}
	
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// With the callback null, onPostExecute returns before any callback method runs.
		callback  = null;
	}

	public FindPasswdAsyncTask(RequestCallback callback) {
		this.callback  = callback;
		
	}
	
	RequestCallback callback;
}
