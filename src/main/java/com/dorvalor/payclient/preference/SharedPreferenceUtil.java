/*
 * Keeps the pay client's small persistent state (an id, a fee amount, an account name, a
 * pay-request flag and an access token) in one private SharedPreferences file, behind a lazily
 * created process-wide instance. Callers get the instance through getInstance and pair each write
 * method with its getter. Every write opens an editor, puts one key and commits. Missing keys read
 * back as "" for strings, -1.0 for fees and false for the pay-request flag.
 */
package com.dorvalor.payclient.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

  private static final String SP_TAG = "pay_preference";
  public static final String IS_PAY_REQUEST = "pay_request";
  public static final String OPEN_ID = "pay_id";
  public static final String FEES_TAG = "fees_tag";
  public static final String ACCOUNT_NAME = "account_name";
  public static final String ACCESS_TOKEN = "access_token";
  /**
   * Built on the first getInstance call only, so the Context passed then picks the preferences
   * file and contexts passed later are ignored.
   */
  private static SharedPreferenceUtil mInstance;
  private static SharedPreferences preferences;

  private SharedPreferenceUtil(Context context) {
    preferences = context.getSharedPreferences(SP_TAG, Context.MODE_PRIVATE);
  }

  public static synchronized SharedPreferenceUtil getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new SharedPreferenceUtil(context);
    }
    return mInstance;
  }

  public String getOpenId() {
    return preferences.getString(OPEN_ID, "");
  }

  public void writeOpenId(String openId) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(OPEN_ID, openId);
    // commit writes synchronously on the calling thread before returning, so a getter called right
    // after sees the new value.
    editor.commit();
  }

  public float getFees() {
    return preferences.getFloat(FEES_TAG, -1.0f);
  }

  public void writeFees(float fees) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putFloat(FEES_TAG, fees);
    editor.commit();
  }

  /**
   * Removes every key, including the access token, so each getter falls back to its default
   * afterwards.
   */
  public void clear() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();
  }

  public void writeAccountName(String accountName) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ACCOUNT_NAME, accountName);
    editor.commit();
  }

  public String getAccountName() {
    return preferences.getString(ACCOUNT_NAME, "");
  }

  public void writePayRequest(boolean isPayRequest) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(IS_PAY_REQUEST, isPayRequest);
    editor.commit();
  }

  public boolean isPayRequest() {
    return preferences.getBoolean(IS_PAY_REQUEST, false);
  }

  public String getAccessToken() {
    return preferences.getString(ACCESS_TOKEN, "");
  }

  public void writeAccessToken(String token) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ACCESS_TOKEN, token);
    editor.commit();
  }
}
