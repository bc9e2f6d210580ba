/*
 * Password reset screen: the user enters an account name, a new password in the yaoqing field and
 * a verification code. The get-code button starts a 60-second countdown on itself, driven by a
 * Timer posting to a Handler, and requests a code in the background. Submitting checks the fields,
 * then ForgetPwdTask sends the URL-encoded name, an MD5 hash of the new password and the code. A
 * JSON reply with code 101 shows a toast and closes the screen, and any other code shows the
 * reply's info text.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.network.NetApi;
import com.dorvalor.payclient.util.MD5Util;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码的类
 * 
 */
public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private TextView textBack;
	ForgetPwdTask forgetPwdTask;
	private EditText edNickName;
	private EditText edYaoqing;
	private EditText edYanZheng;
	private Button getYanZhengCodeBtn;
	private Button registerBtn;

	private String nickName;
	private String pwd;
	private String appId;
	private String market;
	private String action;
	private String openUUID;

	protected ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView. Here it also precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpwd_activity);
		appId = getIntent().getStringExtra("extra_appid");
		market = getIntent().getStringExtra("extra_market");
		openUUID = getIntent().getStringExtra("extra_openuuid");
		action = getIntent().getAction();

		nickName = getIntent().getStringExtra("extra_NickName");
		pwd = getIntent().getStringExtra("extra_pwd");

		setUpViews();
	}

	private void setUpViews() {
		textBack = (TextView) findViewById(R.id.register_back);
		textBack.setOnClickListener(this);
		edNickName = (EditText) findViewById(R.id.nick_name_ed);
		edYaoqing = (EditText) findViewById(R.id.yaoqing_code);
		edYanZheng = (EditText) findViewById(R.id.yanzheng_code);

		getYanZhengCodeBtn = (Button) findViewById(R.id.btn_getyanzheng_code);
		getYanZhengCodeBtn.setOnClickListener(this);
		registerBtn = (Button) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumes reach the activity and hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edNickName.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v == textBack) {
			finish();
		} else if (v == registerBtn) {
			if (checkValidate())
				doRegister();
		} else if (v == getYanZhengCodeBtn) {
			getYanZhengCode();
		}
	}

	/**
	 * Seconds left on the resend countdown. The handler decrements it and resets it to 60 when it
	 * reaches 0.
	 */
	private int currentTime = 60;

	private void getYanZhengCode() {
		if (TextUtils.isEmpty(edNickName.getText())) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else {
			final Timer mTimer = new Timer();
			// Built on the UI thread, so the Timer thread's messages update the button there. The
			// first tick shows 59, and the 60th tick reaches 0, restores the label, re-enables
			// clicks and cancels the timer.
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					currentTime--;
					getYanZhengCodeBtn.setText(currentTime + "秒后重发");
					getYanZhengCodeBtn.setClickable(false);
					if (currentTime == 0) {
						currentTime = 60;
						getYanZhengCodeBtn.setText("获取验证码");
						getYanZhengCodeBtn.setClickable(true);
						mTimer.cancel();
					}
				}
			};
			TimerTask task = new RefreshTimeTask(mHandler);
			// First tick fires immediately, then once every 1000 ms.
			mTimer.schedule(task, 0, 1000);
			// The code request runs alongside the countdown, and its result is not used here.
			new GetYanZhengCode().execute();
		}
	}

	/**
	 * 获取验证码
	 * 
	 */
	class GetYanZhengCode extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			NetApi.getYanZhengCodeByName(edNickName.getText().toString());
			return null;
		}
	}

	class RefreshTimeTask extends TimerTask {
		private Handler handler = null;

		public RefreshTimeTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// The message carries nothing; its arrival alone counts as one second.
			handler.sendMessage(new Message());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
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

	/**
	 * 
	 * 数据合法性检查
	 * 
	 */
	private boolean checkValidate() {
		boolean returnValue = false;
		if (TextUtils.isEmpty(edNickName.getText())) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			edNickName.requestFocus();
		} else if (TextUtils.isEmpty(edYaoqing.getText())) {
			Toast.makeText(this, "新秘密不能为空", Toast.LENGTH_SHORT).show();
			edYaoqing.requestFocus();
		} else if (edYaoqing.getText().toString().length() < 6) {
			Toast.makeText(this, "密码长度不够", Toast.LENGTH_SHORT).show();
			edYaoqing.requestFocus();
		} else if (TextUtils.isEmpty(edYanZheng.getText())) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			edYanZheng.requestFocus();
		} else {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * 执行密码修改
	 * 
	 */
	private void doRegister() {
		// Only one reset request runs at a time; clicks during a pending one are ignored.
		if (forgetPwdTask == null
				|| forgetPwdTask.getStatus() == AsyncTask.Status.FINISHED) {
			forgetPwdTask = new ForgetPwdTask();
			forgetPwdTask.execute();
		}
	}

	/**
	 * 密码修改任务
	 * 
	 */
	class ForgetPwdTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String accountName = edNickName.getText().toString();
			String nickName = null;
			String res = "";
			try {
				// The name is URL-encoded as UTF-8 before sending. If anything throws, res stays
				// empty.
				if (accountName != null)
					nickName = URLEncoder.encode(accountName, "utf-8");
				// The new password is sent as an MD5 hash, followed by the entered code and a
				// fixed final argument.
				res = NetApi.forgetPwd(nickName,
						MD5Util.getMD5String(edYaoqing.getText().toString()),
						edYanZheng.getText().toString(), "sjmh");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);
			showLoading();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.e("tag", result);
			hideLoading();
			JSONObject obj;
			try {
				// An empty or non-JSON reply throws JSONException, which is only printed. The
				// dialog was already hidden, so the screen stays open with no message.
				obj = new JSONObject(result);
				// Only code 101 counts as success; any other code shows the server's info text.
				if (obj.getInt("code") == 101) {
					Toast.makeText(getBaseContext(), "密码已经修改",
							Toast.LENGTH_SHORT).show();
					finish();
				} else
					Toast.makeText(getBaseContext(), obj.getString("info"),
							Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void showLoading() {
		// Created once and reused. It cannot be dismissed with back, only by hideLoading.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		} else {
			pd.show();
		}
	}

	protected void hideLoading() {
		if (pd != null)
			pd.dismiss();
	}
}
