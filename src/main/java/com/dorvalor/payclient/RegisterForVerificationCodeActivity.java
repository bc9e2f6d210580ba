/*
 * Drives the first step of a registration flow: it collects a user name and password, checks them
 * locally, then hands them to RegisterForVerificationCodeSecondTypeActivity for the
 * phone-verification step. The opening intent's app id, market and openuuid extras are read in
 * onCreate and forwarded, together with every other incoming extra, when the next screen starts. A
 * broadcast receiver registered in onCreate closes this screen when the second step reports
 * success. An unused-looking helper, NameIsLegal, can check the name with the server and then
 * continue the same way.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;
import com.dorvalor.payclient.util.EmailPhoneUserNameFormatUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterForVerificationCodeActivity extends Activity implements View.OnClickListener{
	/**
	 * The log tag comes from RegisterActivity's simple name, so log lines from this class carry
	 * that name.
	 */
	private static final String TAG = RegisterActivity.class.getSimpleName();
	
	/**请输入您的用户名*/
	private EditText edNickName;
	private TextView textBack;
	/**请输入密码*/
	private EditText edPasswd;	
	/**请再次输入密码*/
	private EditText edPasswdAgain;
	/**同意用户协议*/
	private CheckBox checkUserProctel;
	/**用户协议*/
	private TextView textUserReadProctel;
	/**注册按钮*/
	private Button registerBtn;
	private String appId;
	private String market;
	private String openUUID;
	private String action;
	/** if is check the xieyi */
	private boolean isCheck = true;
	/** background pross bar */
	protected ProgressDialog pd;
	
	/**
	 * RegisterForVerificationCodeSecondTypeActivity sends a global broadcast with this exact
	 * action after a successful registration, which reaches the receiver below and finishes this
	 * screen.
	 */
	public static final String NEED_CHANGE = "com.dorvalor.android.cartoon.main.changeuserstatus";
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it lives for the whole
	 * activity lifetime.
	 */
	ChangUserStatusUIReceiver changUserStatusUIReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 无title：隐藏titile  
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_forverificationcode_activity);
		registerBuySuccessReceiver();

		// Any of these can be null if the caller omitted them; they are passed on unchanged in
		// doRegister.
		appId = this.getIntent().getStringExtra("extra_appid");
		market = this.getIntent().getStringExtra("extra_market");
		openUUID = this.getIntent().getStringExtra("extra_openuuid");
		action = this.getIntent().getAction();
		setUpViews();
	}
	private void setUpViews(){
		textBack = (TextView)findViewById(R.id.register_back);
		textBack.setOnClickListener(this);
		
		edNickName = (EditText)findViewById(R.id.nick_name_ed);
		edPasswd = (EditText)findViewById(R.id.passwd_ed);
		edPasswdAgain = (EditText)findViewById(R.id.passwd_again_ed);
		
		checkUserProctel = (CheckBox)findViewById(R.id.checkbox_user_proctel);
		// isCheck already starts true, so the agreement counts as accepted until the user unticks
		// it; the listener keeps the flag and the checkbox background in step.
		checkUserProctel.setSelected(true);
		checkUserProctel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isCheck = true;
                    buttonView.setBackgroundDrawable(getBaseContext()
							.getResources().getDrawable(
									R.drawable.user_proctel_checkpress));
                } else {
                	isCheck = false;
                	buttonView.setBackgroundDrawable(getBaseContext()
							.getResources().getDrawable(
									R.drawable.user_proctel_checkdefault));
                }
            }
        });
		
		textUserReadProctel = (TextView)findViewById(R.id.text_user_readproctel);
		SpannableStringBuilder style=new SpannableStringBuilder("我已阅读并同意有趣岛漫画<<用户协议>>");   
		// The label has 20 characters; indices 12 to 20 cover its last 8, the bracketed agreement
		// title, so only that part takes the highlight color.
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.user_readproctel)),12,20,Spannable.SPAN_INCLUSIVE_INCLUSIVE);   
		textUserReadProctel.setText(style);
		textUserReadProctel.setOnClickListener(this);
		
		registerBtn = (Button)findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(this);
	}
	/**
	 * Called only for touches no child view consumed, so tapping empty space dismisses the
	 * keyboard; any view's token works because all share this window.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edNickName.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		// Tapping the agreement label opens UserProctelActivity; the register button proceeds only
		// after local validation passes.
		if (v == textBack) {
			finish();
		} else if (v == registerBtn) {
			if (checkValidate()) {
				doRegister();
			}
		} else if (v == textUserReadProctel) {
			Intent intent = new Intent(this, UserProctelActivity.class);
			startActivity(intent);
		} 
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so bus events posted while this screen is paused are not
		// delivered here.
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
	protected void onDestroy() {
		super.onDestroy();
		if(changUserStatusUIReceiver != null){
			unregisterReceiver(changUserStatusUIReceiver);
		}
	}
	
	
	/** Checks the agreement, user name and passwords before registering. */
	private boolean checkValidate() {
		// Checks run in order and stop at the first failure, which shows a toast and, for field
		// errors, focuses that field; true is returned only when every check passes.
		boolean result = false;
		if(!isCheck) {
			Toast.makeText(this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edNickName.getText())) {
			Toast.makeText(this, getString(R.string.nickname_blank), Toast.LENGTH_SHORT).show();
			edNickName.requestFocus();
		} else if (!EmailPhoneUserNameFormatUtil.userName(edNickName.getText().toString())) {
			Toast.makeText(this, "用户名不合法", Toast.LENGTH_SHORT).show();
			edNickName.requestFocus();
		} else if (TextUtils.isEmpty(edPasswd.getText())) {
			Toast.makeText(this, getString(R.string.password_blank), Toast.LENGTH_SHORT).show();
			edPasswd.requestFocus();
		} else if (edPasswd.getText().toString().length() < 6) {
			Toast.makeText(this, "密码长度不够", Toast.LENGTH_SHORT).show();
			edPasswd.requestFocus();
		} else if (TextUtils.isEmpty(edPasswdAgain.getText())) {
			Toast.makeText(this, getString(R.string.password_blank), Toast.LENGTH_SHORT).show();
			edPasswdAgain.requestFocus();
		} else if (!edPasswd.getText().toString().equals(edPasswdAgain.getText().toString())) {
			Toast.makeText(this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}

		return result;
	}
	
	private void NameIsLegal(final String name) {
		DebugUtil.logError(TAG, "NameIsLegal");
		
		// Runs the name check off the UI thread; the result is parsed in onPostExecute on the UI
		// thread, where the next screen can be started.
		new AsyncTask<String, Intent, String>() {
			@Override
			protected String doInBackground(String... params) {
			
				// Stays empty when the request throws, which sends onPostExecute into its
				// parse-error path.
				String result = "";
				try {
					
					result = NetApi
							.getJSONdata(String
									.format("https://pass.example/passport/api/user/verify/name?name=%1$s",
											name));

				} catch (Exception e) {
					e.printStackTrace();
					
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				DebugUtil.logError(TAG, "验证用户名的结果：" + result);
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// 获取各个字段值
					String code = person.getString("code");
					String info = person.getString("info");

					// Code "101" lets registration continue; any other code shows the server's
					// info text instead.
					if("101".equals(code)){
						// do Register
						doRegister();
					}else{
						Toast.makeText(RegisterForVerificationCodeActivity.this, info,
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					DebugUtil.logError(TAG, e.toString(), e);
					e.printStackTrace();
					Toast.makeText(RegisterForVerificationCodeActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
					
				}
			}

		}.execute();
		
	}
	
	/**
	 * 注册
	 */
	private void doRegister() {
		// No server call happens here; the name and password travel as extras and the actual
		// registration runs on the second screen.
		Intent intent = new Intent();
		intent.setClass(getBaseContext(),
				RegisterForVerificationCodeSecondTypeActivity.class);
		intent.setAction(action);
		// Copies every extra of the incoming intent, so values such as callback_extra reach the
		// second screen without being named here.
		intent.putExtras(getIntent());
		// Makes the second screen's setResult go back to whoever started this activity for a
		// result, since this screen does not wait for one itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra("extra_appid", appId);
		intent.putExtra("extra_market", market);
		intent.putExtra("extra_openuuid", openUUID);
		intent.putExtra("extra_NickName", edNickName.getText().toString());
		intent.putExtra("extra_pwd", edPasswd.getText().toString());
		this.startActivity(intent);
	}
	
	private void registerBuySuccessReceiver() {
		IntentFilter interFilter = new IntentFilter();
		interFilter.addAction(NEED_CHANGE);
		changUserStatusUIReceiver = new ChangUserStatusUIReceiver();
		this.registerReceiver(changUserStatusUIReceiver, interFilter);
		
	}
	/**
	 * Any broadcast matching NEED_CHANGE closes this screen, so the first step disappears once
	 * registration succeeds.
	 */
	public class ChangUserStatusUIReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			finish();
						
		}

	}
}
