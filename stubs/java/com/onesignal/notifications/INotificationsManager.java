// Stand-in for OneSignal's INotificationsManager (com.onesignal.notifications), written from the
// app's callers.
package com.onesignal.notifications;

public interface INotificationsManager {
    boolean getPermission();
    void addClickListener(INotificationClickListener listener);
    void clearAllNotifications();
}
