/*
 * Shows the message passed as the "info" extra in the shared tip dialog layout; a click routed to
 * onClick closes it.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 余额不足：显示服务器返回的提示（extra "info"），点击按钮关闭。
 */
public class ScoreNotEnoughActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_dialog_layout);
		((TextView) findViewById(R.id.tip_tv)).setText(getIntent().getStringExtra("info"));
	}

	public void onClick(View v) {
		finish();
	}
}
