// Stand-in for the Mixpanel Android SDK's MixpanelAPI (com.mixpanel.android.mpmetrics), written
// from the app's callers (LoginActivity, MyUtility.sendMixPanelProfile): one instance per project
// token, keeping the identity and the people profile in memory; nothing is sent anywhere.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();
    private final People people = new People();
    private String distinctId;

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public People getPeople() {
        return people;
    }

    public static class People {
        private final Map<String, Object> properties = new HashMap<>();
        private String distinctId;

        public void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        public void set(String property, Object value) {
            properties.put(property, value);
        }
    }
}
