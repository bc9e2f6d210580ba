/*
 * Fetches one recommended app's info by id in the background. On the UI thread it parses the
 * reply's data object into a RecommendApp and hands it to the activity, or calls failGetAppInfo
 * when the JSON cannot be read.
 */
package com.dorvalor.rocket.asynctask;

import android.os.AsyncTask;

import com.dorvalor.rocket.RecommendAppActivity;
import com.dorvalor.rocket.entity.RecommendApp;
import com.dorvalor.rocket.network.NetApi;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取某应用信息的task
 * 
 */
public class GetSingleAppTask extends AsyncTask<Long, Void, String>{
	
	/**
	 * Weak, so a pending request does not keep a closed activity alive; if it has been collected,
	 * the result is dropped.
	 */
	private WeakReference<RecommendAppActivity> mContextRef;

	public GetSingleAppTask(WeakReference<RecommendAppActivity> contextRef) {
		super();
		mContextRef = contextRef;
	}

	@Override
	protected String doInBackground(Long... params) {
		String str = NetApi.getSingleAppInfo(params[0]);
		return str;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		RecommendAppActivity mContext = mContextRef.get();
		if (mContext != null) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject dataJsonObject = jsonObject.getJSONObject("data");
			RecommendApp appItem = new RecommendApp();
			RecommendApp.parseJsonObject(dataJsonObject, appItem);
			mContext.setAppInfo(appItem);
		} catch (JSONException e) {
			e.printStackTrace();
			mContext.failGetAppInfo();
		}
	}
		}

}
