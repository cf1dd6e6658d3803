// Stand-in for OneSignal's INotificationClickEvent (com.onesignal.notifications), written from the
// app's callers.
package com.onesignal.notifications;

public interface INotificationClickEvent {
    INotification getNotification();
}
