/*
 * Shows the terms of service layout; only the back view closes it, with the same slide-out
 * animation the other screens here use.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 服务条款。
 */
public class TermsOfService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_service_layout);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
}
