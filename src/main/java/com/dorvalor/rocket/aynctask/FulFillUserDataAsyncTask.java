/*
 * Sends the user's profile to the server, either completing it with a password or only modifying
 * it. The confirmed account is then stored in the local database and in application fields.
 * onPostExecute parses the data object, upserts the user row, upserts product row 1 when setMeals
 * is present, updates the MyApplication globals and calls onSuccess. Rejections go to onError and
 * exceptions to onNetError. onFinish runs after a handled reply and also on cancellation.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.imagecache.AsyncTask;
import com.dorvalor.rocket.util.DebugUtil;
import com.dorvalor.rocket.util.MD5Util;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class FulFillUserDataAsyncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = FulFillUserDataAsyncTask.class
			.getSimpleName();

	@Override
	protected String doInBackground(String... params) {
		String type = params[1];
		String ret = null;
		boolean fulfill = true;
		// A null params[1] selects modifyUserData, which sends no password; a non-null value is
		// hashed and sent with fulfillUserData.
		if (type == null) {
			fulfill = false;

		}

		if (fulfill) {
			// The password is sent as its MD5 hash.
			String encrytPasswd = MD5Util.getMD5String(params[1]);
			ret = NetApi.fulfillUserData(MyApplication.UID, params[0],
					encrytPasswd, params[2], MyApplication.UUID,
					MyApplication.INSTANCE.getModel());

		} else {

			// params[0] and params[2] are passed in the same positions to both requests.
			ret = NetApi.modifyUserData(MyApplication.UID, params[0], params[2],
					MyApplication.UUID, MyApplication.INSTANCE.getModel());

		}
		return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (isCancelled() || callback == null) {
			return;
		}
		try {
			if (result == "ERROR") {
				callback.onNetError();
			} else {
				if (result.startsWith("{\"info")) {
					JSONObject jsonObject = new JSONObject(result);
					callback.onError(jsonObject.getJSONObject("info").getString(
							"info"));
				} else {
					JSONObject json = new JSONObject(result);
					JSONObject data = json.getJSONObject("data");
					long uid = data.getLong("customerId");
					String nickname = data.getString("nickName");
					String phone_num = data.getString("phoneNumber");
					int qubi = data.getInt("qubi");

					DebugUtil.verbose(TAG, "Qubi quantity==" + qubi);
					ContentValues values = new ContentValues();

					values.put("qubi", qubi);
					values.put("uid", uid);
					// The uuid column takes the local MAC address, not the UUID field that was
					// sent with the request.
					values.put("uuid", MyApplication.INSTANCE.getLocalMacAddress());
					values.put("phone_num", phone_num);
					values.put("nickname", nickname);

					// Update first and insert only when no row has this uid, so a repeat call for
					// the same user refreshes the row instead of adding a second one.
					int affectedRows = DbService.update("user",
							values, "uid = " + uid, null);
					if (affectedRows == 0) {
						DbService.save("user", values);
					}

					// Only the first setMeals entry is read. An empty array throws at
					// getJSONObject(0) and ends in onNetError after the user row has already been
					// written.
					if (data.optJSONArray("setMeals") != null) {
						JSONObject productJsonObject = data
								.getJSONArray("setMeals").getJSONObject(0);
						MyApplication.remainQuantity = productJsonObject
								.getInt("reserveQuantity");
						MyApplication.expireDate = productJsonObject
								.getLong("expireTime");

						// The ContentValues is reused, so it is cleared to keep user columns out
						// of the product row.
						values.clear();
						values.put("remain_quantity",
								MyApplication.remainQuantity);
						values.put("expire_time", MyApplication.expireDate);
						affectedRows = DbService.update(
								"product", values, "pid=1", null);
						if (affectedRows == 0) {
							// When product row 1 does not exist it is inserted with pid 1, and
							// MyApplication.pid is set to match.
							MyApplication.pid = 1L;
							values.put("pid", 1);
							DbService.save("product", values);
						}
					}

					// The globals are assigned only after the database writes, so an exception
					// earlier leaves their previous values in place.
					MyApplication.UID = uid;
					MyApplication.qubi = qubi;
					MyApplication.PHONENUM = phone_num;
					MyApplication.nickName = nickname;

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
		// Unlike a cancelled onPostExecute, this path still reports onFinish to the callback
		// before clearing it.
		callback.onFinish();
		callback = null;
	}

	public FulFillUserDataAsyncTask(RequestCallback callback) {
		this.callback = callback;

	}

	RequestCallback callback;
}
