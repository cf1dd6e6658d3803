/*
 * Maps each notification type to its stored string, which equals the constant's name. getValue and
 * name() therefore give the same text.
 */
package com.lanlelor.android.raw;

/**
 * Values of UserNotification.TYPE.
 */
public enum UserNotificationType {
    ReplyMessage("ReplyMessage"),
    RequestMessage("RequestMessage"),
    DraftMessage("DraftMessage"),
    GeneralMessage("GeneralMessage"),
    ProfessionalMessage("ProfessionalMessage"),
    ProIntroduction("ProIntroduction");

    private final String value;

    UserNotificationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
