/*
 * Dialog-sized screen shown after a failed purchase, with the product name and price from the
 * "extra_subject" and "extra_price" extras and the balance from SharedPreferenceUtil. Retry
 * returns RESULT_OK to the caller and closes; cancel brings ExtraMoneyTipsActivity forward. When
 * this activity receives a new intent, it clears the stored preferences and finishes.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalor.payclient.preference.SharedPreferenceUtil;

public class BuyFailActivity extends Activity implements View.OnClickListener {
	public static final int REQUEST_CODE = 1001;

	private TextView productNameTv, productFeesTv, balanceTv;
	private Button retryBtn, cancelBtn;// retry-充值，cancel-取消
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_failed_layout);
		// Full width but content height, so the window sits as a dialog over the previous screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setUpViews();
	}
	
	private void setUpViews(){
		productNameTv = (TextView) findViewById(R.id.product_name_tv);
		productFeesTv = (TextView) findViewById(R.id.product_fees_tv);
		balanceTv = (TextView) findViewById(R.id.account_money_tv);
		retryBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);		
		retryBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		String productName = getIntent().getStringExtra("extra_subject");
		// A missing price defaults to 0, shown as "0.00"; two-decimal formatting turns 6.5 into
		// "6.50".
		float productFees = getIntent().getFloatExtra("extra_price", 0.00f);

		productNameTv.setText(getString(R.string.product_name_tips, productName));
		productFeesTv.setText(getString(R.string.price_tips, String.format("%.2f", productFees)));
		balanceTv.setText(getString(R.string.extra_more_money_tips, String.format("%.2f", SharedPreferenceUtil.getInstance(getApplicationContext()).getFees())));
	}

	@Override
	public void onClick(View view) {
		if (view == retryBtn) {
			// RESULT_OK is the caller's signal to retry the recharge.
			setResult(RESULT_OK);
			finish();
		} else if (view == cancelBtn) {
			doCancel();
		}
	}

	private void doCancel() {
		//回到充值界面
		Intent intent = new Intent(this, ExtraMoneyTipsActivity.class);
		// With SINGLE_TOP, an existing ExtraMoneyTipsActivity has the activities above it finished
		// and receives onNewIntent instead of being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Preferences are cleared before finishing, so later screens read the stored values
		// afresh.
		SharedPreferenceUtil.getInstance(getApplicationContext()).clear();
		finish();
	}
	
}
