package com.dorvalor.payclient.fragment;

import com.dorvalor.payclient.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 1 of PayRecordActivity: what the stored account bought, as the pay server keeps it.
 */
public class BuyRecordFragment extends RechargeFragment {

	public static BuyRecordFragment makeInstance() {
		return new BuyRecordFragment();
	}

	@Override
	protected String recordKind() {
		// Asks the pay server for buy records instead of recharges. Loading and the list are
		// RechargeFragment's.
		return "buy";
	}

	@Override
	protected String formatRecord(JSONObject record) throws JSONException {
		// One line from the record's time, subject and price.
		return getString(R.string.buy_record_item, record.getString("time"),
				record.getString("subject"), record.getString("price"));
	}
}
