/*
 * Runs the order across threads. onCreate starts an OrderTask for the first stored user, and its
 * answer arrives as Otto events on BusProvider's bus. A success builds Alipay's order string and
 * starts AlipayTask, whose result closes the screen. The screen hears those events only between
 * onResume and onPause, so one posted while it is paused never reaches it.
 */
package com.dorvalor.payclient;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.alipayclient.Keys;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.OrderGenerateFail;
import com.dorvalor.payclient.event.OrderGenerateSuccess;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;
import com.dorvalor.payclient.task.OrderTask;
import com.dorvalor.payclient.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Recharges the product's price through the Alipay client: the pay server makes and signs the
 * order, the Alipay SDK pays it. The screen then closes, and RechargeCenterActivity reloads the
 * balance when it comes back.
 */
public class AlipayActivity extends BaseActivity {
	private static final String TAG = AlipayActivity.class.getSimpleName();
	/** Alipay's resultStatus of a paid order. */
	private static final String PAID_STATUS = "resultStatus={9000}";

	private String productName;
	private float price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productName = getIntent().getStringExtra("extra_subject");
		price = getIntent().getFloatExtra("extra_price", 0);
		// Reads the whole users table; only its first row is used as the paying account.
		Cursor cursor = DbService.query(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()),
				"users", null, null, null, null, null, null);
		// With no stored account there is nothing to order for, so the screen closes at once.
		if (cursor.moveToFirst()) {
			User user = User.parseCursor(cursor);
			showLoading();
			// pd exists here because BaseActivity.onCreate has already run.
			pd.setMessage(getString(R.string.order_request));
			try {
				// The ten arguments reach NetApi.alipayRequest as OrderTask's p[0] to p[9], so
				// their order must match it. A price of 6 goes as "6.0", and the user name is
				// URL-encoded in UTF-8.
				new OrderTask(Constants.CHANNEL_ALIPAY_CLIENT).execute(user.openId,
						getIntent().getStringExtra("extra_appid"), String.valueOf(price),
						getIntent().getStringExtra("extra_market"),
						NetworkUtil.getDeviceMacAddr(getApplicationContext()), user.openUUID,
						getIntent().getStringExtra("extra_merchantno"),
						getIntent().getStringExtra("extra_os"), URLEncoder.encode(user.name, "utf-8"),
						productName);
			} catch (UnsupportedEncodingException e) {
				DebugUtil.logError(TAG, e.toString(), e);
			}
		} else {
			finish();
		}
		cursor.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void generateTaskFinish(RequestFinishEvent e) {
		// OrderTask posts this before success or failure, so the dialog is hidden first and shown
		// again by a success.
		hideLoading();
	}

	@Subscribe
	public void generateTaskFailed(OrderGenerateFail e) {
		Toast.makeText(this, getString(R.string.order_produce_failed), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Subscribe
	public void generateTaskSuccess(OrderGenerateSuccess e) {
		// Every value sits in double quotes. The sign is the checksum the pay server returned with
		// the order id, and sign_type names it as RSA.
		String orderInfo = "partner=\"" + Keys.PARTNER + "\"&seller_id=\"" + Keys.SELLER
				+ "\"&out_trade_no=\"" + e.getOrderId() + "\"&subject=\"" + productName
				+ "\"&total_fee=\"" + price + "\"&notify_url=\"" + NetApi.ALIPAY_CLIENT_CALLBACK
				+ "\"&sign=\"" + e.getChecksum() + "\"&sign_type=\"RSA\"";
		showLoading();
		pd.setMessage(getString(R.string.paying));
		new AlipayTask().execute(orderInfo);
	}

	class AlipayTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// PayTask.pay blocks until the Alipay client answers, so it runs here, off the main
			// thread.
			return new com.alipay.sdk.app.PayTask(AlipayActivity.this).pay(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			DebugUtil.logVerbose(TAG, "alipay result==" + result);
			hideLoading();
			// A null result, or one without the paid status, counts as a failure; either way the
			// screen then closes.
			boolean paid = result != null && result.contains(PAID_STATUS);
			Toast.makeText(AlipayActivity.this, getString(paid ? R.string.recharge_success
					: R.string.pay_failed), Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
