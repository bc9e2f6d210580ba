/*
 * Shows the fixed storage insufficient text in the shared tip dialog layout; a click routed to
 * onClick closes it.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 提示存储空间不足：下载因空间不足停止时打开此页面，点击按钮关闭。
 */
public class StorageInsufficientActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_dialog_layout);
		((TextView) findViewById(R.id.tip_tv)).setText(R.string.storage_insufficient);
	}

	public void onClick(View v) {
		finish();
	}
}
