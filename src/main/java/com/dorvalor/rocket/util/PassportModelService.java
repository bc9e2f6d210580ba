/*
 * Starts login, account-switch and pay flows by registering the caller's Handler with the shared
 * PayClientListener, making that listener receive local result broadcasts, and then handing an
 * action Intent with common extras to DorvalorPay.doRequest. Results come back as Messages whose
 * what is REGISTER_SUCCESS, LOGIN_SUCCESS or BUY_SUCCESS, and PayClientHandler turns them into
 * PassportCallback calls. Three AsyncTasks call NetApi on a background thread and pass the string
 * result to a weakly held callback on the main thread. The listener keeps each registered Handler
 * until unRegisterHandler is called with it.
 */
package com.dorvalor.rocket.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dorvalor.pay.DorvalorPay;
import com.dorvalor.rocket.network.NetApi;

import java.lang.ref.WeakReference;

/**
 * Singleton facade that sends login, account-switch and pay requests through DorvalorPay and
 * routes the result broadcasts back to registered Handlers via PayClientListener.
 */
public class PassportModelService {

    private static final String TAG = DebugUtil.makeTag(PassportModelService.class);

    /**
     * Single instance, created on the first getInstance call; nothing in this class resets it.
     */
    private static PassportModelService passportService;

    /**
     * Fetched once in the constructor; each request method registers its Handler here before
     * sending.
     */
    private PayClientListener mPayClientListener;

    private PassportModelService() {
        mPayClientListener = PayClientListener.getPayClientListener();
    }

    public synchronized static PassportModelService getInstance() {
        if (passportService == null) {
            passportService = new PassportModelService();
        }
        return passportService;
    }

    public static interface PassportCallback {
        void loginSuccess(Object obj);

        void registerSuccess(Object obj);

        void paySuccess(Object obj);
    }

    public static interface PassportUserDataCallback {
        void finishGetPassportUserData(String result);
    }

    public static interface CartoonUserDataCallback {
        void finishGetCartoonUserData(String result);

        void finishSetUserName(String result);
    }

    /**
     * Holds the callback weakly so queued Messages do not keep its owner alive; once the reference
     * is cleared, each case does nothing, and any other what value is ignored.
     */
    public static class PayClientHandler extends Handler {
        private WeakReference<PassportCallback> mCallbackRef;

        public PayClientHandler(WeakReference<PassportCallback> passportCallback) {
            mCallbackRef = passportCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PassportCallback callback = mCallbackRef.get();
            switch (msg.what) {
            case PayClientListener.REGISTER_SUCCESS:
                if (callback != null) {
                    callback.registerSuccess(msg.obj);
                }
                break;
            case PayClientListener.BUY_SUCCESS:
                if (callback != null) {
                    callback.paySuccess(msg.obj);
                }
                break;
            case PayClientListener.LOGIN_SUCCESS:
                if (callback != null) {
                    callback.loginSuccess(msg.obj);
                }
                break;
            }
        }

    }


    /**
     * TYPE_NAME calls NetApi.getUserDataByName and TYPE_ID calls getUserDataById with params[0];
     * any other type returns null without a network call.
     */
    public static class UserDataTask extends AsyncTask<String, Void, String> {
        public static final int TYPE_NAME = 0;
        public static final int TYPE_ID = 1;
        private WeakReference<PassportUserDataCallback> mRefContext;
        private int type;

        public UserDataTask(int type, WeakReference<PassportUserDataCallback> context) {
            this.type = type;
            mRefContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            if (type == TYPE_NAME) {
                result = NetApi.getUserDataByName(params[0]);
            } else if (type == TYPE_ID) {
                result = NetApi.getUserDataById(params[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            PassportUserDataCallback callback = mRefContext.get();
            if (callback != null) {
                callback.finishGetPassportUserData(result);
            }
        }

    }

    /**
     * Needs three parameters, passed in order to NetApi.getUserDataByCustomedId; with fewer,
     * indexing params throws on the background thread.
     */
    public static class CartoonUserDataTask extends AsyncTask<String, Void, String> {
        private WeakReference<CartoonUserDataCallback> mRefContext;

        public CartoonUserDataTask(WeakReference<CartoonUserDataCallback> context) {
            mRefContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return NetApi.getUserDataByCustomedId(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            CartoonUserDataCallback callback = mRefContext.get();
            if (callback != null) {
                callback.finishGetCartoonUserData(result);
            }
        }

    }

    /**
     * Needs two parameters; the reply goes to finishSetUserName rather than
     * finishGetCartoonUserData, so one CartoonUserDataCallback can tell this task's result from
     * CartoonUserDataTask's.
     */
    public static class SetUserNameTask extends AsyncTask<String, Void, String> {
        private WeakReference<CartoonUserDataCallback> mRefContext;

        public SetUserNameTask(WeakReference<CartoonUserDataCallback> context) {
            mRefContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            return NetApi.setUserNameByCustomedId(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            CartoonUserDataCallback callback = mRefContext.get();
            if (callback != null) {
                callback.finishSetUserName(result);
            }
        }

    }


    /**
     * The Handler is registered and the receiver started before the request is sent, so the result
     * broadcast is already covered. The listener gets the application context so it does not hold
     * the Activity. startListening does nothing if it is already listening, but registerHandler
     * adds the Handler again on every call, so repeating a request with the same Handler delivers
     * duplicate Messages.
     */
    public void requestLogin(Context activityContext, Handler handler, String openUUID) {
        DebugUtil.logVerbose(TAG, "requestLogin");
        mPayClientListener.registerHandler(handler);
        mPayClientListener.startListening(activityContext.getApplicationContext());
        Intent intent = new Intent("com.dorvalor.payclient.login");
        preConfigIntent(intent, activityContext);
        intent.putExtra("extra_openuuid", openUUID);
        DorvalorPay.doRequest(intent, activityContext);
    }

    public void requestSwitchAccount(Context activityContext, Handler handler, String openuuid) {
        DebugUtil.logVerbose(TAG, "requestSwitchAccount");
        mPayClientListener.registerHandler(handler);
        mPayClientListener.startListening(activityContext.getApplicationContext());
        Intent intent = new Intent("com.dorvalor.payclient.switch");
        preConfigIntent(intent, activityContext);
        intent.putExtra("extra_openuuid", openuuid);
        DorvalorPay.doRequest(intent, activityContext);
    }
    
    /**
     * Builds and sends the same Intent as requestSwitchAccount, after the same Handler
     * registration.
     */
    public void BindIphone(Context activityContext, Handler handler, String openuuid) {
        DebugUtil.logVerbose(TAG, "requestSwitchAccount");
        mPayClientListener.registerHandler(handler);
        mPayClientListener.startListening(activityContext.getApplicationContext());
        Intent intent = new Intent("com.dorvalor.payclient.switch");
        preConfigIntent(intent, activityContext);
        intent.putExtra("extra_openuuid", openuuid);
        DorvalorPay.doRequest(intent, activityContext);
    }

    /**
     * price is narrowed to float, and pid and uid are sent as decimal strings, so 42 becomes "42".
     * PayClientListener reads the same callback_extra key from the paysuccess broadcast and uses
     * it as the BUY_SUCCESS Message obj.
     */
    public void requestPay(Context activityContext, Handler handler, int pid, String subject, int uid, double price,
            String extra, String callback) {
        DebugUtil.logVerbose(TAG, "request pay");
        mPayClientListener.registerHandler(handler);
        mPayClientListener.startListening(activityContext.getApplicationContext());
        Intent intent = new Intent("com.dorvalor.payclient.pay");
        preConfigIntent(intent, activityContext);
        intent.putExtra("extra_price", (float) price);
        intent.putExtra("extra_pid", String.valueOf(pid));
        intent.putExtra("extra_uid", String.valueOf(uid));
        intent.putExtra("extra_subject", subject);
        intent.putExtra("extra_extra", extra);
        intent.putExtra("callback_extra", callback);

        DorvalorPay.doRequest(intent, activityContext);
    }

    /**
     * Adds the app, market, merchant and OS extras that every request carries, and sets the
     * package to this app's own so the Intent resolves only to a component inside it.
     */
    private void preConfigIntent(Intent intent, Context activity) {
        intent.putExtra("extra_appid", "YOUR_APP_ID");
        intent.putExtra("extra_market", String.valueOf(6));
        intent.putExtra("extra_merchantno", "YOUR_MERCHANT_NO");
        intent.putExtra("extra_os", "Android");
        intent.setPackage(activity.getPackageName());
    }

    /**
     * Removing the last Handler makes the listener unregister its receiver. A Handler registered
     * twice must be removed twice, because ArrayList.remove drops one occurrence.
     */
    public void unRegisterHandler(Handler handler) {
        mPayClientListener.unregisterHandler(handler);
    }

}
