/*
 * One lazily created instance carries three values from the point a push arrives to the screen
 * that reads them. Nothing here clears them, so they stay set until a setter changes them.
 */
package com.lanlelor.android.utils.pushhandler;

import com.lanlelor.android.raw.UserNotificationAdapterObject;

/**
 * Holds what a push that opened the app asks for, until the first screen after the splash reads
 * it.
 */
public class PushDeepLinkHandler {

    private static PushDeepLinkHandler instance;

    private boolean fromPush = false;
    private boolean fromSubscriptionPush = false;
    /**
     * Null until a push sets it.
     */
    private UserNotificationAdapterObject notification;

    public static synchronized PushDeepLinkHandler getInstance() {
        // Creation is synchronized, but the fields themselves are plain and unsynchronized.
        if (instance == null) {
            instance = new PushDeepLinkHandler();
        }
        return instance;
    }

    public boolean isFromPush() {
        return fromPush;
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush;
    }

    public boolean isFromSubscriptionPush() {
        return fromSubscriptionPush;
    }

    public void setFromSubscriptionPush(boolean fromSubscriptionPush) {
        this.fromSubscriptionPush = fromSubscriptionPush;
    }

    public UserNotificationAdapterObject getNotification() {
        return notification;
    }

    public void setNotification(UserNotificationAdapterObject notification) {
        this.notification = notification;
    }
}
