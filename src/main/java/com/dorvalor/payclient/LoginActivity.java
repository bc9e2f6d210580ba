/*
 * Login screen that either skips straight to a success page, when a user is already stored and the
 * launching action is the login action, or shows a username and password form. Submitting the form
 * starts a LoginTask, or a BindingTask when the action is the bind action and an openUUID extra is
 * present. Results come back as Otto bus events: RequestFinishEvent hides the progress dialog, and
 * LoginSuccessEvent and LoginFailEvent show toasts. On success the account is written to shared
 * preferences, announced through a local broadcast and stored as the only row of the users table,
 * then the activity finishes. The launching action and the appId and openUUID extras are read once
 * in onCreate and steer every later branch.
 */
package com.dorvalor.payclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.LoginFailEvent;
import com.dorvalor.payclient.event.LoginSuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.BindingTask;
import com.dorvalor.payclient.task.LoginTask;
import com.dorvalor.payclient.util.MD5Util;

/**
 * 登录界面
 */
@TargetApi(11)
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Compared with appId in doLogin; when they are equal, the password is replaced by its MD5
	 * string before it is sent.
	 */
	public static final String SJMH = "sjmh";

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Action that RegisterSuccessReceiver listens for; a broadcast carrying it closes this screen.
	 */
	public static final String REGISTER_SUCCESS = "com.dorvalor.android.cartoon.main.registersuccess";
	/**
	 * 注册成功
	 */
	RegisterSuccessReceiver registerSuccessReceiver;

	// 请求注册时候，onActivityResult 的requestCode
	public static final int REQUEST_CODE = 1000;
	/**
	 * Kept so doLogin can refuse to start a second task while one is pending or running; a new
	 * instance is created only when none exists or the last one has FINISHED, because an AsyncTask
	 * can execute only once.
	 */
	private LoginTask mLoginTask;
	private BindingTask mBindingTask;

	private EditText passwdEd;
	private EditText userNameEd;

	private Button loginBtn;
	private TextView registerBtn;
	private TextView forgetPWd;
	private TextView textBack;
	// 启动此界面的intent action
	private String action;
	// 开发者的appid
	private String appId;
	/**
	 * Passed as the first argument to both tasks; a non-empty value is also required for the bind
	 * path.
	 */
	private String openUUID;

	/**
	 * Created lazily by the first showLoading and reused afterwards; the RequestFinishEvent
	 * subscriber dismisses it.
	 */
	protected ProgressDialog pd;

	/**
	 * Uses the context's own receiver registration, not LocalBroadcastManager, and is paired with
	 * unregisterReceiver in onDestroy.
	 */
	private void registerSuccessReceiver() {
		IntentFilter interFilter = new IntentFilter();
		interFilter.addAction(REGISTER_SUCCESS);
		registerSuccessReceiver = new RegisterSuccessReceiver();
		this.registerReceiver(registerSuccessReceiver, interFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which is called later in this method, because window
		// features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy.
		BusProvider.getInstance().register(this);
		DebugUtil.logVerbose(TAG, "onCreate");
		if (Build.VERSION.SDK_INT >= 11) {
			// Keeps a touch outside a dialog-styled window from closing it; the API exists only
			// from level 11.
			this.setFinishOnTouchOutside(false);
		}

		appId = getIntent().getStringExtra("extra_appid");
		openUUID = getIntent().getStringExtra("extra_openuuid");

		action = getIntent().getAction();

		DebugUtil.logVerbose(TAG, "intent==" + getIntent().hashCode());
		// 判断是否登录过
		Cursor cursor = DbService.query(
				PayClientSqliteHelper.getSqliteHelper(getApplicationContext()),
				"users", null, null, null, null, null, null);
		// Only the first row of users is read; loginSuccess keeps the table to one row by deleting
		// all rows before each insert.
		if (cursor.moveToFirst()) {
			User user = User.parseCursor(cursor);
			// With a stored user and the login action, the form is never shown: the caller gets
			// the same local broadcast that a fresh login sends, and the success page opens
			// instead.
			if ("com.dorvalor.payclient.login".equals(action)) {
				Intent intent = new Intent();
				intent.setAction("com.dorvalor.lib.loginsuccess");
				intent.putExtra("extra_openuuid", openUUID);
				intent.putExtra("account_name_extra", user.name);
				intent.putExtra("extra_openid", user.openId);
				intent.putExtra("callback_extra", getIntent()
						.getStringExtra("callback_extra"));
				DebugUtil.logVerbose(TAG, "send broadcast");
				LocalBroadcastManager.getInstance(this)
						.sendBroadcast(intent);
				navigateToLoginSuccessActivity();
				finish();
			} else {
				setContentView(R.layout.new_login_layout);
				setUpViews();
			}
		} else {
			setContentView(R.layout.new_login_layout);
			setUpViews();
		}

		// Registered in both branches, even after finish() was called, so onDestroy has a receiver
		// to unregister.
		registerSuccessReceiver();
		cursor.close();
	}

	private void navigateToLoginSuccessActivity() {
		Intent intent = new Intent(this, LoginSuccessActivity.class);
		// Forwards every extra of the launching intent, so the success page receives the same
		// appid, openuuid and callback values.
		intent.putExtras(getIntent());
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setUpViews() {
		userNameEd = (EditText) findViewById(R.id.nick_name_ed);
		passwdEd = (EditText) findViewById(R.id.passwd_ed);
		// Handles the keyboard Done action whether it comes from a key event or, as soft keyboards
		// often send it, with a null event.
		passwdEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				DebugUtil.logVerbose(TAG, "event==null" + (event == null));
				// Only ACTION_DOWN is acted on, so the matching key-up does not start a second
				// login.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& actionId == EditorInfo.IME_ACTION_DONE) { // 按下确定键处理
					if (checkValidate()) {
						hideIME(passwdEd.getWindowToken());
						doLogin();
						ret = true;
					}
				} else if (actionId == EditorInfo.IME_ACTION_DONE
						&& event == null) {
					if (checkValidate()) {
						hideIME(passwdEd.getWindowToken());
						doLogin();
						ret = true;
					}
				}
				// Returning false when validation fails leaves the action to default handling.
				return ret;
			}
		});
		loginBtn = (Button) findViewById(R.id.login_btn);
		registerBtn = (TextView) findViewById(R.id.register_txt);

		forgetPWd = (TextView) findViewById(R.id.forgetpwd_txt);
		textBack = (TextView) findViewById(R.id.register_back);
		textBack.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		forgetPWd.setOnClickListener(this);

		// 判断是否登录过
		Cursor cursor = DbService.query(
				PayClientSqliteHelper.getSqliteHelper(getApplicationContext()),
				"users", null, null, null, null, null, null);
		// Prefills the username from the stored user, so a returning user only types the password.
		if (cursor.moveToFirst()) {
			User user = User.parseCursor(cursor);
			userNameEd.setText(user.name);
		}
		cursor.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard on any touch that no view consumed and that therefore reaches
		// the activity.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in setUpViews.
		if (v == textBack) {
			finish();
		} else if (v == loginBtn) {
			if (checkValidate()) {
				doLogin();
			}
		} else if (v == registerBtn) {
			navigateToRegisterPage();
		} else if (v == forgetPWd) {
			Intent intent = new Intent(this, ForgetPwdActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			// Only an activity started without an action sets RESULT_CANCELED explicitly before
			// closing.
			if (action == null) {
				setResult(RESULT_CANCELED);
			}
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		ret = super.dispatchKeyEvent(event);
		return ret;
	}

	/**
	 * 跳转到注册界面
	 */
	private void navigateToRegisterPage() {
		Intent intent = new Intent(this, RegisterForVerificationCodeActivity.class);
		intent.putExtras(getIntent());
		// REQUEST_CODE lets onActivityResult recognise the result coming back from registration.
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bus events are received from onCreate until onDestroy, so a login finishing while
		// paused is still handled.
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Subscribe
	public void loginFail(LoginFailEvent event) {
		// A server message takes precedence. Otherwise the wording follows the action: switch and
		// bind get their own text, a null or login action gets the generic text, and any other
		// action shows no toast.
		if (!TextUtils.isEmpty(event.getMessage())) {
			Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			if (action != null
					&& !action.equals("com.dorvalor.payclient.login")) {
				if ("com.dorvalor.payclient.switch".equals(action)) {
					Toast.makeText(this, getString(R.string.switch_fail),
							Toast.LENGTH_SHORT).show();
				} else if ("com.dorvalor.payclient.bind".equals(action)) {
					Toast.makeText(this, getString(R.string.binding_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.login_fail),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Subscribe
	public void loginSuccess(LoginSuccessEvent event) {
		// The toast is chosen as in loginFail, but with no server-message override.
		if (action != null
				&& !action.equals("com.dorvalor.payclient.login")) {
			if ("com.dorvalor.payclient.switch".equals(action)) {
				Toast.makeText(this, getString(R.string.switch_success),
						Toast.LENGTH_SHORT).show();
			} else if ("com.dorvalor.payclient.bind".equals(action)) {
				Toast.makeText(this, getString(R.string.binding_success),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.login_success),
					Toast.LENGTH_SHORT).show();
		}
		// The openId and account name go into shared preferences before the broadcast and the
		// database update.
		String openId = event.getOpenId();
		SharedPreferenceUtil.getInstance(this).writeOpenId(openId);
		SharedPreferenceUtil.getInstance(this).writeAccountName(
				event.getAccountName());
		Intent intent = new Intent();
		intent.setAction("com.dorvalor.lib.loginsuccess");
		intent.putExtra("extra_openuuid", event.getOpenUUID());
		intent.putExtra("account_name_extra",
				event.getAccountName());
		intent.putExtra("extra_openid", event.getOpenId());
		intent.putExtra("callback_extra",
				getIntent().getStringExtra("callback_extra"));
		DebugUtil.logVerbose(TAG, "send broadcast");
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// see the account extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Deleting every row before the insert keeps the users table to one account, which
		// onCreate, setUpViews and LoginSuccessActivity rely on when they read only the first row.
		int count = DbService.delete(PayClientSqliteHelper
				.getSqliteHelper(getApplicationContext()), "users", null, null);
		DebugUtil.logVerbose(TAG, "delete user data count==" + count);
		ContentValues cv = new ContentValues();
		cv.put("account_name", event.getAccountName());
		cv.put("open_id", event.getOpenId());
		cv.put("openuuid", event.getOpenUUID());
		// A newly stored account starts with a zero balance.
		cv.put("balance", 0f);
		DbService.insert(PayClientSqliteHelper
				.getSqliteHelper(getApplicationContext()), "users", null, cv);
		// Callers using the login action just see the screen close; switch, bind and action-less
		// callers also receive RESULT_OK through navigateToDialogActivity.
		if ("com.dorvalor.payclient.login".equals(action)) {
			finish();
		} else {
			navigateToDialogActivity();
		}
	}

	private void navigateToDialogActivity() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtil.logVerbose(TAG, "onActivityResult");
		// Only RESULT_OK from registration closes this screen; a cancelled registration leaves the
		// login form open.
		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				if ("com.dorvalor.payclient.login".equals(action)) {
					finish();
				} else {
					// Mirrors loginSuccess: non-login callers receive RESULT_OK, while login
					// callers only see the screen close.
					setResult(RESULT_OK);
					finish();
				}
			}
			break;
		}
	}

	@Subscribe
	public void loginFinish(RequestFinishEvent event) {
		// Dismisses the dialog that doLogin showed once the task reports that its request has
		// finished.
		hideLoading();
	}

	/**
	 * 登录
	 */
	private void doLogin() {
		// For example, appId "sjmh" sends the MD5 string of the typed text, while any other appId,
		// or none, sends the text unchanged.
		String passwd = passwdEd.getText().toString();
		if (SJMH.equals(appId)) {
			passwd = MD5Util.getMD5String(passwd);
		}
		// Binding needs both the bind action and a non-empty openUUID; bind with an empty openUUID
		// falls through to a plain login.
		if ("com.dorvalor.payclient.bind".equals(action)
				&& !TextUtils.isEmpty(openUUID)) {
			// A tap while a task is still pending or running is ignored and shows no extra dialog.
			if (mBindingTask == null
					|| mBindingTask.getStatus() == AsyncTask.Status.FINISHED) {
				mBindingTask = new BindingTask();
				showLoading();
				// Both tasks take the same argument order: openUUID, user name, password, appId.
				mBindingTask.execute(openUUID, userNameEd.getText().toString(),
						passwd, appId);
			}
		} else {
			if (mLoginTask == null
					|| mLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
				mLoginTask = new LoginTask();
				showLoading();
				mLoginTask.execute(openUUID, userNameEd.getText().toString(),
						passwd, appId);
			}
		}

	}

	/**
	 * 检测输入框内容
	 */
	private boolean checkValidate() {
		boolean ret = false;
		// The username is checked first, so when both fields are empty only the username toast
		// appears and that field takes focus.
		if (TextUtils.isEmpty(userNameEd.getText())) {
			Toast.makeText(this, getString(R.string.nickname_blank),
					Toast.LENGTH_SHORT).show();
			userNameEd.requestFocus();
		} else if (TextUtils.isEmpty(passwdEd.getText())) {
			Toast.makeText(this, getString(R.string.password_blank),
					Toast.LENGTH_SHORT).show();
			passwdEd.requestFocus();
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * 隐藏键盘
	 * 
	 * @see getCurrentFocus .getWindowToken()
	 */
	protected void hideIME(IBinder windowToken) {
		// Closes the keyboard attached to the given window token; the Done handler passes the
		// password field's token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	protected void showLoading() {
		// The dialog is built once and is not cancelable, so the user cannot dismiss it while a
		// task runs; later calls just show it again.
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
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops bus delivery once the activity is destroyed, matching the registration in
		// onCreate.
		BusProvider.getInstance().unregister(this);
		if (registerSuccessReceiver != null) {
			unregisterReceiver(registerSuccessReceiver);
		}
	}

	/**
	 * 注册成功
	 */
	public class RegisterSuccessReceiver extends BroadcastReceiver {

		/**
		 * Any broadcast with the REGISTER_SUCCESS action closes the login screen, whatever its
		 * extras hold.
		 */
		@Override
		public void onReceive(Context arg0, Intent intent) {
			finish();
		}

	}

}
