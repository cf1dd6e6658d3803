// Stand-in for OneSignal's INotificationReceivedEvent (com.onesignal.notifications), written from
// the app's callers.
package com.onesignal.notifications;

import android.content.Context;

public interface INotificationReceivedEvent {
    Context getContext();
    IDisplayableMutableNotification getNotification();
    void preventDefault();
}
