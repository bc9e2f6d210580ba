/*
 * Shows home_layout full-screen with no title bar; the layout supplies the whole screen.
 */
package com.dorvalor.rocket;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 设置：承载 HomeFragment（用户、VIP、积分任务、红包、游戏、社区、下载、缓存、反馈、关于）。
 */
public class HomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
	}
}
