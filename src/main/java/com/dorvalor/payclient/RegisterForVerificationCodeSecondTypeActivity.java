/*
 * Runs the second registration step: the user enters a phone number, requests an SMS code, enters
 * it with an optional invitation code and submits. The name, password, app id, market and openuuid
 * arrive as extras from the first step. Submission runs a RegisterTask whose outcome comes back as
 * Otto bus events, received only while resumed. On success it broadcasts the status change, which
 * also finishes the first step, stores the account in shared preferences and the users table, and
 * then either finishes or returns RESULT_OK to the original caller.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.dorvalor.payclient.network.NetApi;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.RegisterTask;
import com.dorvalor.payclient.util.EmailPhoneUserNameFormatUtil;
import com.dorvalor.payclient.util.MD5Util;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterForVerificationCodeSecondTypeActivity extends Activity implements View.OnClickListener{
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private TextView textBack;
	private EditText edPhone;
	private EditText edYaoqing;
	private EditText edYanZheng;
	private Button getYanZhengCodeBtn;
    /** 获取手机验证码*/
	private LinearLayout lineYanzhengCode;
	private Button registerBtn;
	private Button registerFinishBtn;
	private String appId;
	private String market;
	private String openUUID;
	private String nickName;
	private String pwd;
	/** background pross bar */
	protected ProgressDialog pd;
	
	private String action;
	/**
	 * Seconds left before a new code can be requested; counted down by the timer handler and reset
	 * to 60 when it reaches zero.
	 */
	private int currentTime = 60;

	/**
	 * Kept so doRegister can refuse to start a second registration while one is still running.
	 */
	private RegisterTask mRegisterTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 无title：隐藏titile  
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_forverificationcode_secondactivity);
		
		// nickName and pwd are the values the first step put in extra_NickName and extra_pwd.
		appId = this.getIntent().getStringExtra("extra_appid");
		market = this.getIntent().getStringExtra("extra_market");
		openUUID = this.getIntent().getStringExtra("extra_openuuid");
		action = this.getIntent().getAction();
		nickName = this.getIntent().getStringExtra("extra_NickName");
		pwd = this.getIntent().getStringExtra("extra_pwd");
		setUpViews();
	}
	private void setUpViews(){
		textBack = (TextView)findViewById(R.id.register_back);
		textBack.setOnClickListener(this);
		
		edPhone = (EditText)findViewById(R.id.phone_ed);
		edYaoqing = (EditText)findViewById(R.id.yaoqing_code);
		edYanZheng = (EditText)findViewById(R.id.yanzheng_code);
		
		getYanZhengCodeBtn = (Button)findViewById(R.id.btn_getyanzheng_code);
		getYanZhengCodeBtn.setOnClickListener(this);
		
		registerBtn = (Button)findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
		
		registerFinishBtn = (Button)findViewById(R.id.register_finish_btn);
		registerFinishBtn.setOnClickListener(this);
	}
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edPhone.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		// The plain register button calls doRegister without checkFinishValidate; the finish
		// button validates first, and the code button validates the phone before sending.
		if (v == textBack) {
			finish();
		} else if (v == registerBtn) {
			/** 完成注册 */
			doRegister();
		} else if (v == getYanZhengCodeBtn) {
			if (checkValidate()) {
				/** 获取验证码 */
				getYanZhengCode();
			}
		} else if (v == registerFinishBtn) {
			if (checkFinishValidate()) {
				/** 完成注册 */
				doRegister();
			}
		}
	}
	private void getYanZhengCode() {
		DebugUtil.logError(TAG, "getYanZhengCode");
		
		DebugUtil.logError(TAG, "手机号码:"+ edPhone.getText().toString() + ":");
		// An empty field passes this check and starts the countdown; checkValidate in onClick has
		// already rejected empty input, so only non-11-digit text is caught here.
		if (!TextUtils.isEmpty(edPhone.getText()) && !edPhone.getText().toString().matches("\\d{11}")) {
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		} else {
			final Timer mTimer = new Timer();
			// Created on the UI thread, so handleMessage runs there and may update the button,
			// which the Timer thread itself must not touch.
			Handler handler = new Handler(){
				@Override
			       public void handleMessage(Message msg) {
						// Example: the first tick fires at once, giving 59 and the label "59秒后重发";
						// after 60 ticks it reaches 0, restores the label and clickability, resets
						// to 60 and cancels the timer.
						currentTime -= 1;
						getYanZhengCodeBtn.setText(new StringBuilder(String.valueOf(currentTime))
						.append("秒后重发").toString());
						getYanZhengCodeBtn.setClickable(false);
						if (currentTime == 0) {
							currentTime = 60;
							getYanZhengCodeBtn.setText("获取验证码");
							getYanZhengCodeBtn.setClickable(true);
							mTimer.cancel();
						}
				  }
			  };
			// Zero delay and a 1000 ms period give one tick per second, starting immediately.
			mTimer.schedule(new RefreshTimeTask(handler), 0, 1000);
		
			// Fire-and-forget: the response is not read, so a failed send still leaves the
			// countdown running.
			new GetYanZhengCode().execute();
		}
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registration and unregistration are paired with resume and pause, so the three
		// subscriber methods fire only while this screen is in front.
		Bus bus = BusProvider.getInstance();
        bus.register(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		Bus bus = BusProvider.getInstance();
		bus.unregister(this);
	}
	
	/**
	 * Requires a well-formed phone and a non-empty code; the invitation code is optional and never
	 * checked.
	 */
	private boolean checkFinishValidate() {
		boolean result = false;
		if (TextUtils.isEmpty(edPhone.getText())) {
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		} else if (!EmailPhoneUserNameFormatUtil.phoneFormat(edPhone.getText().toString())) {
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edYanZheng.getText())) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}
	
	/** Checks the phone number before requesting a verification code. */
	private boolean checkValidate() {
		boolean result = false;
		if (TextUtils.isEmpty(edPhone.getText())) {
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		} else if (!EmailPhoneUserNameFormatUtil.phoneFormat(edPhone.getText().toString())) {
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}
	
	/**
	 * 注册
	 */
	private void doRegister() {
		// A new task starts only if none exists or the previous one finished, so repeated taps
		// during a request are ignored.
		if (this.mRegisterTask == null
				|| this.mRegisterTask.getStatus() == AsyncTask.Status.FINISHED) {
			DebugUtil.logVerbose(TAG, "register");
			// hash a copy so that a retry does not hash the password again
			String password = pwd;
			// Only for that app id is the hash sent; for every other app the stored password goes
			// out as entered.
			if ("sjmh".equals(appId)) {
				password = MD5Util.getMD5String(pwd);
			}
			mRegisterTask = new RegisterTask();
			// The dialog is not cancelable and stays up until a RequestFinishEvent arrives and
			// registerFinish hides it.
			showLoading();
			mRegisterTask.execute(nickName, password, edPhone.getText().toString(),
					openUUID,appId,market, edYaoqing.getText().toString(),edYanZheng.getText().toString());
		}
	}
	@Subscribe 
	public void registerFinish(RequestFinishEvent e){
		hideLoading();
	}
	/**
	 * Falls back to the generic failure string when the event carries no message.
	 */
	@Subscribe 
	public void registerFail(RegisterFailEvent e){
		if(TextUtils.isEmpty(e.getMessage())){
			Toast.makeText(this, this.getString(R.string.register_fail), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	@Subscribe 
	public void registerSuccess(RegisterSuccessEvent e){
		
		Toast.makeText(this, this.getString(R.string.register_success), Toast.LENGTH_SHORT).show();
		Intent registerSuccessIntent = new Intent("com.dorvalor.android.cartoon.main.registersuccess");  
        this.sendBroadcast(registerSuccessIntent); 
        
        // Same action as NEED_CHANGE in the first step, so that screen's receiver finishes it.
        Intent receiverIntent = new Intent("com.dorvalor.android.cartoon.main.changeuserstatus");
        this.sendBroadcast(receiverIntent);  
		
        // New accounts start with zero fees in preferences and a zero balance in the database.
        SharedPreferenceUtil.getInstance(getApplicationContext()).writeAccountName(e.getName());
		SharedPreferenceUtil.getInstance(getApplicationContext()).writeFees(0.0f);
		SharedPreferenceUtil.getInstance(getApplicationContext()).writeOpenId(e.getOpenId());
		
		Intent intent = new Intent();
		intent.putExtra("account_name_extra", e.getName());
		intent.putExtra("extra_openuuid", e.getOpenUUID());
		intent.putExtra("extra_openid", e.getOpenId());
		// callback_extra reached this intent because the first step copied all its incoming
		// extras.
		intent.putExtra("callback_extra", getIntent().getStringExtra("callback_extra"));
		intent.setAction("com.dorvalor.lib.registersuccess");
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent); 
		
		// Passing null selection deletes every row, so after the insert the users table holds only
		// the newly registered account.
		int count = DbService.delete(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()), "users", null, null);
		DebugUtil.logVerbose(TAG, "delete user data count=="+count);
		ContentValues cv = new ContentValues();
		cv.put("account_name", e.getName());
		cv.put("open_id", e.getOpenId());
		cv.put("openuuid", e.getOpenUUID());
		cv.put("balance", 0.0f);
		DbService.insert(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()), "users", null, cv);
		
		
		// Launches with the register action simply close; any other launch returns RESULT_OK,
		// which is forwarded to the first step's caller.
		if ("com.dorvalor.payclient.register".equals(action)) {
			finish();
		} else {
			navigateToDialogActivity();
		}
	}
	
	private void navigateToDialogActivity() {
		setResult(RESULT_OK);
		finish();
		
	}
		
	protected void showLoading() {
		// The dialog is built once and reused; later calls only show it again.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage(this.getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		} else {
			pd.show();
		}
	}
	
	protected void hideLoading() {
		if (pd != null) {
			pd.dismiss();
		}
	}
	
	
	/**
	 * 子线程：获取验证码
	 */
	class GetYanZhengCode extends AsyncTask<Void, Void, Void> {
		/**
		 * Reads the phone field on the background thread and performs the request there, keeping
		 * network work off the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			NetApi.getYanZhengCode(edPhone.getText().toString());
			return null;
		}
	}
	/**
	 * Runs on the Timer's thread and only posts a message, leaving all view updates to the
	 * handler.
	 */
	class RefreshTimeTask extends TimerTask {
		private Handler handler;
     public RefreshTimeTask(Handler handler) {
      this.handler = handler;
     }

     public void run() {
       // An empty Message suffices because the handler ignores its contents and treats each as one
       // second elapsed.
       handler.sendMessage(new Message());
     }
   }
}
