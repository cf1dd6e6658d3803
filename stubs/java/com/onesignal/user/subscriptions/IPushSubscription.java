// Stand-in for OneSignal's IPushSubscription (com.onesignal.user.subscriptions), written from the
// app's callers.
package com.onesignal.user.subscriptions;

public interface IPushSubscription {
    String getId();
    String getToken();
    boolean getOptedIn();
    void optIn();
    void addObserver(IPushSubscriptionObserver observer);
}
