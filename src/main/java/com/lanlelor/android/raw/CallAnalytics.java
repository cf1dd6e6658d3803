/*
 * Logs call events to Firebase Analytics with the app language code and, when someone is logged
 * in, the Parse user id; report and sendAnalyticForCall both log CALL_CONNECTED.
 */
package com.lanlelor.android.raw;

import android.os.Bundle;

import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

/**
 * Call events sent to Firebase Analytics.
 */
public final class CallAnalytics {

    public static final String CALL_CONNECTED = "CALL_CONNECTED";

    private CallAnalytics() {
    }

    public static void logEvent(String eventName) {
        // Nothing is logged before MyUtility.analytics is set or without an event name.
        if (MyUtility.analytics == null || eventName == null)
            return;
        Bundle params = new Bundle();
        params.putString("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        // Without a logged-in user the event is sent with the language alone.
        if (ParseUser.getCurrentUser() != null)
            params.putString("user_id", ParseUser.getCurrentUser().getObjectId());
        MyUtility.analytics.logEvent(eventName, params);
    }

    /** A Tok call connected; the argument (may be null) is not used. */
    public static void report(Object call) {
        logEvent(CALL_CONNECTED);
    }

    /** A SIP call was established; the argument (may be null) is not used. */
    public static void sendAnalyticForCall(Object call) {
        logEvent(CALL_CONNECTED);
    }
}
