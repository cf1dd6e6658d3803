// Stand-in for OneSignal's IUserManager (com.onesignal.user), written from the app's callers.
package com.onesignal.user;

import com.onesignal.user.subscriptions.IPushSubscription;

import java.util.Map;

public interface IUserManager {
    IPushSubscription getPushSubscription();
    void setLanguage(String language);
    void addTags(Map<String, String> tags);
    void removeTag(String key);
    void addEmail(String email);
    void removeEmail(String email);
}
