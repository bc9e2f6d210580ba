/*
 * Shows hot_cartoon_activity_layout without a title bar and closes with a slide-right animation.
 */
package com.dorvalor.rocket;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

/**
 * 最热漫画：页面内容是 HotFragment 的分页列表，返回键或返回按钮以右滑动画关闭，同 NewActivity。
 */
public class HotActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_cartoon_activity_layout);
	}

	/**
	 * Handles only the back view; other ids do nothing.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			// Returning true keeps the default back handling from running, which would close the
			// screen without this animation.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
