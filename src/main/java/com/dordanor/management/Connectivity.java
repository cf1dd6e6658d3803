/*
 * Maps the active network reported by ConnectivityManager to a short label for analytics. It
 * returns NONE whenever the state can't be read or the network isn't connected.
 */
package com.dordanor.management;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on, as reported with the analytics.
 */
public final class Connectivity {

    private static final String WIFI = "WIFI";
    private static final String MOBILE = "MOBILE";
    private static final String ETHERNET = "ETHERNET";
    private static final String OTHER = "OTHER";
    private static final String NONE = "NONE";

    private Connectivity() {
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        if (context == null)
            return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** WIFI, MOBILE (with its subtype, e.g. "MOBILE LTE"), ETHERNET, OTHER or NONE. */
    public static String getConnection(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A null info covers no context, no service, no permission and no active network.
        if (info == null || !info.isConnected())
            return NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                String sub = info.getSubtypeName();
                return sub == null || sub.isEmpty() ? MOBILE : MOBILE + " " + sub;
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            // Any other type, such as a VPN or Bluetooth link, is reported as OTHER.
            default:
                return OTHER;
        }
    }
}
