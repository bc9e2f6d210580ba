/*
 * Signs in with a nickname and password. The nickname is checked first, then the password is
 * hashed with MD5 and the nickname is URL-encoded as UTF-8. These are sent through LoginAsyncTask
 * together with the device MAC address and model. Results come back through RequestCallback. A
 * non-null mLoginTask blocks a second login while one is running. onFinish clears it and enables
 * the button again. The activity can also be brought back with "nick" and "password" extras, which
 * log in at once and skip the form checks.
 */
package com.dorvalor.rocket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;
import com.dorvalor.rocket.MyApplication;
import com.dorvalor.rocket.R;
import com.dorvalor.rocket.aynctask.LoginAsyncTask;
import com.dorvalor.rocket.callback.RequestCallback;
import com.dorvalor.rocket.util.MD5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends BaseActivity implements View.OnClickListener, RequestCallback {
	private EditText mNickname;
	private EditText mPassWord;
	private LoginAsyncTask mLoginTask;
	private Button mBtn;
	private Button mForgetPasswordBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initActionBar(true, 0);
		initViews();
		TCAgent.setReportUncaughtExceptions(true);
	}
	
	/**
	 * Lets another screen restart this activity with credentials. Any extras trigger doLogin
	 * directly, with no nickname or network check.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getExtras() != null) {
			String nick = intent.getStringExtra("nick");
			String pwd = intent.getStringExtra("password");
			doLogin(nick, pwd);
		}
	}

	private void initViews() {
		setContentView(R.layout.login_layout);
		setTitle(R.string.switch_account);
		mForgetPasswordBtn = (Button) findViewById(R.id.forget_password);
        // match the button height to the password field
        mForgetPasswordBtn.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first call, so the resize happens once. By pre-draw, layout is
                // done, so mPassWord.getHeight() holds its measured size, which it does not have
                // during onCreate.
                mForgetPasswordBtn.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = mForgetPasswordBtn.getLayoutParams();
                // mPassWord is assigned later in initViews, but this listener runs only after
                // layout, so the field is set by then.
                lp.height = mPassWord.getHeight();
                mForgetPasswordBtn.setLayoutParams(lp);
                return true;
            }
        });
		
		mNickname = (EditText) findViewById(R.id.nick_name);
		mPassWord = (EditText) findViewById(R.id.password);
		mBtn = (Button) findViewById(R.id.login_btn);
		mBtn.setOnClickListener(this);
		mForgetPasswordBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	    // Checked before network availability, so "forgot password" works offline.
	    if (v.getId() == R.id.forget_password) {
	        goToFindPasswd();
	    } else if (!MyApplication.INSTANCE.netAvailable()) {
			Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(mNickname.getText()) && 
				//an all-digit nickname must have phone number length
				(!(mNickname.getText().toString()).matches("\\d*") || (mNickname.getText().toString().length() == 11))) {
			// Reached only for a non-empty nickname that is either not all digits or exactly 11
			// characters long. For example, "alice" and "13800138000" pass.
			if (TextUtils.isEmpty(mPassWord.getText())) {
				showEnterPassword();
			} else {
				doLogin(mNickname.getText().toString(), mPassWord.getText().toString());
			}			
		} else {
			// Also shown for an empty nickname, or an all-digit one of any other length, such as
			// "12345".
			showPhoneNumError();
		}
	}
	
	private void goToFindPasswd() {
	    Intent intent = new Intent(this, FindPasswdActivity.class);
	    startActivity(intent);
	}

	private void showPhoneNumError() {
		Toast.makeText(this, R.string.nickname_error, Toast.LENGTH_SHORT).show();
	}
	
	private void showEnterPassword() {
		Toast.makeText(this, R.string.enter_password, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNetError() {
		Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccess(String result) {
		Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoginTask != null && !mLoginTask.isCancelled()) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
	}

	/**
	 * Clearing mLoginTask here is what lets doLogin start a new attempt.
	 */
	@Override
	public void onFinish() {
		mBtn.setEnabled(true);
		mLoginTask = null;
		
	}
	
	private void doLogin(String nickName, String password) {
		// Repeated clicks while a login is running are ignored. Arguments are, in order: MAC
		// address, model, encoded nickname, MD5 of the password.
		if (mLoginTask == null || mLoginTask.isCancelled()) {
			mLoginTask = new LoginAsyncTask(this);
			try {
				mLoginTask.execute(MyApplication.INSTANCE.getLocalMacAddress(), MyApplication.INSTANCE.getModel(), URLEncoder.encode(nickName, "UTF-8"), MD5Util.getMD5String(password));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Disabled right after execute, even if encoding threw and no task started.
			mBtn.setEnabled(false);
		}
	}
}
