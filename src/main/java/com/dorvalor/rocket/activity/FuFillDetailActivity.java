/*
 * Lets the user fill in account details, or change them. The boolean intent extra ISMODIFY picks
 * the mode. It also picks the layout, which input views exist and which validation branch runs.
 * Add mode asks for a nickname, a password and an optional phone. Modify mode asks for a nickname
 * or a phone and offers a button to the password reset screen. Valid input goes to
 * FulFillUserDataAsyncTask, with this activity as its RequestCallback. storeBt is disabled while a
 * request runs, and onFinish enables it again.
 */
package com.dorvalor.rocket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.FulFillUserDataAsyncTask;
import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.util.CommonUtils;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FuFillDetailActivity extends BaseActivity implements View.OnClickListener, RequestCallback {
	
	/**
	 * Intent extra key. When true, the modify layout is shown and no password field is used. When
	 * missing, add mode is the default.
	 */
	public static final String ISMODIFY = "is_modify";
	
	private EditText nickNameEd;
	
	private EditText passwdEd;
	
	private EditText phoneEd;
	
	private Button storeBt;
	
	private Button modifyPasswdBt;
	
	/**
	 * Set once in onCreate and read by setUpViews and checkInputValidate, so it must be assigned
	 * before setUpViews runs.
	 */
	private boolean isModify = false;
	
	/**
	 * The most recently submitted task, kept so that onDestroy can cancel it.
	 */
	private FulFillUserDataAsyncTask fulfillTask;
	
	private static final String TAG = "FuFillDetailActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isModify = getIntent().getBooleanExtra(ISMODIFY, false);
		if(!isModify){
			setContentView(R.layout.fufill_detail_layout);
		}else{
			setContentView(R.layout.modify_detail_layout);
		}
		initActionBar(true, 0);
		if(!isModify){
			setTitle(getString(R.string.detail_add));
		} else {
			setTitle(getString(R.string.detail_modify));
		}
		setUpViews();
	};
	
	
	/**
	 * Which views are looked up depends on the mode. passwdEd is found only in add mode and
	 * modifyPasswdBt only in modify mode, so the other field stays null.
	 */
	private void setUpViews() {
		nickNameEd = (EditText) findViewById(R.id.nick_name);
		phoneEd = (EditText) findViewById(R.id.enter_phone);		
		storeBt = (Button) findViewById(R.id.store_btn);
		if (isModify) {
			modifyPasswdBt = (Button) findViewById(R.id.modify_passwd);
			modifyPasswdBt.setOnClickListener(this);
			nickNameEd.setText(MyApplication.nickName);
			// The stored phone is shown only when it is not empty and not the literal text "null"
			// after trimming. For example, a stored " null " leaves the field blank.
			if (!TextUtils.isEmpty(MyApplication.PHONENUM)&&!"null".equals(MyApplication.PHONENUM.trim()))
				phoneEd.setText(MyApplication.PHONENUM);
		}else{
			passwdEd = (EditText) findViewById(R.id.enter_password);
		}
		storeBt.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View view) {
		// In add mode modifyPasswdBt is null, so this never matches and every click goes to
		// validation.
		if (view == modifyPasswdBt) {
			Intent intent = new Intent(this , ResetPasswordActivity.class);
			startActivity(intent);
		} else{
			checkInputValidate();
		}
	}

	/**
	 * Add mode requires a nickname that is not all digits ("12345" is rejected, "ab1" passes) and
	 * a password. Modify mode requires a nickname or a phone. In both modes a phone is optional,
	 * but if given it must be exactly 11 digits.
	 */
	private void checkInputValidate() {
		if (!isModify) {
			if (CommonUtils.isValidate(this, nickNameEd,getString(R.string.nickname_is_empty))){
				if(nickNameEd.getText().toString().matches("\\d*")){
					Toast.makeText(FuFillDetailActivity.this, getString(R.string.nickname_is_digits), Toast.LENGTH_LONG).show();
					nickNameEd.requestFocus();
				}else{
					if(CommonUtils.isValidate(this, passwdEd,getString(R.string.enter_password))){	
						// matches() tests the whole string, so a 10-digit number or
						// "+8613800138000" is rejected, while an empty field skips the check.
						if((!TextUtils.isEmpty(phoneEd.getText()))&&!phoneEd.getText().toString().matches("\\d{11}"))
							Toast.makeText(FuFillDetailActivity.this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
						else
							fufillData();
					}
				}
					
			}
		}else {
			// With both fields empty there is nothing to update.
			if (TextUtils.isEmpty(nickNameEd.getText()) 
					&& TextUtils.isEmpty(phoneEd.getText())) {
				Toast.makeText(this,getString(R.string.less_input_one),Toast.LENGTH_SHORT).show();
			}else if ((!TextUtils.isEmpty(phoneEd.getText()))&&!phoneEd.getText().toString().matches("\\d{11}")) {
				Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
			} else {

				modifyData();
			}
		}
	}
	
	/**
	 * Disables the button until onFinish runs. Task arguments are, in order: URL-encoded nickname,
	 * password, phone as typed.
	 */
	private void modifyData() {
			storeBt.setEnabled(false);
			fulfillTask = new FulFillUserDataAsyncTask(this);
			try {
				// no password when only modifying the details
				fulfillTask.execute(URLEncoder.encode(nickNameEd.getText().toString(),"UTF-8"), null, phoneEd.getText().toString());
				System.out.println(URLEncoder.encode(nickNameEd.getText().toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	}


	/**
	 * Same as modifyData, but it passes the password as typed, unencoded, in the second slot.
	 */
	private void fufillData() {
		storeBt.setEnabled(false);
		fulfillTask = new FulFillUserDataAsyncTask(this);
		try {
			//URL-encode the nickname as UTF-8
			fulfillTask.execute(URLEncoder.encode(nickNameEd.getText().toString(),"UTF-8"), passwdEd.getText().toString(), phoneEd.getText().toString());
			System.out.println(URLEncoder.encode(nickNameEd.getText().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onNetError() {
		Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onError(String errorMsg) {
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();		
	}


	@Override
	public void onSuccess(String result) {
		// The raw server response is logged before the activity closes.
		DebugUtil.verbose(TAG, result);
		Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the background thread. The reference is dropped after that.
		if(fulfillTask != null && !fulfillTask.isCancelled()){
			fulfillTask.cancel(true);
			fulfillTask = null;
		}
	}


	@Override
	public void onFinish() {
		// Called when a request ends, so the user can submit again after an error.
		storeBt.setEnabled(true);
	}
	
	/**
	 * Gets the string's bytes in the platform default charset and decodes them as charset. Returns
	 * null when charset is not supported.
	 */
	public String encodeString(String original,String charset) {
		try {
			byte[] stringByte = original.getBytes();
			String newString = new String(stringByte,charset);
			return newString;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
