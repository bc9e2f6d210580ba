/*
 * Shows the fixed SD card unmounted text in the shared tip dialog layout; a click routed to
 * onClick closes it.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 提示SD卡不可用：阅读和下载都要用到SD卡，没有时打开此页面，点击按钮关闭。
 */
public class SdcardNotAvailableActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_dialog_layout);
		((TextView) findViewById(R.id.tip_tv)).setText(R.string.sdcard_unmounted);
	}

	public void onClick(View v) {
		finish();
	}
}
