/*
 * Changes an account password: three fields are validated, then ModifyPasswordTask is started with
 * the old and new passwords plus the account name and app id taken from the intent. The outcome
 * arrives as bus events, received only while the activity is resumed; success closes the screen
 * and failure shows the event's message.
 */
package com.dorvalor.payclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.ModifyPasswordFailEvent;
import com.dorvalor.payclient.event.ModifyPasswordSuccessEvent;
import com.dorvalor.payclient.task.ModifyPasswordTask;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText oldPasswdEd, newPasswdEd,newPasswdAgainEd;
	private Button submitBtn;
	private ModifyPasswordTask mTask;

	private String name, appId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionbar(true, R.string.reset_password);
		setContentView(R.layout.modify_password_layout);
		setUpViews();
		// name and appId are only read when the submit button starts the task, so filling them
		// after the views are set up is enough.
		initParams();
	}

	private void initParams() {
		name = getIntent().getStringExtra("account_name_extra");
		appId = getIntent().getStringExtra("extra_appid");
	}

	private void setUpViews() {
		oldPasswdEd = (EditText) findViewById(R.id.old_password);
		newPasswdEd = (EditText) findViewById(R.id.new_password);
		newPasswdAgainEd = (EditText) findViewById(R.id.passwd_ed_again);
		submitBtn = (Button) findViewById(R.id.reset_password_btn);
		submitBtn.setOnClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onClick(View v) {
		if(v==submitBtn&&checkValidate()){
			doModify();
		}
	}

	private void doModify() {
		// Only one task runs at a time; taps while a request is pending are ignored.
		if(mTask==null||mTask.getStatus()==AsyncTask.Status.FINISHED){
			pd.setMessage(getString(R.string.request_servering));
			mTask = new ModifyPasswordTask();
			mTask.execute(oldPasswdEd.getText().toString(), newPasswdEd.getText().toString(),
					name, appId);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown, moving focus to the first empty
	 * field; the two new passwords must match exactly, case included.
	 */
	private boolean checkValidate() {
		boolean ret = false;
		if(TextUtils.isEmpty(oldPasswdEd.getText())){
			Toast.makeText(this, getString(R.string.old_password_blank), Toast.LENGTH_SHORT).show();
			oldPasswdEd.requestFocus();
		}else if(TextUtils.isEmpty(newPasswdEd.getText())){
			Toast.makeText(this, getString(R.string.new_password_blank), Toast.LENGTH_SHORT).show();
			newPasswdEd.requestFocus();
		}else if(TextUtils.isEmpty(newPasswdAgainEd.getText())){
			Toast.makeText(this, getString(R.string.new_again_password_blank), Toast.LENGTH_SHORT).show();
			newPasswdAgainEd.requestFocus();
		}else if(!newPasswdEd.getText().toString().equals(newPasswdAgainEd.getText().toString())){
			Toast.makeText(this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
		}else{
			ret = true;
		}
		return ret;
	}

	@Subscribe
	public void modifySuccess(ModifyPasswordSuccessEvent event) {
		Toast.makeText(this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Subscribe
	public void modifyFail(ModifyPasswordFailEvent event) {
		// Shows the failure message carried by the event and keeps the form open for another
		// attempt.
		Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
	}
}
