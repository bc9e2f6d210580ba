/*
 * Fetches a splash image address off the UI thread and saves it to preferences. doInBackground
 * reads a JSON reply through NetApi and returns its "data" value, or null when the reply is
 * "ERROR", has no "data" key or fails to parse. onPostExecute then stores any non-null value
 * through PrefsUtil.
 */
package com.dorvalor.android.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFlashScreenImageTask extends AsyncTask<Void, Void, String> {

	Context mContext;

	public GetFlashScreenImageTask(Context context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		JSONObject jsonObj;
		String url = null;
		try {
			String result = NetApi
					.getJSONdata("http://api.comicapp.example/mhapi//api/version/get/screen?market=6");
			if (!result.equals("ERROR")) {
				jsonObj = new JSONObject(result);
				if (jsonObj.has("data")) {
					url = jsonObj.optString("data", "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null result leaves the stored splash image untouched.
		if (result != null) {
			PrefsUtil.setSplashImage(result);
		}
		mContext = null;
	}
}
