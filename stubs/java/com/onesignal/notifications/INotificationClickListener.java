// Stand-in for OneSignal's INotificationClickListener (com.onesignal.notifications), written from
// the app's callers.
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
