/*
 * Shows a welcome-back message for the account stored in the users table and closes itself four
 * seconds later, or at once when the table is empty. Its switch button reopens LoginActivity with
 * the switch action and the same extras, so that screen reports its results with switch-specific
 * wording.
 */
package com.dorvalor.payclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;

public class LoginSuccessActivity extends Activity implements View.OnClickListener {

	/**
	 * Time, in milliseconds, that the welcome message stays on screen before the activity finishes
	 * itself.
	 */
	private static final long DELAY_MILLON_SECONDS = 4000;
	private Handler handler;
	private Button switchButton;
	private TextView textView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 11) {
			this.setFinishOnTouchOutside(false);
		}
		handler = new Handler();
		setContentView(R.layout.login_result);

		textView = (TextView) findViewById(R.id.login_reult_tv);
		switchButton = (Button) findViewById(R.id.switch_button);

		switchButton.setOnClickListener(this);

		Cursor cursor = DbService.query(PayClientSqliteHelper
				.getSqliteHelper(getApplicationContext()), "users", null, null,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			textView.setText(getString(R.string.welcome_back, cursor
					.getString(cursor.getColumnIndex("account_name"))));
			// The Handler was created on the main thread in onCreate, so the delayed finish runs
			// there, even if the switch screen was opened in the meantime.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, DELAY_MILLON_SECONDS);
		} else {
			// With no stored account there is nobody to greet, so the screen closes immediately.
			finish();
		}
		cursor.close();
	}

	@Override
	public void onClick(View v) {
		if (v == switchButton) {
			navigateToSwitchAccountPage();
		}
	}

	private void navigateToSwitchAccountPage() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction("com.dorvalor.payclient.switch");
		// Forwarding the extras keeps appid, openuuid and callback_extra available to the login
		// screen.
		intent.putExtras(getIntent());
		startActivity(intent);
	}

}
