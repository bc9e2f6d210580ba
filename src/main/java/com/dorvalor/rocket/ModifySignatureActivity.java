/*
 * Lets the locally stored user edit a signature of up to 30 characters, reusing the
 * modify_signature layout with its title set to the signature label. onCreate reads the first row
 * of the local "user" table and finishes straight away if it is empty; otherwise setupViews fills
 * the field with the stored signature. A submit from the keyboard or the signature_tv view runs
 * ModifyDignatureTask. That task shows a progress dialog, posts the URL-encoded text via
 * NetApi.modifySignature, passes the reply to parseResponse and then closes the screen in every
 * case.
 */
package com.dorvalor.rocket;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.rocket.db.DbService;
import com.dorvalor.rocket.entity.User;
import com.dorvalor.rocket.network.NetApi;
import com.dorvalor.rocket.util.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifySignatureActivity extends BaseActivity {
	private static final String TAG = DebugUtil.makeTag(ModifySignatureActivity.class);

	/**
	 * Shared by the length filter and the limit toast.
	 */
	private static int WORDS_LIMIT = 30;
	private ModifyDignatureTask mModifyTask;
	private User cartoonUser;

	private TextView title_tv;
	private EditText mEditText;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		DebugUtil.logVerbose(TAG, "onCreate");
		setContentView(R.layout.modify_signature);
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(getResources().getString(R.string.modify_signature));
		Cursor cursor = DbService.query(getApplicationContext(), "user", null, null,
				null, null);
		if(cursor.moveToFirst()){
			cartoonUser = User.parseCursor(cursor);
			setupViews();
		}else{
			finish();
		}
		
	}

	/**
	 * Builds the non-cancelable dialog on first use and shows it only if it is not already
	 * visible.
	 */
	private void showLoading() {
		if(pd == null){
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.progress_message));
			pd.setCancelable(false);
		}
		if(!pd.isShowing()){
			pd.show();
		}
	}

	private void dissmissProgressDialog() {
		if(pd != null){
			pd.dismiss();			
		}
	}

	/**
	 * Blank input gets a toast and no request. A task is started only if there is none yet or the
	 * previous one has FINISHED, which drops submits made while a request is in flight. The task
	 * receives the UTF-8 URL-encoded text, while parseResponse stores the unencoded field text.
	 */
	private void changeSignature(){
		if(TextUtils.isEmpty(mEditText.getText())){
			Toast.makeText(getApplicationContext(), getString(R.string.no_content_to_send), Toast.LENGTH_SHORT).show();
		}else{
			if(mModifyTask == null || mModifyTask.getStatus() == AsyncTask.Status.FINISHED){
				mModifyTask = new ModifyDignatureTask();
				try {
					mModifyTask.execute(URLEncoder.encode(mEditText.getText().toString(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					DebugUtil.logVerbose(TAG, e.toString(), e);
				}
			}
		}
	}

	private void setupViews() {
		mEditText = (EditText) findViewById(R.id.ed);
		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(WORDS_LIMIT) });
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Soft-keyboard actions arrive with a null event and submit; hardware keys submit
				// unless Shift is pressed, which leaves the key unhandled.
				if (event != null) {
					if (!event.isShiftPressed()) {
						changeSignature();
						handled = true;
					}
				} else {
					changeSignature();
					handled = true;
				}
				return handled;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String contents = mEditText.getText().toString();
				int len = contents.length();
				// Input is capped at 30 characters by the filter, so the toast appears each time
				// the text sits at the cap, for example on typing the 30th character.
				if (WORDS_LIMIT <= len) {
					Toast.makeText(ModifySignatureActivity.this,
							"最多可输" + WORDS_LIMIT + "个字", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Set after the watcher is attached, so a stored signature of exactly 30 characters also
		// triggers the limit toast.
		mEditText.setText(cartoonUser.signature);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugUtil.logVerbose(TAG, "onDestroy");
		// Dismissed here so the dialog does not stay up past the activity's destruction.
		if (pd != null) {
			pd.dismiss();
		}
	}

	private class ModifyDignatureTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected String doInBackground(String... params) {
			// Background call; params[0] holds the encoded signature, and uid is cast to int.
			return NetApi.modifySignature((int) cartoonUser.uid, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dissmissProgressDialog();
			parseResponse(result);
			// Closing happens after parseResponse whatever the reply, so the local update or toast
			// takes place just before the screen goes.
			finish();
		}

	}

	public void parseResponse(String result) {
		// The literal "ERROR" reply is handled without parsing. Otherwise code 101 means success
		// and writes the signature column of the row matching cartoonUser.uid, and other codes
		// show the server's info. A body that is not JSON, or that lacks code or info, raises
		// JSONException and shows the failure toast.
		if ("ERROR".equals(result)) {
			Toast.makeText(getApplicationContext(), getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonData = new JSONObject(result);
				int code = jsonData.getInt("code");
				String info = jsonData.getString("info");
				if (code == 101) {
					ContentValues cv = new ContentValues();
					cv.put("signature", mEditText.getText().toString());
					DbService.update(getApplicationContext(), "user", cv,
							"uid=" + cartoonUser.uid, null);
				} else {
					Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();;
				}
			} catch (JSONException e) {
				DebugUtil.logVerbose(TAG, e.toString(), e);
				Toast.makeText(getApplicationContext(), getString(R.string.modify_fail), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Back finishes with the slide animation; signature_tv submits the current text.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			break;
		case R.id.signature_tv:
			changeSignature();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Only a non-repeated back press closes the screen and returns true; everything else,
		// including a held back key, goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
			b = true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
		return b;
	}

}
