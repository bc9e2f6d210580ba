/*
 * Reports a recharge result to the server and refreshes the user's qubi balance. params[0] is the
 * recharge id, params[1] a status string, and params[2] is forwarded with the request. The pending
 * recharge row is deleted only after the reply has been parsed and the balance written, and
 * nothing is returned to the UI.
 */
package com.dorvalor.rocket.aynctask;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class RechargeCallbackTask extends AsyncTask<String, Void, String> {

	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILURE = "failure";
	public static final int STATUS_SUCCESS_CODE = 1;
	public static final int STATUS_FAILURE_CODE = 0;

	@Override
	protected String doInBackground(String... params) {
		int status = STATUS_FAILURE_CODE;
		// Only the exact string "success" maps to code 1; any other value, such as "failure",
		// sends 0, and a null params[1] throws here.
		if (params[1].equals(STATUS_SUCCESS)) {
			status = STATUS_SUCCESS_CODE;
		}

		ContentValues values = new ContentValues();
		values.put("uid", MyApplication.UID);
		values.put("recharge_id", params[0]);
		values.put("recharge_status", status);
		// Saved before the network call, so the attempt stays recorded if the request or parsing
		// fails.
		DbService.save("recharge", values);

		String result = NetApi.rechargeCallback(MyApplication.UID,
				MyApplication.UUID, params[0], status, params[2]);

		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.getJSONObject("data");
			int qubi = data.getInt("qubi");
			MyApplication.qubi = qubi;

			values.clear();
			values.put("qubi", qubi);
			DbService.update("user", values, "uid="
					+ MyApplication.UID, null);

			DbService.delete("recharge", "recharge_id=?", new String[]{params[0]});
		} catch (Exception e) {
			// Any failure is only logged, leaving the recharge row and the previous balance in
			// place.
			Log.i("RechargeCallbackTask", "e", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
