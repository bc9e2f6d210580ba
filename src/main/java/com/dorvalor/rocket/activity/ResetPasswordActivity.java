/*
 * Changes the account password. The user types the old and new passwords, and both are sent as
 * typed to ResetPasswordAsyncTask. Results come back through three public methods. Each one clears
 * mResetTask so a later click can start a new task. The two error paths also enable the send
 * button again.
 */
package com.dorvalor.rocket.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.ResetPasswordAsyncTask;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText mOldPd;
	private EditText mNewPd;
	private Button mSend;
	private ResetPasswordAsyncTask mResetTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpassword_layout);
		initActionBar(true, 0);
		mOldPd = (EditText) findViewById(R.id.old_password);
		mNewPd = (EditText) findViewById(R.id.new_password);
		mSend = (Button) findViewById(R.id.reset_password_btn);
		mSend.setOnClickListener(this);
		TCAgent.setReportUncaughtExceptions(true);
	}

	@Override
	public void onClick(View v) {
		// Network is checked before the view id, so any click while offline shows the no-network
		// message.
		if (!MyApplication.INSTANCE.netAvailable()) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.reset_password_btn) {
			if (!TextUtils.isEmpty(mOldPd.getText()) && !TextUtils.isEmpty(mNewPd.getText())) {
                // No new task starts while one is running. The button is disabled either way.
                if (mResetTask == null || mResetTask.isCancelled()) {
                    mResetTask = new ResetPasswordAsyncTask(this);
                    mResetTask.execute(mOldPd.getText().toString(), mNewPd.getText().toString());
                }
                mSend.setEnabled(false);
			} else {
				Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	public void onResetSuccess() {
		// The activity finishes, so the button is not enabled again.
		mResetTask = null;
		Toast.makeText(this, R.string.reset_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	public void onNetError() {
		// Clearing the task and enabling the button lets the user retry.
		mResetTask = null;
		Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
		mSend.setEnabled(true);
	}

	public void onError(String error) {
		mResetTask = null;
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		mSend.setEnabled(true);
	}

}
