package com.dorvalor.payclient.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * The MAC address of the Wi-Fi interface, sent with the pay requests; null when unknown.
     */
    public static String getDeviceMacAddr(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Null when there is no Wi-Fi service or no connection info.
        return info == null ? null : info.getMacAddress();
    }
}
