// Stand-in for OneSignal's INotification (com.onesignal.notifications), written from the app's
// callers.
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotification {
    JSONObject getAdditionalData();
}
