/*
 * Stand-in for the Alipay SDK's PayTask (stubs/: no Alipay client or server can be had here, and no
 * registry serves the SDK). It pays nothing: every order is answered as not paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers in Alipay's result form; resultStatus 4000 is a failed payment. */
    public String pay(String orderInfo) {
        return "resultStatus={4000};memo={订单支付失败};result={}";
    }
}
