/*
 * Callback that receives the looked-up subscription state, or the lookup's ParseException.
 */
package com.lanlelor.android.raw.listeners;

import com.lanlelor.android.raw.SubscriptionStateObject;
import com.parse.ParseException;

/**
 * Receives the state of the user's subscription, or the error of its lookup.
 */
public interface SubscriptionStateListener {

    void onStateReceived(SubscriptionStateObject subscriptionStateObject);

    /**
     * Does nothing by default, so a lookup error is dropped unless the implementer overrides this.
     */
    default void onError(ParseException e) {
    }
}
