/*
 * Static pass-throughs to PhoneCallReceiver: call register when an app call starts and unregister
 * when it ends, passing a context each time.
 */
package com.lanlelor.android.utils;

import android.content.Context;

/**
 * Starts and stops the phone-state watch during an app call, so that a GSM call arriving during
 * it reaches MyUtility.phoneCallObservable.
 */
public class PhoneCallDetectionUtils {

    public static void register(Context context) {
        PhoneCallReceiver.registerReceiver(context);
    }

    public static void unregister(Context context) {
        PhoneCallReceiver.unregisterReceiver(context);
    }
}
