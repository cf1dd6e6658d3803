/*
 * Receives the connectivity-change broadcast. On every change it checks the network, and only when
 * the device is online and the proxy singleton exists does it request the proxy info again.
 */
package com.lanlelor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanlelor.android.utils.calls.TokProxyUtils;

/**
 * Registered by MyUtility for connectivity changes: when the device is back online the call proxy
 * info (which depends on the network) is requested again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    public void register(Context context) {
        // Registered at runtime because, from Android N on, manifest-declared receivers no longer
        // get this broadcast.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MyUtility.isInternetConnected(context) && TokProxyUtils.Companion.getInstance() != null) {
            TokProxyUtils.Companion.getInstance().requestProxyInfo();
        }
    }
}
