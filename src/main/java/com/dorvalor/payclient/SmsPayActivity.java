/*
 * Runs a fee payment in three asynchronous stages. Picking a fee and tapping pay requests an
 * order. A successful order triggers a pay-result request that reports the user's balance. A large
 * enough balance, with the stored pay-request flag set, starts the purchase itself. Each stage is
 * an AsyncTask whose outcome returns as an Otto bus event handled by the @Subscribe methods, and
 * the intent extras and stored user row are kept in fields that later stages read.
 */
package com.dorvalor.payclient;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorvalor.payclient.database.DbService;
import com.dorvalor.payclient.database.PayClientSqliteHelper;
import com.dorvalor.payclient.database.User;
import com.dorvalor.payclient.event.BusProvider;
import com.dorvalor.payclient.event.OrderGenerateFail;
import com.dorvalor.payclient.event.OrderGenerateSuccess;
import com.dorvalor.payclient.event.PayFailEvent;
import com.dorvalor.payclient.event.PaySuccessEvent;
import com.dorvalor.payclient.event.RequestFinishEvent;
import com.dorvalor.payclient.event.UserDataAvailableEvent;
import com.dorvalor.payclient.event.UserDataUnvaliableEvent;
import com.dorvalor.payclient.log.DebugUtil;
import com.dorvalor.payclient.preference.SharedPreferenceUtil;
import com.dorvalor.payclient.task.OrderTask;
import com.dorvalor.payclient.task.PayResultTask;
import com.dorvalor.payclient.task.PayTask;
import com.dorvalor.payclient.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SmsPayActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener,
        android.view.View.OnClickListener {

    private static final String TAG = SmsPayActivity.class.getSimpleName();

    private RadioButton rb1, rb2;

    private Button payBtn, cancelBtn;

    /**
     * The fee button recorded as checked; onCheckedChanged keeps it pointing at the one button
     * left checked.
     */
    private RadioButton mLastCheckedBtn;

    /**
     * Set only by generateTaskSuccess and then sent with the pay-result request.
     */
    private String orderNumber, checksum;

    private String openId, appId, openUUID, merchantNo,
            pid, uid, os, market, extra, productName, uuid, userName, callback;

    private OrderTask mOrderTask;
    private PayResultTask userDataTask;

    /**
     * Price from the intent, defaulting to 0; it is compared with the reported balance and sent to
     * PayTask.
     */
    private float price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_pay_layout);
        initActionbar(true, R.string.sms_pay_title);
        setUpViews();
        productName = getIntent().getStringExtra("extra_subject");
        appId = getIntent().getStringExtra("extra_appid");
        price = getIntent().getFloatExtra("extra_price", 0);
        market = getIntent().getStringExtra("extra_market");
        merchantNo = getIntent().getStringExtra("extra_merchantno");
        os = getIntent().getStringExtra("extra_os");
        pid = getIntent().getStringExtra("extra_pid");
        uid = getIntent().getStringExtra("extra_uid");
        uuid = getIntent().getStringExtra("extra_openuuid");
        extra = getIntent().getStringExtra("extra_extra");
        callback = getIntent().getStringExtra("callback_extra");
        // Only the first row of the users table is read; with no row the activity finishes.
        Cursor cursor = DbService.query(PayClientSqliteHelper.getSqliteHelper(getApplicationContext()),
                "users", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            User mUser = User.parseCursor(cursor);
            openId = mUser.openId;
            openUUID = mUser.openUUID;
            userName = mUser.name;
        } else {
            // finish() does not leave onCreate, so the cursor below is still closed on this path.
            finish();
        }
        cursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering while paused means bus events posted in the background are not delivered
        // to this activity's handlers.
        Bus bus = BusProvider.getInstance();
        bus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bus bus = BusProvider.getInstance();
        bus.register(this);
    }

    private void setUpViews() {
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        // Listeners are attached before rb1 is checked, so the setChecked call below already runs
        // onCheckedChanged.
        rb1.setOnCheckedChangeListener(this);
        rb2.setOnCheckedChangeListener(this);
        rb1.setChecked(true);
        mLastCheckedBtn = rb1;
        payBtn = (Button) findViewById(R.id.pay_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        payBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == payBtn) {
            // mLastCheckedBtn is set in setUpViews, so this fails only if it was never assigned.
            if (checkValidate()) {
                doPay();
            } else {
                Toast.makeText(this, getString(R.string.item_fees_unselected), Toast.LENGTH_SHORT).show();
            }
        } else if (v == cancelBtn) {
            finish();
        }
    }

    private boolean checkValidate() {
        if (mLastCheckedBtn == null) {
            return false;
        }
        return true;
    }

    private void doPay() {
        // A new order starts only if no earlier OrderTask is still pending or running, so repeated
        // taps do not create duplicate orders.
        if (mOrderTask == null || mOrderTask.getStatus() == AsyncTask.Status.FINISHED) {
            showLoading();
            pd.setMessage(getString(R.string.order_request));
            mOrderTask = new OrderTask(3);
            try {
                // Argument order is openId, appId, fee, market, device MAC, openUUID, merchantNo,
                // os, URL-encoded user name, product name.
                mOrderTask.execute(openId, appId, getTotalFees(), market,
                        NetworkUtil.getDeviceMacAddr(getApplicationContext()), openUUID,
                        merchantNo, os, URLEncoder.encode(userName, "utf-8"), productName);
            } catch (UnsupportedEncodingException e) {
                DebugUtil.logError(TAG, e.toString(), e);
            }

        }

    }

    /**
     * Maps the checked button to a fee string: rb1 gives "10" and any other state gives "20". It
     * does not use the price field.
     */
    private String getTotalFees() {
        String fees = "";
        if (rb1.isChecked()) {
            fees = "10";
        } else {
            fees = "20";
        }
        return fees;
    }

    /**
     * Otto delivers each RequestFinishEvent to every handler for that type, so this and
     * requestUserDataFinished both run for one event.
     */
    @Subscribe
    public void generateTaskFinish(RequestFinishEvent e) {
        hideLoading();
    }

    @Subscribe
    public void generateTaskFailed(OrderGenerateFail e) {
        Toast.makeText(this, getString(R.string.order_produce_failed), Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void generateTaskSuccess(OrderGenerateSuccess e) {
        Toast.makeText(this, getString(R.string.order_produce_success), Toast.LENGTH_LONG).show();
        // Stored before smsPay because payResultRequest reads both fields.
        orderNumber = e.getOrderId();
        checksum = e.getChecksum();
        smsPay();
    }

    private void smsPay() {
        // no SMS pay SDK here: no SMS is sent, the pay server is asked at once how the order stands
        payResultRequest(getTotalFees());
    }

    private void payResultRequest(String fees) {
        if (userDataTask == null || userDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            showLoading();
            pd.setMessage(getString(R.string.request_user_dataing));
            userDataTask = new PayResultTask();
            // Sends the order number, user and app ids, fee, a count of "1", the channel "SMSPAY"
            // and the order checksum.
            userDataTask.execute(orderNumber, openId, appId, String.valueOf(fees), String.valueOf(1), "SMSPAY", checksum);
        }
    }

    // Keeps only one of the fee buttons checked at a time.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Example: with rb1 checked and rb2 tapped, rb1 is unchecked first; its nested callback
        // finds rb1 already unchecked and does nothing, then rb2 is recorded.
        if (mLastCheckedBtn != null && mLastCheckedBtn.isChecked()) {
            mLastCheckedBtn.setChecked(false);
        }
        if (isChecked) {
            mLastCheckedBtn = (RadioButton) buttonView;
        }
    }

    @Subscribe
    public void requestUserDataFinished(RequestFinishEvent e) {
        hideLoading();
    }

    @Subscribe
    public void userDataUnavilable(UserDataUnvaliableEvent e) {
        Toast.makeText(this, getString(R.string.error_get_user_data), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void successGetUserData(UserDataAvailableEvent e) {
        // The reported balance is cached before the check, so it is stored even when the purchase
        // does not go ahead.
        SharedPreferenceUtil.getInstance(this).writeFees(e.getBalance());
        // Example: with a balance of 20 and a price of 15 the purchase proceeds; with a balance of
        // 10 the user is told the money is not enough.
        if (e.getBalance() >= price) {
            if (SharedPreferenceUtil.getInstance(getApplicationContext()).isPayRequest()) {
                doBuy();
            }
        } else {
            Toast.makeText(this, getString(R.string.money_not_enough), Toast.LENGTH_SHORT).show();
        }

    }

    private PayTask mPayTask;

    protected void doBuy() {
        if (mPayTask == null || mPayTask.getStatus() == AsyncTask.Status.FINISHED) {
            showLoading();
            pd.setMessage(getString(R.string.paying));
            mPayTask = new PayTask();
            // Passes twelve values in this order, most of them copied straight from the intent
            // extras read in onCreate.
            mPayTask.execute(openId, productName, String.valueOf(price),
                    appId, market, merchantNo, userName, pid, uid, uuid, extra, callback);
        }
    }

    @Subscribe
    public void paySuccess(PaySuccessEvent p) {
        DebugUtil.logVerbose(TAG, "paySuccess");
        float f = SharedPreferenceUtil.getInstance(this).getFees();
        // Deducts the paid price from the cached balance; for example, 20 stored minus 15 paid
        // leaves 5.
        SharedPreferenceUtil.getInstance(this).writeFees(f - p.getPrice());
        // Clearing the flag stops a later balance event from calling doBuy again.
        SharedPreferenceUtil.getInstance(this).writePayRequest(false);
        Toast.makeText(this, getString(R.string.pay_success), Toast.LENGTH_LONG).show();
        // A local broadcast carrying the caller's callback extra, so only receivers in this app
        // process get it.
        Intent i = new Intent("com.dorvalor.lib.paysuccess");
        i.putExtra("callback_extra", getIntent().getStringExtra("callback_extra"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        hideLoading();
        navigateToBuySuccessActivity(getIntent());
    }

    @Subscribe
    public void payFail(PayFailEvent p) {
        DebugUtil.logVerbose(TAG, "payFail");
        hideLoading();
        Toast.makeText(this, getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
        // The original intent is forwarded so the result screen gets the same extras.
        navigateToBuyFailActivity(getIntent());
    }

}
