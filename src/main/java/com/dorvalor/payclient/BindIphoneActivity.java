/*
 * Lets the user bind a phone number to the account named by the "opentId" intent extra. On start
 * it pre-fills the phone field from the SIM's line number when a subscriber id is present.
 * Get-code first checks the number locally, then asks the server through NetApi.verifyPhone, and
 * only on reply code "101" starts a 60-second countdown on the button and requests an SMS code.
 * Finish checks phone and code, then sends opentId, phone and code to NetApi.bindIphone and shows
 * the server's info text. Network calls run in AsyncTasks, and their replies are handled in
 * onPostExecute on the UI thread.
 */
package com.dorvalor.payclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.network.NetApi;
import com.dorvalor.payclient.util.EmailPhoneUserNameFormatUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BindIphoneActivity extends Activity implements View.OnClickListener {
	private EditText edPhone;
	private EditText edYanZheng;
	private Button getYanZhengCodeBtn;
	private Button registerFinishBtn;
	private String opentId;
	/**
	 * Seconds left on the resend countdown; it is shared across countdowns and is put back to 60
	 * when it reaches 0, so the next countdown starts full.
	 */
	private int currentTime = 60;
	private TextView register_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_iphone_layout);
		edPhone = (EditText)findViewById(R.id.phone_ed);
		edYanZheng = (EditText)findViewById(R.id.yanzheng_code);
		getYanZhengCodeBtn = (Button)findViewById(R.id.btn_getyanzheng_code);
		registerFinishBtn = (Button)findViewById(R.id.register_finish_btn);
		register_back = (TextView)findViewById(R.id.register_back);
		getYanZhengCodeBtn.setOnClickListener(this);
		registerFinishBtn.setOnClickListener(this);
		register_back.setOnClickListener(this);
		// getStringExtra gives null when the extra is absent, and that value is passed unchanged
		// to bindIphone.
		opentId = getIntent().getStringExtra("opentId");
		
		getIphone();
	}

	private void getIphone(){

		 TelephonyManager phoneMgr= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);   
		 TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);   
		 String imsi = telephonyManager.getSubscriberId();   
		 // A null or empty subscriber id is treated as no SIM, so the field is left empty and only
		 // a toast is shown.
		 if(TextUtils.isEmpty(imsi)){
			 Toast.makeText(this, "没有检测改手机有SIM卡插入！！！", Toast.LENGTH_SHORT).show();
		 }else{
			 edPhone.setText(phoneMgr.getLine1Number());
		 }
	}
	@Override
	public void onClick(View v) {
		// Getting a code takes two gates: the local format check, then the server verify; the
		// countdown starts only after the server's reply.
		if(v == getYanZhengCodeBtn){
			if(checkValidate()){
				verifyPhone();
			}
		}else if(v == registerFinishBtn){
			if(checkFinishValidate()){
				StartbindIphone();
			}		
		}else if(v == register_back){
			finish();
		}
	}

	class GetYanZhengCode extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// The reply is not read, so the countdown runs whether or not the code was actually
			// sent.
			NetApi.getYanZhengCode(edPhone.getText().toString());			
			return null;
		}
	}
	
	/**
	 * Empty and badly formatted numbers show the same phone_wrong message; the format rule itself
	 * is in EmailPhoneUserNameFormatUtil.
	 */
	private boolean checkValidate(){
		boolean result = false;
		if(TextUtils.isEmpty(edPhone.getText())){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else if(!EmailPhoneUserNameFormatUtil.phoneFormat(edPhone.getText().toString())){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}		
		return result;
	}
	private void getYanZhengCode(){
		// Rejects a non-empty value that is not exactly 11 digits: for example "1380013800" (10
		// digits) shows a toast, while "13800138000" goes on to start the countdown.
		if(!TextUtils.isEmpty(edPhone.getText()) && !edPhone.getText().toString().matches("\\d{11}")){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else {
			getYanZhengCodeBtn.setBackgroundResource(R.drawable.img_getcode);
			final Timer mTimer =  new Timer();
			// The Handler is built on the UI thread, so handleMessage may update the button; the
			// Timer thread only posts messages to it.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The first tick fires at delay 0, so the label reads 59 at once; on the 60th
					// tick currentTime hits 0, the label and click are restored and the timer is
					// cancelled.
					currentTime--;
					getYanZhengCodeBtn.setText(currentTime+"秒后重发");
					getYanZhengCodeBtn.setClickable(false);
					if(currentTime == 0){
						currentTime = 60;
						getYanZhengCodeBtn.setText("获取验证码");
						getYanZhengCodeBtn.setClickable(true);
						getYanZhengCodeBtn.setBackgroundResource(R.drawable.doregister_selector);
						mTimer.cancel();
					}
				}				
			};
			
			mTimer.schedule(new RefreshTimeTask(handler), 0, 1000);
			new GetYanZhengCode().execute();			
		}
		
	}
	class RefreshTimeTask extends TimerTask{
		private Handler handler;
		public RefreshTimeTask(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			// The message carries no data, because each one only marks a one-second tick.
			handler.sendMessage(new Message());
		}
		
	}
	/**
	 * Same phone checks as checkValidate, plus a non-empty code; the code's content is left to the
	 * server.
	 */
	private boolean checkFinishValidate(){
		boolean result = false;
		if(TextUtils.isEmpty(edPhone.getText())){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else if(!EmailPhoneUserNameFormatUtil.phoneFormat(edPhone.getText().toString())){
			Toast.makeText(this, getString(R.string.phone_wrong), Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(edYanZheng.getText())){
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		}else {
			result = true;
		}		
		
		return result;
	}
	/**
	 * 验证手机号
	 */
	private void verifyPhone(){
		new AsyncTask<String, Intent, String>(){

			@Override
			protected String doInBackground(String... params) {
				String str = NetApi.verifyPhone(edPhone.getText().toString());
				DebugUtil.logError("BindIphoneActivity", "验证手机结果:"+str);
				return str;
				
			}
			
			@Override
		    protected void onPostExecute(String result) {
				 try{
					 JSONTokener jsonParser = new JSONTokener(result);
					 JSONObject person = (JSONObject) jsonParser.nextValue();  
					 String code = person.getString("code");  
					 String info = person.getString("info");
					 // Only "101" moves on to the countdown and the SMS request; any other code
					 // shows the server's info text instead.
					 if("101".equals(code)){
						 getYanZhengCode();
					 }else{
						 Toast.makeText(BindIphoneActivity.this, info, Toast.LENGTH_SHORT).show(); 
					 }
				 }catch(JSONException e){
					 // Malformed JSON or a missing "code" or "info" key ends here with a generic
					 // error toast and no countdown.
					 e.printStackTrace();
					 Toast.makeText(BindIphoneActivity.this,"系统异常", Toast.LENGTH_SHORT).show();
                 }
			}
			
		}.execute();
	}
	
	/**
	 * 开始绑定手机号
	 */
	private void StartbindIphone(){
		new AsyncTask<String, Intent, String>(){

			@Override
			protected String doInBackground(String... params) {
				String str = NetApi.bindIphone(opentId, edPhone.getText().toString(), edYanZheng.getText().toString());
				DebugUtil.logError("BindIphoneActivity", "绑定手机结果:"+str);
				return str;
				
			}
			
			@Override
		    protected void onPostExecute(String result) {
				 try{
					 JSONTokener jsonParser = new JSONTokener(result);
					 JSONObject person = (JSONObject) jsonParser.nextValue();  
					 // Both keys must be present; if either is missing, a JSONException is thrown
					 // and the failure toast appears instead.
					 person.getString("code");  
					 String info = person.getString("info");
					 // The server's info text is shown whatever the code, and the activity stays
					 // open.
					 Toast.makeText(BindIphoneActivity.this, info, Toast.LENGTH_SHORT).show(); 
				 }catch(JSONException e){
					 e.printStackTrace();
					 Toast.makeText(BindIphoneActivity.this,"绑定失败，请稍后再试", Toast.LENGTH_SHORT).show();
                 }
			}			
		}.execute();
	}
}
