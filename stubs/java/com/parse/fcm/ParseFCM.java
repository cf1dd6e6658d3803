// Stand-in for the Parse SDK's FCM module (com.parse.fcm.ParseFCM), which is not served, written
// from the app's callers: registers the push token on the current installation, sets its push
// type to "gcm" (as the module does) and saves it.
package com.parse.fcm;

import com.parse.ParseInstallation;

public class ParseFCM {
    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setPushType("gcm");
        installation.setDeviceToken(token);
        installation.saveInBackground();
    }
}
