/*
 * A lazily created singleton owns one receiver for connectivity broadcasts, registered on the
 * application context. Each broadcast first refreshes the cached state and active network info,
 * then sends every registered handler a message carrying the what code it registered with.
 * startListening must run first: until then the state stays UNKNOWN and the network info null.
 */
package com.dorvalor.rocket.util;

import java.util.HashMap;
import java.util.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Watches connectivity changes for the whole app and sends each registered handler its message
 * when the network changes; getState and getNetworkInfo tell the current network.
 */
public class NetworkConnectivityListener {
	public enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}

	private static NetworkConnectivityListener sListener;

	/**
	 * Keyed by handler, so registering the same handler again replaces its what code; guarded by
	 * its own lock, apart from the instance lock startListening takes.
	 */
	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private Context mContext;
	private State mState = State.UNKNOWN;
	private NetworkInfo mNetworkInfo;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> e : mHandlers.entrySet()) {
					e.getKey().sendMessage(e.getKey().obtainMessage(e.getValue()));
				}
			}
		}
	};

	public static synchronized NetworkConnectivityListener getNetWorkListener() {
		if (sListener == null) {
			sListener = new NetworkConnectivityListener();
		}
		return sListener;
	}

	private NetworkConnectivityListener() {
	}

	/** Starts watching (once for the app); later calls only refresh the state. */
	public synchronized void startListening(Context context) {
		if (mContext == null) {
			// Keeping the application context lets the receiver outlive whichever screen started
			// listening.
			mContext = context.getApplicationContext();
			mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		update();
	}

	public void registerHandler(Handler target, int what) {
		synchronized (mHandlers) {
			mHandlers.put(target, what);
		}
	}

	public void unregisterHandler(Handler target) {
		synchronized (mHandlers) {
			mHandlers.remove(target);
		}
	}

	public State getState() {
		return mState;
	}

	public NetworkInfo getNetworkInfo() {
		return mNetworkInfo;
	}

	private void update() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mNetworkInfo = cm.getActiveNetworkInfo();
		// No active network counts as NOT_CONNECTED; UNKNOWN is only ever the value before the
		// first update.
		mState = mNetworkInfo != null && mNetworkInfo.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
	}
}
