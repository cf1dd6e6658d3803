// Stand-in for Firebase Analytics (com.google.firebase.analytics), written from the app's callers.
// The real SDK needs a FirebaseApp configured from google-services values and Play services; here
// events are kept in memory (newest last) and sent nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    private String userId;

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            // Only the name is kept here; Firebase also logs the params with the event.
            loggedEvents.add(name);
        }
    }
}
