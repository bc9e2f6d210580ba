package com.dorvalor.payclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * The pay client's screens with an action bar: the app's BaseActivity (initActionbar) plus one
 * loading dialog, made with the screen so that a subclass may set its message at any time.
 */
public class BaseActivity extends com.dorvalor.rocket.BaseActivity {

	protected ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made right after super.onCreate, before any subclass code runs, so showLoading,
		// hideLoading and setMessage always have a dialog.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// The back key cannot close it, so it stays up until hideLoading.
		pd.setCancelable(false);
	}

	protected void showLoading() {
		pd.show();
	}

	protected void hideLoading() {
		pd.dismiss();
	}

	/**
	 * 隐藏键盘
	 */
	protected void hideIME(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Shows the bought product and the balance left; the intent's extras name the product.
	 */
	protected void navigateToBuySuccessActivity(Intent intent) {
		Intent success = new Intent(this, BuySuccessDialogActivity.class);
		// Copies every extra of the given intent.
		success.putExtras(intent);
		startActivity(success);
	}

	/**
	 * Shows the product that could not be bought; its retry button answers RESULT_OK.
	 */
	protected void navigateToBuyFailActivity(Intent intent) {
		Intent fail = new Intent(this, BuyFailActivity.class);
		fail.putExtras(intent);
		// The answer comes back to onActivityResult under BuyFailActivity.REQUEST_CODE.
		startActivityForResult(fail, BuyFailActivity.REQUEST_CODE);
	}
}
