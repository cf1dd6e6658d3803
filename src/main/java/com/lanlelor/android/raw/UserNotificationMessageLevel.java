/*
 * Maps three message levels to the lower-case strings stored in a notification; getValue gives the
 * stored string.
 */
package com.lanlelor.android.raw;

/**
 * Values of UserNotification.MESSAGE_LEVEL.
 */
public enum UserNotificationMessageLevel {
    GREEN("green"),
    RED("red"),
    NEUTRAL("neutral");

    private final String value;

    UserNotificationMessageLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
