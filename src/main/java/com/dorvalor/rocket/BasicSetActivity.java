/*
 * Settings screen showing basic_set_layout under an action bar titled basic_set; tapping the
 * about_us_rl view opens AboutUsActivity.
 */
package com.dorvalor.rocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvalor.rocket.util.DebugUtil;

public class BasicSetActivity extends BaseActivity {
	private final static String TAG = DebugUtil.makeTag(BasicSetActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		initActionbar(true, R.string.basic_set);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.basic_set_layout);
	}

	/**
	 * Only about_us_rl is handled, opening the about screen with a slide-from-left transition;
	 * every other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_us_rl:
			Intent in = new Intent(this, AboutUsActivity.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;

		default:
			break;
		}
	}

}
