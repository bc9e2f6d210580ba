/*
 * Buys a product with the user's qubi balance and syncs the new quantities locally. The background
 * step signs the request and parses reserveQuantity, expireTime and reserveQubi into
 * MyApplication. It writes them to product row 1 and the user row, and on failure records the
 * server's message and code in fields. onPostExecute reads the boolean and those fields to call
 * onBuySuccess, onQubiNotEnough or onBuyError, unless the task was cancelled.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.activity.ProductActivity;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.util.MD5Util;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAsyncTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
		
		// The request is signed with the MD5 hash of a prefixed user id.
		String encrytPasswd = MD5Util.getMD5String("dorvalor" + MyApplication.UID);
		// A null reply fails parsing and reaches the catch, with mError still null.
		String result = NetApi.buyProduct(MyApplication.UID,MyApplication.UUID,encrytPasswd);
		boolean success = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject data = jsonObject.getJSONObject("data");
			MyApplication.remainQuantity = data.getInt("reserveQuantity");
			MyApplication.expireDate = data.getLong("expireTime");	
			MyApplication.qubi = data.getInt("reserveQubi");
			
			ContentValues values = new ContentValues();
			values.put("remain_quantity", MyApplication.remainQuantity);
			values.put("expire_time", MyApplication.expireDate);
			int affectedRows = DbService.update("product",values, "pid=1", null);
			if (affectedRows == 0) {
				MyApplication.pid = 1L;
				values.put("pid", 1);
				DbService.save("product", values);				
			}
			
			values.clear();
			values.put("qubi", MyApplication.qubi);
			// Only the qubi column of the current user row is updated; nothing is inserted if that
			// row is absent.
			DbService.update("user", values ,"uid="+MyApplication.UID,null);
			
			success = true;
			
		} catch (Exception e) {
			// The message and code are parsed separately. If code is missing, mError keeps the
			// message and mErrorCode keeps its default of 1.
			if(result != null && result.startsWith("{\"info")) {
				try{
					mError = new JSONObject(result).getJSONObject("info")
							  .getString("info");	
					mErrorCode = new JSONObject(result).getJSONObject("info")
							  .getInt("code");	
				}catch(JSONException e1){
				}
			}
			success = false;
		}
		return success;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mActivity = null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mActivity == null || isCancelled()) {
			return;
		} else if (result) {
			mActivity.onBuySuccess(MyApplication.remainQuantity,
					MyApplication.expireDate);
		} else {
			// 602 is the one code routed to onQubiNotEnough. Any other code, including the default
			// 1, goes to onBuyError with mError, which is null when no info message was parsed.
			if (mErrorCode == 602) {
				mActivity.onQubiNotEnough();
			} else {
				mActivity.onBuyError(mError);	
			}

		}
	}

	public ProductAsyncTask(ProductActivity productActivity) {
		mActivity = productActivity;
	}

	private ProductActivity mActivity;
	private String mError = null;
	private int mErrorCode = 1;
}
