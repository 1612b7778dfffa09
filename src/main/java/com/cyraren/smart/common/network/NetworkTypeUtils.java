/*
 * Classifies the current connection as 0 (none), 1 (WiFi) or 2 (mobile) by asking
 * ConnectivityManager for the WiFi info first and the mobile info second.
 */
package com.cyraren.smart.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 获取网络类型
 */
public class NetworkTypeUtils {

    // 返回 0：无网络，1：WiFi，2：移动网络
    public static int getNetworkType(Context context) {
        int ConnectionType = 0;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Missing WiFi info yields a null state, which matches neither check, so control falls
        // through to the mobile check.
        NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        // CONNECTING counts like CONNECTED, and WiFi wins: with both up the result is 1 and mobile
        // is never queried.
        if (wifiState == NetworkInfo.State.CONNECTED
                || wifiState == NetworkInfo.State.CONNECTING) {
            ConnectionType = 1;
        } else {
            NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
            if (mobileState == NetworkInfo.State.CONNECTED
                    || mobileState == NetworkInfo.State.CONNECTING) {
                ConnectionType = 2;
            }
        }
        return ConnectionType;
    }

}
