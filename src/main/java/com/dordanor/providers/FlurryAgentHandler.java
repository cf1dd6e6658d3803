/*
 * Sends analytics events through FlurryAgent, each with a string map of custom parameters.
 * sendPost always logs under the fixed PLAY_VIDEO event name with action, error and parameter
 * strings, while sendRawPost takes the event name from its caller and attaches only a description.
 */
package com.dordanor.providers;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgentHandler {
    public void sendPost(String inAppAction, String appError, String parameters) {
        Map<String, String> customParam = new HashMap<>();
        customParam.put("InAppAction", inAppAction);
        customParam.put("appError", appError);
        customParam.put("parameters", parameters);
        FlurryAgent.logEvent("PLAY_VIDEO", customParam);
    }

    public void sendRawPost(String eventName, String description) {
        Map<String, String> customParam = new HashMap<>();
        customParam.put("description", description);
        FlurryAgent.logEvent(eventName, customParam);
    }
}
