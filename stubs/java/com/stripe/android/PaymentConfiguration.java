// Stand-in for Stripe's PaymentConfiguration (com.stripe.android), written from the app's callers:
// keeps the publishable key.
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {
    private static String publishableKey;

    public static void init(Context context, String key) {
        publishableKey = key;
    }
}
