/*
 * Logs a user in and replaces the locally stored user with the account the server returns. The
 * four string parameters go to the login request unchanged. onPostExecute sorts the reply into a
 * network error, a server rejection, or a data object. The data object is saved to the user table,
 * its first setMeals entry refreshes product row 1, and its values become the MyApplication
 * globals before onSuccess. Cancelling clears the callback so nothing is reported.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		mPhoneNum = params[2];
		String result = NetApi.login(params[0], params[1], params[2],
				params[3]);
		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback = null;
	}

	@Override
	protected void onPostExecute(String result) {
	
		if (isCancelled()  || callback == null) {
			return;
		}
		try {
			if (result == "ERROR") {
				callback.onNetError();
			} else {
				if(result.startsWith("{\"info")) {
					JSONObject jsonObject = new JSONObject(result);
					callback.onError(jsonObject.getJSONObject("info").getString("info"));
				} else {
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long uid = data.getLong("customerId");
					String nickname = data.getString("nickName");
					String phone_num = data.getString("phoneNumber");
					int qubi = data.getInt("qubi");
					
					ContentValues values = new ContentValues();
					
					values.put("qubi", qubi);
					values.put("uid", uid);
					values.put("uuid", MyApplication.INSTANCE.getLocalMacAddress());
					values.put("phone_num", phone_num);
					values.put("nickname", nickname);
					
					// All user rows are deleted before the insert, so after a login the table
					// holds just this account, unlike the update-then-insert used by
					// FulFillUserDataAsyncTask.
					DbService.delete("user", null, null);
					DbService.save("user", values);
					
					// setMeals is optional, but when present its first entry must exist; otherwise
					// the user row written above stays while the globals keep their old values.
					if (data.optJSONArray("setMeals") != null) {
						JSONObject productJsonObject = data
								.getJSONArray("setMeals").getJSONObject(0);
						MyApplication.remainQuantity = productJsonObject
								.getInt("reserveQuantity");
						MyApplication.expireDate = productJsonObject
								.getLong("expireTime");

						values.clear();
						values.put("remain_quantity",
								MyApplication.remainQuantity);
						values.put("expire_time", MyApplication.expireDate);
						int affectedRows = DbService.update("product",
								values, "pid=1", null);
						// A missing product row 1 is created with pid 1, and the cached pid is
						// updated to match.
						if (affectedRows == 0) {
							MyApplication.pid = 1L;
							values.put("pid", 1);
							DbService.save("product", values);
						}
					}

					MyApplication.UID = uid;
					MyApplication.qubi = qubi;
					MyApplication.PHONENUM = phone_num;
					MyApplication.nickName = nickname;
					callback.onSuccess(result);
				}
				
			}
		} catch (Exception e) {
			// The exception is logged before being reported, since the callback cannot tell a JSON
			// format problem from a network failure.
			Log.i("LoginAysncTask", "e",e);
			callback.onNetError();
		} finally {
			callback.onFinish();
		}
	}

	public LoginAsyncTask(RequestCallback callback) {
		this.callback = callback;
	}

	private RequestCallback callback;
	private String mPhoneNum;
}
