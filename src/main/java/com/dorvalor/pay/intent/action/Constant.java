/*
 * Groups the string keys shared with the pay client: action names for pay, bind, login, register
 * and switch requests, extra keys for the values those requests carry, success and failure action
 * names, and the pay client package name. The values are matched as exact strings, so any code
 * that matches on the old text stops matching once one changes.
 */
package com.dorvalor.pay.intent.action;

public class Constant {
    public static final String PAY_REQUEST_ACTION = "com.dorvalor.payclient.pay";
    public static final String BIND_ACCOUNT_REQUEST_ACTION = "com.dorvalor.payclient.bind";
    public static final String LOGIN_REQUEST_ACTION = "com.dorvalor.payclient.login";
    public static final String REGISTER_REQUEST_ACTION = "com.dorvalor.payclient.register";
    public static final String SWITCH_ACCOUNT_REQUEST_ACTION = "com.dorvalor.payclient.switch";

    public static final String CALLBACK_EXTRA = "callback_extra"; // 该Intent是处理结束后需要回调的Intent
    public static final String INTENT_EXTRA = "extra_intent";
    public static final String APPID_EXTRA = "extra_appid";
    public static final String PID_EXTRA = "extra_pid";
    public static final String UID_EXTRA = "extra_uid";
    public static final String OPENID_EXTRA = "extra_openid";
    public static final String OPENUUID_EXTRA = "extra_openuuid";
    public static final String PRICE_EXTRA = "extra_price";
    public static final String SUBJECT_EXTRA = "extra_subject";
    public static final String MERCHANTNO_EXTRA = "extra_merchantno";
    public static final String OS_EXTRA = "extra_os";
    public static final String MARKET_EXTRA = "extra_market";
    public static final String ACCOUNT_NAME = "account_name_extra";

    public static final String PAY_SUCCESS_ACTION = "com.dorvalor.lib.paysuccess";
    public static final String PAY_FAIL_ACTION = "com.dorvalor.lib.payfail";

    public static final String LOGIN_SUCCESS_ACTION = "com.dorvalor.lib.loginsuccess";
    public static final String REGISTER_SUCCESS_ACTION = "com.dorvalor.lib.registersuccess";
    public static final String YOU_QU_DAO_PAY_APP_PACKAGE = "com.dorvalor.android.payclient";

    /**
     * 24*60*60*1000 = 86,400,000 is computed in int and then widened to long; it stays below
     * Integer.MAX_VALUE, so it does not overflow.
     */
    public static final long ONE_DAY_IN_MILLON_SECONDS = 24 * 60 * 60 * 1000;
}
