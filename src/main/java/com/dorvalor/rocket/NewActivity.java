/*
 * Shows a static titleless layout; tapping the view with id back or releasing the Back key
 * finishes it with a slide-right animation.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class NewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_cartoon_activity_layout);
	}
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
}
