/*
 * Confirmation screen after a successful purchase, showing the product name and price from intent
 * extras and the balance from SharedPreferenceUtil. Both the confirm button and Back bring
 * ExtraMoneyTipsActivity forward with clear-top flags instead of simply closing. The stored
 * preferences are cleared in onDestroy, after setUpViews has already read the balance.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;

/**
 * 购买成功界面
 */
public class BuySuccessDialogActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = BuySuccessDialogActivity.class
			.getSimpleName();

	private TextView productNameTv, productFeesTv, balanceTv;
	private Button confirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_success_layout);
		getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		setUpViews();
	}

	private void setUpViews() {
		productNameTv = (TextView) findViewById(R.id.product_name_tv);
		productFeesTv = (TextView) findViewById(R.id.product_fees_tv);
		balanceTv = (TextView) findViewById(R.id.account_money_tv);

		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);

		String productName = getIntent().getStringExtra("extra_subject");
		float productFees = getIntent().getFloatExtra("extra_price", 0.00f);
		// Read here, before onDestroy clears the preferences.
		float balance = SharedPreferenceUtil.getInstance(
				getApplicationContext()).getFees();
		DebugUtil.logVerbose(TAG, "productFees=" + productFees);
		DebugUtil.logVerbose(TAG, "balance" + balance);

		productNameTv.setText(getString(R.string.product_name_tips,
				productName));
		productFeesTv.setText(getString(R.string.price_tips,
				String.format("%.2f", productFees)));
		balanceTv.setText(getString(R.string.extra_more_money_tips,
				String.format("%.2f", balance)));
	}

	@Override
	public void onClick(View view) {
		if (view == confirmBtn) {
			clearAllActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");
		// Clearing in onDestroy ties the reset to this screen's teardown, whichever way it is
		// left.
		SharedPreferenceUtil.getInstance(getApplicationContext()).clear();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both down and up Back events return true, so the default Back handling never runs;
		// acting only on ACTION_UP makes one press navigate once.
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 拦截back键
			if (event.getAction() == KeyEvent.ACTION_UP) {
				clearAllActivity();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void clearAllActivity() {
		// 回到充值界面
		Intent intent = new Intent(this, ExtraMoneyTipsActivity.class);
		// Clear-top with single-top reuses the existing ExtraMoneyTipsActivity and finishes
		// everything above it, including this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

}
