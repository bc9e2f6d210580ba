/*
 * Shows the extra_less_money_tips message filled with the balance read from MyApplication.qubi
 * when the screen is created, then waits for one of two buttons; recharge opens BuyQubiActivity
 * and both buttons close this screen.
 */
package com.dorvalor.rocket.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;

/**
 * 趣币不足：买套餐或本话时余额不够，提示当前余额，可去充值（BuyQubiActivity）或取消。
 */
public class BuyQubiTipActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_qubi_tip_layout);
		((TextView) findViewById(R.id.msg)).setText(getString(R.string.extra_less_money_tips,
				MyApplication.qubi));
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.recharge).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The recharge check is the only branch, so cancel, and any other view given this
		// listener, just closes the screen.
		if (v.getId() == R.id.recharge) {
			startActivity(new Intent(this, BuyQubiActivity.class));
		}
		// Both buttons finish, so this tip is not left on the back stack behind BuyQubiActivity.
		finish();
	}
}
