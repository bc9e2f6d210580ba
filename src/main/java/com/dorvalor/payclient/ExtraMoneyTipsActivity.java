/*
 * Shows a pre-pay confirmation for one purchase: the product, its price and the user's stored
 * balance, with a pay or recharge-and-pay action. Each time it resumes, it registers on the Otto
 * bus and reads the first row of the local users table. If there is no row, it opens login.
 * Otherwise a RequestUserDataTask fetches the balance, which arrives as a UserDataAvailableEvent,
 * is saved to SharedPreferenceUtil and drives the view. Paying runs a PayTask whose outcome comes
 * back as bus events. Success deducts the price from the stored balance, broadcasts the
 * pay-success action and finishes. A pay request still flagged at destroy time is broadcast as a
 * failure.
 */
package com.dorvalor.payclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.PayFailEvent;
import com.dorvalor.payclient.event.PayFinishEvent;
import com.dorvalor.payclient.event.PaySuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.event.UserDataAvailableEvent;
import com.dorvalor.payclient.event.UserDataUnvaliableEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.PayTask;
import com.dorvalor.payclient.task.RequestUserDataTask;
import com.dorvalor.payclient.util.ExceptionHandler;

import java.lang.ref.WeakReference;

/**
 * 
 * 这个Activity 用在 Pre-pay的，处理充值费用等操作
 * 
 * 
 */
public class ExtraMoneyTipsActivity extends Activity implements View.OnClickListener{
	private static final String TAG = ExtraMoneyTipsActivity.class.getSimpleName();

	private ProgressBar pb;
	private View errorContainer;
	private String openUUID;
	private String appId;
	private Button payBtn, cancelBtn;
	private TextView productNameTv, priceTv, extraMoneyTv;
	private PayTask payTask;
	private ProgressDialog pd;
	private View userDataContainer;
	private String openId;
	private String name;
	private RequestUserDataTask userDataTask;
	private String pid;
	private String uid;
	private String uuid;
	private String extra;
	private String callback;
	private String merchantNo; // 接入方商户号
	private String marketId;
	private TextView headerTv;

	String productName; // 商品名称
	float productFees; // 价格
	/**
	 * Balance read back from preferences in upDateViews; onClick compares it with productFees to
	 * choose direct payment or recharge.
	 */
	float extraMoney;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		// The exception handler holds this activity only through a WeakReference, so the handler,
		// installed process-wide, does not by itself keep the activity reachable.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
				new WeakReference<>(this)));
		// Preferences are cleared on every creation, before the balance is fetched again and
		// rewritten in successGetUserData.
		SharedPreferenceUtil.getInstance(getApplicationContext()).clear();
		setContentView(R.layout.extra_money_tip_layout);
		setUpViews();

		// Sizes the window to full width and content height.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// setFinishOnTouchOutside exists only from API 11 (Honeycomb), hence this check and the
		// NewApi suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}

		pb = (ProgressBar) findViewById(R.id.loading);
		errorContainer = findViewById(R.id.retry_container);
		errorContainer.findViewById(R.id.retry_btn).setOnClickListener(this);

		appId = getIntent().getStringExtra("extra_appid");
		openId = getIntent().getStringExtra("extra_openid");
		openUUID = getIntent().getStringExtra("extra_openuuid");
		name = getIntent().getStringExtra("account_name_extra");

		pid = getIntent().getStringExtra("extra_pid");
		uid = getIntent().getStringExtra("extra_uid");
		// Reads the same key as openUUID. openUUID is later replaced from the database in
		// onResume, but uuid keeps the intent value, and uuid is what PayTask receives.
		uuid = getIntent().getStringExtra("extra_openuuid");
		extra = getIntent().getStringExtra("extra_extra");
		callback = getIntent().getStringExtra("callback_extra");
		DebugUtil.logVerbose(TAG, "pid===" + pid + "uid===" + uid + "uuid=="
				+ uuid + "callback==" + callback);

		// The loading state stays until a user-data event switches to the data or error panel.
		showLoading();

		productName = getIntent().getStringExtra("extra_subject");
		// A missing price defaults to 0, so any non-negative balance takes the direct-pay branch.
		productFees = getIntent().getFloatExtra("extra_price", 0);

		merchantNo = getIntent().getStringExtra("extra_merchantno");
		marketId = getIntent().getStringExtra("extra_market");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugUtil.logVerbose(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugUtil.logVerbose(TAG, "onResume()");
		Bus bus = BusProvider.getInstance();
		// Subscriber methods below receive events only between this register and the unregister in
		// onPause.
		bus.register(this);
		DebugUtil.logVerbose(TAG, bus.toString());

		// Every row of users is queried, but only the first is used.
		Cursor cursor = DbService.query(PayClientSqliteHelper
				.getSqliteHelper(getApplicationContext()), "users",
				null, null, null, null, null, null);
		// An empty table sends the user to login with request code 1000. After a successful login,
		// the activity resumes and this query runs again.
		if (cursor.getCount() == 0) {
			navigateToLogin();
		} else if (cursor.moveToFirst()) {
			User user = User.parseCursor(cursor);

			name = user.name;
			openId = user.openId;
			openUUID = user.openUUID;
			name = user.name;
			requestForUserData();
		}
		// Reached on both branches, so the cursor is closed whether or not a user was found.
		cursor.close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A second launch aimed at this instance closes it instead of reloading. onDestroy still
		// broadcasts a failure if a pay request is pending.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugUtil.logVerbose(TAG, "onPause()");
		Bus bus = BusProvider.getInstance();
		bus.unregister(this);
	}

	/**
	 * Picks texts by comparing the stored balance with the price. For example, a balance of 5.0
	 * against a price of 3.0 shows money_enough and ok_to_pay, while 2.0 shows money_not_enough,
	 * HTML-formatted tips and recharge_and_pay.
	 */
	private void upDateViews() {
		extraMoney = SharedPreferenceUtil.getInstance(this).getFees();
		String extraMoneyText;

		if (extraMoney >= productFees) {
			headerTv.setText(R.string.money_enough);
			extraMoneyText = getString(R.string.extra_more_money_tips,
					String.valueOf(extraMoney));
			extraMoneyTv.setText(extraMoneyText);
			payBtn.setText(R.string.ok_to_pay);
		} else {
			headerTv.setText(R.string.money_not_enough);
			extraMoneyText = getString(R.string.extra_less_money_tips,
					String.valueOf(extraMoney));
			extraMoneyTv.setText(Html.fromHtml(extraMoneyText));
			payBtn.setText(R.string.recharge_and_pay);
		}
		productNameTv
				.setText(getString(R.string.product_name_tips, productName));
		priceTv.setText(getString(R.string.price_tips, String.valueOf(productFees)));
	}

	private void requestForUserData() {
		// At most one fetch runs at a time. While one is still pending, a retry click only shows
		// the loading state again.
		if (userDataTask == null || userDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			DebugUtil.logVerbose(TAG, "requestForUserData()");
			userDataTask = new RequestUserDataTask();
			userDataTask.execute(openId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the code used in navigateToLogin. Any result other than OK closes this screen.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
			} else {
				finish();
			}
		}
	}

	private void navigateToLogin() {
		Intent notFoundAccountIntent = new Intent(this, LoginActivity.class);
		// Passes all of the purchase extras on to login.
		notFoundAccountIntent.putExtras(getIntent());
		startActivityForResult(notFoundAccountIntent, 1000);
	}

	private void setUpViews() {
		headerTv = (TextView) findViewById(R.id.tip_header_tv);
		productNameTv = (TextView) findViewById(R.id.product_name_tv);
		priceTv = (TextView) findViewById(R.id.product_fees_tv);
		extraMoneyTv = (TextView) findViewById(R.id.account_money_tv);
		payBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		userDataContainer = findViewById(R.id.user_data_ll);

		payBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry_btn) {
			requestForUserData();
			showLoading();
		} else if (v == cancelBtn) {
			finish();
		} else if (v == payBtn) {
			// This is the same comparison upDateViews uses, so the button's label and its action
			// agree.
			if (extraMoney >= productFees) {
				doBuy();
			} else {
				doRechargeAndPay();
			}
		}
	}

	private void showLoading() {
		errorContainer.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);
		userDataContainer.setVisibility(View.INVISIBLE);
	}

	public void showError() {
		errorContainer.setVisibility(View.VISIBLE);
		pb.setVisibility(View.GONE);
		userDataContainer.setVisibility(View.INVISIBLE);
	}

	private void showUserData() {
		errorContainer.setVisibility(View.GONE);
		pb.setVisibility(View.GONE);
		userDataContainer.setVisibility(View.VISIBLE);
	}

	private void doRechargeAndPay() {
		// The flag stays true until paySuccess clears it. If the activity is destroyed first,
		// onDestroy sends the pay-fail broadcast.
		SharedPreferenceUtil.getInstance(this).writePayRequest(true);
		Intent intent = new Intent();
		intent.putExtras(getIntent());
		intent.setClass(this, RechargeCenterActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestory()");
		// Reports an unfinished payment to local listeners before the activity goes away.
		if (SharedPreferenceUtil.getInstance(getApplicationContext())
				.isPayRequest()) {
			Intent intent = new Intent();
			intent.setAction("com.dorvalor.lib.payfail");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}

	private void doBuy() {
		SharedPreferenceUtil.getInstance(this).writePayRequest(true);
		// Pressing pay while a PayTask is running only rewrites the flag and starts nothing new.
		if (payTask == null || payTask.getStatus() == AsyncTask.Status.FINISHED) {
			showProgressDialog();
			payTask = new PayTask();
			// The arguments are positional, so their order must match what PayTask reads.
			payTask.execute(openId, productName, String.valueOf(productFees),
					appId, marketId, merchantNo, name, pid, uid, uuid, extra,
					callback);
		}
	}

	private void showProgressDialog() {
		// One dialog is created and reused. payFinish and onDestroy dismiss it.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.request_servering));
		}
		pd.show();
	}

	@Subscribe
	public void payFail(PayFailEvent event) {
		DebugUtil.logVerbose(TAG, "payFail");
		Toast.makeText(this, getString(R.string.pay_failed), Toast.LENGTH_LONG)
				.show();
	}

	@Subscribe
	public void paySuccess(PaySuccessEvent event) {
		DebugUtil.logVerbose(TAG, "paySuccess");
		
		// The price is deducted locally without refetching. A stored 10.0 and a price of 3.5 store
		// 6.5 and display "6.50".
		float fees = SharedPreferenceUtil.getInstance(this).getFees();
		SharedPreferenceUtil.getInstance(this).writeFees(fees - event.getPrice());
		extraMoneyTv.setText(getString(R.string.account_money,
				String.format("%.2f", fees - event.getPrice())));
		
		// Cleared before finish so that onDestroy does not also broadcast a failure.
		SharedPreferenceUtil.getInstance(this).writePayRequest(false);
		Toast.makeText(this, getString(R.string.pay_success),
				Toast.LENGTH_LONG).show();
		Intent intent = new Intent("com.dorvalor.lib.paysuccess");
		DebugUtil.logVerbose(TAG, "intent==" + intent.hashCode());
		DebugUtil.logVerbose(TAG, "callback==" + getIntent().getStringExtra("callback_extra"));
		// The launcher's callback value is echoed so that receivers can match the success to their
		// request.
		intent.putExtra("callback_extra", getIntent().getStringExtra("callback_extra"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	@Subscribe
	public void payFinish(PayFinishEvent event) {
		DebugUtil.logVerbose(TAG, "payFinish");
		dimissDialog();
	}

	private void dimissDialog() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Subscribe
	public void requestUserDataFinished(RequestFinishEvent event) {
	}

	@Subscribe
	public void userDataUnavilable(UserDataUnvaliableEvent event) {
		Toast.makeText(this, getString(R.string.error_get_user_data),
				Toast.LENGTH_LONG).show();
		// Shows the retry panel, whose button starts the fetch again.
		showError();
	}

	/**
	 * The balance must be written before upDateViews, which reads it back from preferences.
	 */
	@Subscribe
	public void successGetUserData(UserDataAvailableEvent event) {
		SharedPreferenceUtil.getInstance(this).writeFees(event.getBalance()); // 保存用户余额
		showUserData();
		upDateViews();
	}
}
