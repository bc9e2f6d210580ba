/*
 * Loads the stored account's records from the pay server on a background task and lists them one
 * line each. recordKind and formatRecord are the two steps a subclass replaces, as
 * BuyRecordFragment does for purchases. With no stored account the list gets an empty adapter and
 * shows the no-record text.
 */
package com.dorvalor.payclient.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.dorvalor.payclient.R;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 of PayRecordActivity: the recharges of the stored account, as the pay server keeps them.
 */
public class RechargeFragment extends ListFragment {
	private static final String TAG = RechargeFragment.class.getSimpleName();

	public static RechargeFragment makeInstance() {
		return new RechargeFragment();
	}

	/** The record kind of the pay server's request. */
	protected String recordKind() {
		return "recharge";
	}

	/** One line of the list; the status is one of Constants' RECHARGE_*_CODE, the array's index. */
	protected String formatRecord(JSONObject record) throws JSONException {
		// A status of 0 takes the array's first entry.
		String status = getResources().getStringArray(R.array.recharge_status)[record.getInt("status")];
		return getString(R.string.recharge_record_item, record.getString("time"),
				record.getString("channel"), record.getString("amt"), status);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_pay_record));
		Cursor cursor = DbService.query(PayClientSqliteHelper.getSqliteHelper(getActivity()
				.getApplicationContext()), "users", null, null, null, null, null, null);
		// Only the first stored account is asked for.
		if (cursor.moveToFirst()) {
			new RecordTask().execute(User.parseCursor(cursor).openId);
		} else {
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
		}
		cursor.close();
	}

	class RecordTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread; the kind comes from the subclass, so one task serves both
			// pages.
			return NetApi.getPayRecords(recordKind(), params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The fragment may have left its activity while the request ran, and getString and the
			// adapter both need one.
			if (getActivity() == null) {
				return;
			}
			List<String> lines = new ArrayList<String>();
			try {
				// A parse failure keeps the lines already formatted, and the error text shows only
				// when none were.
				JSONArray records = new JSONObject(result).getJSONArray("data");
				for (int i = 0; i < records.length(); i++) {
					lines.add(formatRecord(records.getJSONObject(i)));
				}
			} catch (JSONException e) {
				DebugUtil.logError(TAG, "exception", e);
				setEmptyText(getString(R.string.error_get_user_data));
			}
			// An adapter is set on both paths, so the list always leaves its loading state.
			setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
		}
	}
}
