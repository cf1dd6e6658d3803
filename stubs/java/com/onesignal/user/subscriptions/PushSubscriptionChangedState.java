// Stand-in for OneSignal's PushSubscriptionChangedState (com.onesignal.user.subscriptions),
// written from the app's callers.
package com.onesignal.user.subscriptions;

/**
 * Holds only the current subscription; OneSignal's state also gives the previous one.
 */
public class PushSubscriptionChangedState {
    private final IPushSubscription current;

    public PushSubscriptionChangedState(IPushSubscription current) {
        this.current = current;
    }

    public IPushSubscription getCurrent() {
        return current;
    }
}
