// Stand-in for OneSignal's IPushSubscriptionObserver (com.onesignal.user.subscriptions), written
// from the app's callers.
package com.onesignal.user.subscriptions;

public interface IPushSubscriptionObserver {
    void onPushSubscriptionChange(PushSubscriptionChangedState state);
}
