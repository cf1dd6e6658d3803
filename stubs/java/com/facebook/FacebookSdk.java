// Stand-in for the Facebook SDK's FacebookSdk (com.facebook), written from the app's callers. The
// real SDK refuses to start without a Facebook app id in the manifest and talks to Facebook's
// servers; this one only records that it was initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
