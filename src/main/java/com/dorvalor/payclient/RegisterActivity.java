/*
 * Shows the registration dialog, which collects a nickname, the password twice and an optional
 * phone number, then validates them locally before running a RegisterTask. Results arrive as Otto
 * bus events, which are received only between onResume and onPause. On success, the activity
 * stores the account name, a zero balance and the open id in preferences, and sends them in a
 * local broadcast. It then replaces the local users table with the new user and finishes. The
 * launching intent's action decides whether a result is set: the "com.dorvalor.payclient.register"
 * action means no RESULT_OK is returned on success and no RESULT_CANCELED on Up.
 */
package com.dorvalor.payclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.RegisterFailEvent;
import com.dorvalor.payclient.event.RegisterSuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.RegisterTask;
import com.dorvalor.payclient.util.MD5Util;

public class RegisterActivity extends AbstractDialogActivity implements View.OnClickListener {
	
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private EditText edNickName;
	private EditText edPasswd;
	private EditText edPasswdAgain ;
	private EditText edPhone;
	private Button registerBtn ;
	private String appId;
	private String market;
	private String openUUID;
	/**
	 * Compared in onOptionsItemSelected and registerSuccess to decide whether a result code is set
	 * before finishing.
	 */
	private String action;
	private RegisterTask mRegisterTask;
	/**
	 * setFinishOnTouchOutside exists only from API 11, hence the lint suppression and the version
	 * check below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugUtil.logVerbose(TAG, "onCreate");
		setContentView(R.layout.new_register_layout);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// Keeps the dialog open when the user touches outside it.
			setFinishOnTouchOutside(false);
		}
		appId = getIntent().getStringExtra("extra_appid");
		market = getIntent().getStringExtra("extra_market");
		openUUID = getIntent().getStringExtra("extra_openuuid");
		action = getIntent().getAction();
		setupViews();
	}
	
	private void setupViews(){
		edNickName = (EditText) findViewById(R.id.nick_name_ed);
		edPasswd = (EditText) findViewById(R.id.passwd_ed);
		edPasswdAgain = (EditText) findViewById(R.id.passwd_again_ed);
		edPhone = (EditText) findViewById(R.id.phone_ed);
		registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// Up sets RESULT_CANCELED only when the activity was not launched with the register
			// action; in both cases it finishes.
			if(!"com.dorvalor.payclient.register".equals(action)){
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			return true;
		}else{
			return super.onOptionsItemSelected(item);	
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of Back are consumed, and the activity finishes only on
		// ACTION_UP, so one press finishes it once. Unlike Up, Back always sets RESULT_CANCELED.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP){
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			return true;
		}else{
		   return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Bus bus = BusProvider.getInstance();
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bus bus = BusProvider.getInstance();
		bus.unregister(this);
	}

	@Override
	public void onClick(View v) {
		if( v == registerBtn){
			if(checkValidate()){
				doRegister();
			}
		}
	}
	
	/**
	 * Checks run in order, and only the first failure shows a toast. For example, an empty
	 * nickname with mismatched passwords reports only the nickname.
	 */
	private boolean checkValidate(){
		boolean validate = false;
		if( TextUtils.isEmpty(edNickName.getText())){
			Toast.makeText(this, getString(R.string.nickname_blank), Toast.LENGTH_SHORT).show();
			edNickName.requestFocus();
		}else if( TextUtils.isEmpty(edPasswd.getText())){
			Toast.makeText(this, getString(R.string.password_blank), Toast.LENGTH_SHORT).show();
			edPasswd.requestFocus();
		}else if( TextUtils.isEmpty(edPasswdAgain.getText())){
			Toast.makeText(this, getString(R.string.password_blank), Toast.LENGTH_SHORT).show();
			edPasswdAgain.requestFocus();
		}else if(!edPasswd.getText().toString().equals(edPasswdAgain.getText().toString())){
			Toast.makeText(this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
		}else if(!TextUtils.isEmpty(edPhone.getText()) && !edPhone.getText().toString().matches("\\d{11}")){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else{
			validate = true;
		}
				
		return validate;	
	}
	
	private void doRegister(){
		// Ignores taps while a previous registration task is still running.
		if(mRegisterTask == null || mRegisterTask.getStatus() == AsyncTask.Status.FINISHED ){
			DebugUtil.logVerbose(TAG, "register");
			String passwd = edPasswd.getText().toString();
			// the "sjmh" app sends the password as an MD5 hash
			if("sjmh".equals(appId)){
				passwd = MD5Util.getMD5String(passwd);
			}
			mRegisterTask = new RegisterTask();
			showLoading();
			// Positional arguments are nickname, password (possibly hashed), phone (possibly ""),
			// openUUID, appId, market, and two empty strings.
			mRegisterTask.execute(edNickName.getText().toString(), passwd, edPhone.getText().toString(),openUUID, appId, market, "", "");
		}
	}
	
	@Subscribe
	public void registerFinish(RequestFinishEvent event){
		hideLoading();
	}
	
	@Subscribe
	public void registerFail(RegisterFailEvent event){
		// Prefers the event's own message and falls back to the generic text when it is empty.
		if(TextUtils.isEmpty(event.getMessage())){
			Toast.makeText(this, getString(R.string.register_fail), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Subscribe
	public void registerSuccess(RegisterSuccessEvent event){
		Toast.makeText(this, getString(R.string.register_success), Toast.LENGTH_SHORT).show();
		SharedPreferenceUtil.getInstance(getApplicationContext()).writeAccountName(event.getName());
		// A new account starts with a cached balance of 0.0, which matches the "balance" column
		// inserted below.
		SharedPreferenceUtil.getInstance(getApplicationContext()).writeFees(0.0f);
		SharedPreferenceUtil.getInstance(getApplicationContext()).writeOpenId(event.getOpenId());
		final Intent intent = new Intent();
		intent.putExtra("account_name_extra", event.getName());
		intent.putExtra("extra_openuuid", event.getOpenUUID());
		intent.putExtra("extra_openid", event.getOpenId());
		intent.putExtra("callback_extra", getIntent().getStringExtra("callback_extra"));
		intent.setAction("com.dorvalor.lib.registersuccess");
		// LocalBroadcastManager delivers this only to receivers inside the same process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// keep only the newly registered user in the local table
		int count = DbService.delete(PayClientSqliteHelper.getSqliteHelper(this.getApplicationContext()), "users", null, null);
		DebugUtil.logVerbose(TAG, "delete user data count=="+count);
		ContentValues cv = new ContentValues();
		cv.put("account_name", event.getName());
		cv.put("open_id", event.getOpenId());
		cv.put("openuuid", event.getOpenUUID());
		cv.put("balance", 0.0f);
		DbService.insert(PayClientSqliteHelper.getSqliteHelper(this.getApplicationContext()), "users", null, cv);
		// With the register action, the activity just finishes; otherwise it returns RESULT_OK to
		// its caller through navigateToDialogActivity.
		if("com.dorvalor.payclient.register".equals(action)){
			finish();
		}else{
			navigateToDialogActivity();
		}
	}
	
	private void navigateToDialogActivity(){
		setResult(Activity.RESULT_OK);
		finish();
	}
}
