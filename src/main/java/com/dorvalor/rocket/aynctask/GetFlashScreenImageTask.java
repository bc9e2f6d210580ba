/*
 * Fetches the splash image address from the server in the background and passes it to the
 * SplashActivity that created the task, then drops that reference.
 */
package com.dorvalor.rocket.aynctask;

import com.dorvalor.rocket.activity.SplashActivity;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFlashScreenImageTask extends AsyncTask<Void, Void, String> {
	public GetFlashScreenImageTask(SplashActivity context) {
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		String imgUrl = null;
        try{
        	String result = NetApi.getFlashScreenImage(12 , 6);
        	JSONObject obj = new JSONObject(result);
        	// A reply without a data field gives the optString default, and a JSONException leaves
        	// imgUrl null; finishLoadImage receives either.
        	imgUrl = obj.optString("data", "");
        	
        }catch(JSONException e){
        	e.printStackTrace();
        }
		
		return imgUrl;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
        mContext.finishLoadImage(result);
        mContext = null;
	}
	SplashActivity mContext;
}
