/*
 * Shows the recharge screen for one purchase and drives payment for it. The account comes from the
 * first row of the local users table, and the order fields come from the launching intent. Tapping
 * a payment channel opens that channel's screen with the same extras. While resumed, the activity
 * is registered on the Otto bus. Coming back from a pause refetches the balance through
 * RequestUserDataTask. If the new balance covers the price and the stored pending-payment flag is
 * set, a PayTask starts with the order fields. A pay success subtracts the price from the cached
 * balance and clears that flag.
 */
package com.dorvalor.payclient;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.PayFailEvent;
import com.dorvalor.payclient.event.PaySuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.event.UserDataAvailableEvent;
import com.dorvalor.payclient.event.UserDataUnvaliableEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.PayTask;
import com.dorvalor.payclient.task.RequestUserDataTask;

public class RechargeCenterActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = RechargeCenterActivity.class.getSimpleName();
	private TextView accountTv;
	private TextView feesTv;
	private TextView extraMoneyTv;
	private TextView productNameTv;
	private TextView alipayClientTv;
	private TextView mobilePayTv;
	private TextView phonePayTv;
	private TextView unionPayTv;
	private TextView qqPayTv;
	private TextView smsPayTv;
	private String openId;
	private String accountName;
	private String productName;
	/**
	 * Defaults to 0.0f when the intent has no "extra_price". Compared against the fetched balance
	 * in successGetUserData.
	 */
	private float price;
	private String appId;
	private String market;
	private String merchantNo;
	private String uid;
	private String pid;
	private String uuid;
	private String extra;
	/**
	 * Stays false until the first onPause, so the onResume right after onCreate does not fetch the
	 * balance; every later resume does.
	 */
	private boolean isOnPause;
	/**
	 * Kept so that requestUserData starts a new task only when none exists or the previous one has
	 * FINISHED, which blocks overlapping requests.
	 */
	private RequestUserDataTask userDataTask;
	private String callback;
	/**
	 * Kept for the same reason as userDataTask: a second PayTask only starts once the previous one
	 * has FINISHED.
	 */
	private PayTask mPayTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_center);
		initActionbar(true, R.string.recharge_center);
		openId = getIntent().getStringExtra("extra_openid");
		// With every selection argument null, this returns all rows of "users"; only the first row
		// is read. When a row exists, it replaces the open id read from the intent.
		Cursor cursor = DbService.query(PayClientSqliteHelper.getSqliteHelper(this.getApplicationContext()),"users", null, null, null, null, null,null);
		if(cursor.moveToFirst()){
			final User user = User.parseCursor(cursor);
			openId = user.openId;
			accountName = user.name;
		}else{
			finish();
		}
		// Reached in both branches, so the cursor is closed even when the table is empty.
		cursor.close();
		price =  getIntent().getFloatExtra("extra_price", 0.0f);
		productName = getIntent().getStringExtra("extra_subject");
		appId = getIntent().getStringExtra("extra_appid");
		market = getIntent().getStringExtra("extra_market");
		merchantNo = getIntent().getStringExtra("extra_merchantno"); 
		pid = getIntent().getStringExtra("extra_pid");
		uid = getIntent().getStringExtra("extra_uid");
		uuid = getIntent().getStringExtra("extra_openuuid");
		extra = getIntent().getStringExtra("extra_extra");
		callback = getIntent().getStringExtra("callback_extra");
		DebugUtil.logVerbose(TAG, "pid==="+pid+"uid==="+uid+"uuid=="+uuid);
		// Only a non-empty name is stored, so an empty query result does not overwrite a
		// previously saved account name.
		if(!TextUtils.isEmpty(accountName)){
			SharedPreferenceUtil.getInstance(this).writeAccountName(accountName);
		}
		setupViews();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bus bus = BusProvider.getInstance();
		bus.register(this);
		// reload the user data when coming back after a pause
		if(isOnPause){
			requestUserData();
		}
		// Reads the cached fees on every resume, so a balance written while this screen was paused
		// is shown on return.
		extraMoneyTv.setText(this.getString(R.string.account_money,String.valueOf(SharedPreferenceUtil.getInstance(this.getApplicationContext()).getFees())));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bus bus = BusProvider.getInstance();
		bus.unregister(this);
		isOnPause = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy()");
	}

	private void setupViews(){
		accountTv = (TextView) findViewById(R.id.account_tv);
		feesTv = (TextView) findViewById(R.id.product_money_tv);
		extraMoneyTv =  (TextView) findViewById(R.id.account_money_tv);
		productNameTv =  (TextView) findViewById(R.id.product_tv);
		alipayClientTv = (TextView) findViewById(R.id.alipay_client_tv);
		mobilePayTv = (TextView) findViewById(R.id.mobile_pay_tv);
		phonePayTv = (TextView) findViewById(R.id.telephone_pay_tv);
		unionPayTv = (TextView) findViewById(R.id.union_pay_tv);
		qqPayTv = (TextView) findViewById(R.id.qq_pay_tv);
		smsPayTv = (TextView) findViewById(R.id.sms_pay_tv);
		alipayClientTv.setOnClickListener(this);
		mobilePayTv.setOnClickListener(this);
		phonePayTv.setOnClickListener(this);
		unionPayTv.setOnClickListener(this);
		qqPayTv.setOnClickListener(this);
		smsPayTv.setOnClickListener(this);
		String productText = getString(R.string.dorvalor_product_name, productName);
		DebugUtil.logVerbose(TAG, "productName=="+productName);
		DebugUtil.logVerbose(TAG, "product text=="+productText);
		DebugUtil.logVerbose(TAG, "string resource=="+getString(R.string.dorvalor_product_name));
		// Html.fromHtml lets markup in the string resource render instead of appearing as literal
		// tags.
		productNameTv.setText(Html.fromHtml(productText));
		String feesText = getString(R.string.recharge_fees, String.valueOf(price));
		feesTv.setText(Html.fromHtml(feesText));
		extraMoneyTv.setText(this.getString(R.string.account_money,String.valueOf(SharedPreferenceUtil.getInstance(this).getFees())));
		accountTv.setText(getString(R.string.recharge_account, accountName));
		
	}

	@Override
	public void onClick(View v) {
		if( v == alipayClientTv){
			Intent intent = new Intent(this, AlipayActivity.class);
			// Copies every extra of the launching intent, so the payment screen receives the same
			// order data this screen read.
			intent.putExtras(getIntent());
			startActivity(intent);
		}else{
			// Every channel except Alipay starts from MobileCardPay. Each card channel adds a
			// title, a "_type" code from 1 to 4 and the amounts offered; for example, QQ offers
			// eight amounts from "5" to "100".
			Intent intent = new Intent(this, MobileCardPay.class);
			intent.putExtras(getIntent());
			String[] moneyItems = null;
			if(v == mobilePayTv){
				intent.putExtra("title_extra", R.string.mobile_pay_title);
				moneyItems = new String[]{"10","20","30","50","100"};
				intent.putExtra("_type", 1);
				intent.putExtra("fees_array", moneyItems);
			}else if( v == phonePayTv){
				intent.putExtra("title_extra", R.string.phone_pay_title);
				moneyItems = new String[]{"50","100"};
				intent.putExtra("_type", 2);
				intent.putExtra("fees_array", moneyItems);
			}else if(v == unionPayTv){
				intent.putExtra("title_extra", R.string.union_pay_title);
				moneyItems = new String[]{"20","30","50","100"};
				intent.putExtra("_type", 3);
				intent.putExtra("fees_array", moneyItems);
			}else if(v == qqPayTv){
				intent.putExtra("title_extra", R.string.qq_pay_title);
				moneyItems = new String[]{"5","10","15","20","30","50","60","100"};
				intent.putExtra("_type", 4);
				intent.putExtra("fees_array", moneyItems);
			}else if(v == smsPayTv){
				// SMS only swaps the target class. It keeps the copied extras but gets no title,
				// "_type" or "fees_array".
				intent.setClass(this, SmsPayActivity.class);
			}
			startActivity(intent);
		}
	}
	@Subscribe
	public void paySuccess(PaySuccessEvent event){
		DebugUtil.logVerbose(TAG, "paySuccess");
		float fees = SharedPreferenceUtil.getInstance(this).getFees();
		// New balance = cached balance − event price. For example, 50.0 − 12.5 is written as 37.5
		// and shown as "37.50".
		SharedPreferenceUtil.getInstance(this).writeFees(fees - event.getPrice());
		extraMoneyTv.setText(getString(R.string.account_money,String.format("%.2f", fees-event.getPrice())));
		// Clearing the pending flag stops successGetUserData from starting another PayTask on the
		// next balance fetch.
		SharedPreferenceUtil.getInstance(this).writePayRequest(false);
		Toast.makeText(this, this.getString(R.string.pay_success), Toast.LENGTH_LONG).show();
		hideLoading();
	}
	
	@Subscribe
	public void payFail(PayFailEvent event){
		DebugUtil.logVerbose(TAG, "payFail");
		hideLoading();
		Toast.makeText(this, this.getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
		
	}
	
	@Subscribe 
	public void requestUserDataFinished(RequestFinishEvent event){
		// Only hides the loading dialog; the outcome arrives through the separate
		// available/unavailable events.
		hideLoading();
	}
	
	@Subscribe
	public void userDataUnavilable(UserDataUnvaliableEvent event){
		Toast.makeText(this, getString(R.string.error_get_user_data), Toast.LENGTH_LONG).show();
	}

	@Subscribe
	public void successGetUserData(UserDataAvailableEvent event){
		// The server balance replaces the cached one before the price comparison.
		SharedPreferenceUtil.getInstance(this).writeFees(event.getBalance());
		extraMoneyTv.setText(getString(R.string.account_money,String.format("%.2f", event.getBalance())));
		// pay right away if a payment is pending and the balance now covers the price
		if(event.getBalance() >= price){
			if(SharedPreferenceUtil.getInstance(this.getApplicationContext()).isPayRequest()){
				// For example, a balance of 20.0 against a price of 12.5, with the flag set and no
				// running task, starts a payment. The twelve string arguments are passed in a
				// fixed positional order.
				if(mPayTask == null || mPayTask.getStatus() == AsyncTask.Status.FINISHED){
					showLoading();
					pd.setMessage(getString(R.string.paying));
					mPayTask = new PayTask();
					mPayTask.execute(openId,productName,String.valueOf(price),appId,market,merchantNo,accountName,pid,uid,uuid,extra,callback);
				}
			}
		}
	}

	public void requestUserData(){
		if(userDataTask == null || userDataTask.getStatus() == AsyncTask.Status.FINISHED){
			showLoading();
			pd.setMessage(getString(R.string.request_user_dataing));
			DebugUtil.logVerbose(TAG, "requestForUserData()");
			userDataTask = new RequestUserDataTask();
			userDataTask.execute(openId);
		}
	}
}
