/*
 * Asks the Graph API for the id, name and email of the logged-in Facebook account, writes them
 * onto the current Parse user and saves in the background. Name and email only fill empty fields
 * unless overwrite is set, while the picture address built from the id is always replaced.
 */
package com.lanlelor.android.utils;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.lanlelor.android.raw.database.User;
import com.parse.ParseUser;

import org.json.JSONObject;

/**
 * Copies the Facebook profile (name, email, picture) of a Facebook login onto the Parse user.
 */
public class MyFacebookUtils {

    /**
     * @param overwrite write the name and email even when the user already has them
     * @param isNewUser a new account: its profile is marked complete once the details are saved
     */
    public static void updateParseFacebookDetails(AccessToken accessToken, Activity activity, boolean overwrite, boolean isNewUser) {
        final ParseUser user = ParseUser.getCurrentUser();
        // Without a Parse session or an access token there is nobody to update, so no request is
        // sent.
        if (user == null || accessToken == null) {
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (JSONObject object, com.facebook.GraphResponse response) -> {
            // A failed request gives a null object, and the user is then saved unchanged.
            if (object != null) {
                String name = object.optString("name", "");
                String email = object.optString("email", "");
                String id = object.optString("id", "");
                // optString gives an empty string for a missing field, and an empty value never
                // replaces the stored one.
                if (!name.isEmpty() && (overwrite || user.getString(User.NAME) == null)) {
                    user.put(User.NAME, name);
                }
                if (!email.isEmpty() && (overwrite || user.getString(User.CONTACT_EMAIL) == null)) {
                    user.put(User.CONTACT_EMAIL, email);
                }
                if (!id.isEmpty()) {
                    user.put(User.AVATAR_URL, "https://graph.facebook.com/" + id + "/picture?type=large");
                }
                if (isNewUser) {
                    user.put(User.profileComplete, true);
                }
            }
            user.saveInBackground();
        });
        android.os.Bundle parameters = new android.os.Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
