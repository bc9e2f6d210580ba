/*
 * Asks the server to create a purchase order and hands the order id back to BuyQubiActivity.
 * onPreExecute disables the activity's buttons and shows a toast. The background step sends the
 * first three integers with the user ids. onPostExecute then calls onOrderGenerateSuccess with the
 * stored channel and position, or onNetError. abort detaches the activity so a late result is
 * ignored.
 */
package com.dorvalor.rocket.aynctask;

import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.activity.BuyQubiActivity;
import com.dorvalor.rocket.network.NetApi;

import org.json.JSONObject;

public class OrderGenerateTask extends AsyncTask<Integer, Void, String> {
	/**
	 * Channel values; params[2] carries one of them to the server and back to the activity.
	 */
	public static final int CHANNEL_SMS = 0;
	public static final int CHANNEL_ALIPAY = 1;
	public static final int CHANNEL_FENTENIX = 2;

	public OrderGenerateTask(BuyQubiActivity buyQubiActivity) {
		mActivity = buyQubiActivity;
	}

	@Override
	protected void onPreExecute() {
		mActivity.enableBtns(false);
		Toast.makeText(mActivity, R.string.order_request, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected String doInBackground(Integer... params) {
		// Four parameters are required. params[3] is a position that is never sent to the server;
		// it is stored with the channel for onPostExecute.
		mChannel = params[2];
		mPos = params[3];
		return NetApi.generateOrder(MyApplication.UID, MyApplication.UUID,
				params[0], params[1], params[2]);
	}

	@Override
	protected void onPostExecute(String result) {

		if (mActivity != null) {
			// ERROR is compared with equals, so any string with that content counts as a network
			// error.
			if (result == null || "ERROR".equals(result)) {
				mActivity.onNetError();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("data");
				String id = data.getString("id");
				mActivity.onOrderGenerateSuccess(id, mChannel, mPos);
			} catch (Exception e) {
				mActivity.onNetError();
			}
		}
	}

	/**
	 * After abort, onPostExecute makes no callback; onPreExecute still uses mActivity, so abort
	 * must not be called before execute.
	 */
	public void abort() {
		mActivity = null;
	}

	private BuyQubiActivity mActivity;
	private int mChannel, mPos;
}
