/*
 * Shows the game recommendation layout with no title bar; the first Back press closes it with a
 * right-slide animation and is consumed, while held-key repeats and other keys go to the base
 * class.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

public class GameActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_recommend_layout);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
