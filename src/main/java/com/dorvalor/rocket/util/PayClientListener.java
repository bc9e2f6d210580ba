/*
 * Keeps one process-wide list of Handlers and a local-broadcast receiver for the register, login
 * and pay success actions. Each broadcast becomes one Message per registered Handler: login and
 * register extras are packed into a User, and pay success carries the callback_extra string.
 * startListening registers the receiver once, with the context it is given. When unregisterHandler
 * removes the last Handler, it stops listening and drops that context.
 */
package com.dorvalor.rocket.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvalor.payclient.database.User;

import java.util.ArrayList;

public class PayClientListener {

    private static final String TAG = DebugUtil.makeTag(PayClientListener.class);

    /**
     * Message.what codes; PayClientHandler switches on these same values.
     */
    public static final int REGISTER_SUCCESS = 0;
    public static final int LOGIN_SUCCESS = 1;
    public static final int BUY_SUCCESS = 2;
    /**
     * Kept in registration order with duplicates, so a Handler added twice gets each Message
     * twice.
     */
    private ArrayList<Handler> mHandlers = new ArrayList<Handler>();
    private static PayClientListener mPayClientListener;

    private static final Object lock = new Object();

    /**
     * Stops the receiver from being registered twice. startListening and stopListening both
     * synchronize on this instance, which keeps this flag and mContext in step.
     */
    private boolean mListening;

    /**
     * The same context is needed for registerReceiver and unregisterReceiver; it is cleared on
     * stop so it is not held while idle.
     */
    private Context mContext;

    private PayClientBroadcastReceiver mReceiver = new PayClientBroadcastReceiver();

    public void registerHandler(Handler target) {
        mHandlers.add(target);
    }

    public void unregisterHandler(Handler target) {
        mHandlers.remove(target);
        if (mHandlers.size() == 0) {
            stopListening();
        }
    }

    /**
     * Does nothing when not listening, so an extra call after the list empties is harmless.
     */
    private synchronized void stopListening() {
        if (mListening) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mContext = null;
            mListening = false;
        }
    }

    public synchronized void startListening(Context context) {
        if (!mListening) {
            mContext = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvalor.lib.registersuccess");
            filter.addAction("com.dorvalor.lib.paysuccess");
            filter.addAction("com.dorvalor.lib.loginsuccess");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
            mListening = true;
        }
    }

    /**
     * Locks on a static object so concurrent first calls create only one instance.
     */
    public static PayClientListener getPayClientListener() {
        synchronized (lock) {
            if (mPayClientListener == null) {
                mPayClientListener = new PayClientListener();
            }
        }
        return mPayClientListener;
    }

    private PayClientListener() {
    }

    private class PayClientBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            DebugUtil.logVerbose(TAG, "onReceive==" + action);
            if ("com.dorvalor.lib.loginsuccess".equals(action)) {
                String openuuid = intent.getStringExtra("extra_openuuid");
                String userName = intent.getStringExtra("account_name_extra");
                String openId = intent.getStringExtra("extra_openid");
                DebugUtil.logVerbose(TAG, "openUUID==" + openuuid + "userName==" + userName + "openId==" + openId);
                User user = new User();
                user.openId = openId;
                user.openUUID = openuuid;
                user.name = userName;
                for (Handler target : mHandlers) {
                    // Message.obtain sets the target, so the Message runs on that Handler's Looper
                    // thread. Each Handler needs its own Message, since one Message cannot be
                    // queued twice, but all of them share the same User.
                    Message msg = Message.obtain(target, LOGIN_SUCCESS);
                    msg.obj = user;
                    target.sendMessage(msg);
                }
            } else if ("com.dorvalor.lib.registersuccess".equals(action)) {
                String openuuid = intent.getStringExtra("extra_openuuid");
                String userName = intent.getStringExtra("account_name_extra");
                String openId = intent.getStringExtra("extra_openid");
                DebugUtil.logVerbose(TAG, "openUUID==" + openuuid + "userName==" + userName + "openId==" + openId);
                User user = new User();
                user.openId = openId;
                user.openUUID = openuuid;
                user.name = userName;
                for (Handler target : mHandlers) {
                    Message msg = Message.obtain(target, REGISTER_SUCCESS);
                    msg.obj = user;
                    target.sendMessage(msg);
                }
            } else if ("com.dorvalor.lib.paysuccess".equals(action)) {
                // Reads callback_extra, the key requestPay fills from its callback argument, not
                // extra_pid.
                String pid = intent.getStringExtra("callback_extra");
                for (Handler target : mHandlers) {
                    Message msg = Message.obtain(target, BUY_SUCCESS);
                    msg.obj = pid;
                    target.sendMessage(msg);
                }
            }
        }

    }
}
