// Stand-in for OneSignal's INotificationServiceExtension (com.onesignal.notifications), written
// from the app's callers.
package com.onesignal.notifications;

public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}
