/*
 * Lets the user pick one recharge amount from a resource list and a payment button, then generates
 * an order in the background through OrderGenerateTask. Once the order exists,
 * onOrderGenerateSuccess reports it as failed through RechargeCallbackTask, tells the user it is
 * unpaid and re-enables the buttons; onNetError re-enables them too. The balance shown comes from
 * MyApplication.qubi and is refreshed each time the screen returns.
 */
package com.dorvalor.rocket.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.OrderGenerateTask;
import com.dorvalor.rocket.aynctask.RechargeCallbackTask;

/**
 * 充值趣币：选金额（1元1趣币，与支付客户端的余额同一单位）和渠道，OrderGenerateTask 向服务器生成订单。
 * 短信、支付宝等支付渠道是计费服务，这里不重建：订单按未支付处理，以失败状态交给
 * RechargeCallbackTask 记录，并同步服务器上的余额。
 */
public class BuyQubiActivity extends BaseActivity implements View.OnClickListener {

	private TextView mBalanceTv;
	private ListView mAmountLv;
	private Button mSmsBtn;
	private Button mAlipayBtn;
	private int[] mPrices;
	private OrderGenerateTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_qubi_layout);
		initActionBar(true, 0);
		setTitle(getString(R.string.recharge_center));
		mBalanceTv = (TextView) findViewById(R.id.user_money_tv);
		mAmountLv = (ListView) findViewById(R.id.amount_list);
		mSmsBtn = (Button) findViewById(R.id.sms_pay_btn);
		mAlipayBtn = (Button) findViewById(R.id.alipay_btn);
		// Labels follow the same order as the prices, so a list position indexes mPrices directly.
		mPrices = getResources().getIntArray(R.array.recharge_prices);
		String[] items = new String[mPrices.length];
		for (int i = 0; i < mPrices.length; i++) {
			items[i] = getString(R.string.item_fees, mPrices[i]);
		}
		mAmountLv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, items));
		mSmsBtn.setOnClickListener(this);
		mAlipayBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBalanceTv.setText(getString(R.string.qubi_balance, MyApplication.qubi));
	}

	@Override
	public void onClick(View v) {
		// Until the user picks a row this gives INVALID_POSITION, and only a prompt is shown.
		int pos = mAmountLv.getCheckedItemPosition();
		if (pos == ListView.INVALID_POSITION) {
			Toast.makeText(this, R.string.item_fees_unselected, Toast.LENGTH_SHORT).show();
		} else if (!MyApplication.INSTANCE.netAvailable()) {
			Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
		} else {
			// Any click not on the SMS button takes the other channel; the price is passed twice,
			// with the channel and the list position.
			int channel = v == mSmsBtn ? OrderGenerateTask.CHANNEL_SMS : OrderGenerateTask.CHANNEL_ALIPAY;
			mTask = new OrderGenerateTask(this);
			mTask.execute(mPrices[pos], mPrices[pos], channel, pos);
		}
	}

	public void enableBtns(boolean enable) {
		mSmsBtn.setEnabled(enable);
		mAlipayBtn.setEnabled(enable);
	}

	public void onNetError() {
		Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
		enableBtns(true);
	}

	public void onOrderGenerateSuccess(String id, int channel, int pos) {
		new RechargeCallbackTask().execute(id, RechargeCallbackTask.STATUS_FAILURE, "");
		Toast.makeText(this, R.string.recharge_unpaid, Toast.LENGTH_SHORT).show();
		enableBtns(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// Stops a pending order task when the screen goes away.
			mTask.abort();
		}
	}
}
