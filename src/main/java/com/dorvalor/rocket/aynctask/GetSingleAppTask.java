/*
 * Fetches one app's details off the UI thread and hands them to an activity held only weakly.
 * doInBackground passes the first Integer parameter to NetApi.getSingleAppInfo. onPostExecute
 * parses the response's "data" object into a RecommendApp and calls setAppInfo, or calls
 * failGetAppInfo when the JSON cannot be parsed.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.activity.RecommendAppActivity;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.entity.RecommendApp;
import com.dorvalor.rocket.network.NetApi;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取应用详细信息
 */
public class GetSingleAppTask extends AsyncTask<Integer, Void, String> {
	
	private WeakReference<RecommendAppActivity> mContextRef;

	public GetSingleAppTask(WeakReference<RecommendAppActivity> contextRef) {
		mContextRef = contextRef;
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		
		String json = NetApi.getSingleAppInfo(params[0]);
		
		return json;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// If the activity has been collected the result is dropped and neither callback runs.
		RecommendAppActivity mContext = mContextRef.get();
		if(mContext != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				jsonObject = jsonObject.getJSONObject("data");
				RecommendApp appItem = new RecommendApp();
				RecommendApp.parseJsonObject(jsonObject, appItem);
				mContext.setAppInfo(appItem);
			} catch (JSONException e) {
				e.printStackTrace();
				mContext.failGetAppInfo();
			}
		}
	}

}
