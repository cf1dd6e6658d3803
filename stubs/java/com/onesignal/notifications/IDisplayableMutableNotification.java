// Stand-in for OneSignal's IDisplayableMutableNotification (com.onesignal.notifications), written
// from the app's callers.
package com.onesignal.notifications;

import androidx.core.app.NotificationCompat;

public interface IDisplayableMutableNotification extends INotification {
    void setExtender(NotificationCompat.Extender extender);
}
