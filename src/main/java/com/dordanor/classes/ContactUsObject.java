/*
 * Gathers what a user typed in a support form, together with details read from this install, into
 * one JSON object for sending. The constructor only stores the values, and getObject does all the
 * work on each call. It fills gaps with empty strings, then adds the device id, the stored
 * analytics token and country, the platform and connection details, the app version and the
 * signed-in user's id. Nothing is sent here.
 */
package com.dordanor.classes;

import android.content.Context;

import com.dordanor.management.LoadAnalyticsIntoDataBase;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact-us message for the service, with the details support needs to answer it: the
 * install, the analytics session, the app and the device.
 */
public class ContactUsObject {

    /**
     * Used only when getObject runs, to open the analytics store and read the package info.
     */
    private final Context context;
    /**
     * Language, memory and the root result are kept as Object, so a number or boolean is written
     * to JSON unchanged rather than as text.
     */
    private final Object language;
    private final String name;
    private final String email;
    private final String message;
    private final String adPurchased;
    private final Object availableMemory;
    private final String accountStatus;
    private final String origin;
    private final String subject;
    private final int feedbackType;
    private final String category;
    private final Object rooted;

    /**
     * @param language        the app language (its id or code, as the caller has it)
     * @param email           the email, or the phone number for the forgot-code form
     * @param availableMemory free memory, or the device description for the forgot-code form
     * @param accountStatus   the billing account state
     * @param rooted          the root check result
     */
    public ContactUsObject(Context context, Object language, String name, String email, String message,
                           String adPurchased, Object availableMemory, String accountStatus,
                           String origin, String subject, int feedbackType, String category,
                           Object rooted) {
        this.context = context;
        this.language = language;
        this.name = name;
        this.email = email;
        this.message = message;
        this.adPurchased = adPurchased;
        this.availableMemory = availableMemory;
        this.accountStatus = accountStatus;
        this.origin = origin;
        this.subject = subject;
        this.feedbackType = feedbackType;
        this.category = category;
        this.rooted = rooted;
    }

    /**
     * Turns null into an empty string so every key is present in the output; org.json's put with a
     * null value would remove the key instead.
     */
    private static Object orEmpty(Object value) {
        return value == null ? "" : value;
    }

    public JSONObject getObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("Language", orEmpty(language));
            object.put("Name", orEmpty(name));
            object.put("Email", orEmpty(email));
            object.put("Message", orEmpty(message));
            object.put("AdPurchased", orEmpty(adPurchased));
            object.put("AvailableMemory", orEmpty(availableMemory));
            object.put("AccountStatus", orEmpty(accountStatus));
            object.put("Origin", orEmpty(origin));
            object.put("Subject", orEmpty(subject));
            object.put("FeedbackType", feedbackType);
            object.put("Category", orEmpty(category));
            object.put("IsRooted", orEmpty(rooted));

            String udid = OpenUDID_manager.getOpenUDID();
            object.put("OpenUDID", udid == null ? "" : udid);
            // A fresh store is opened on each call, so the token and country are whatever the last
            // analytics session saved; with no saved session both are empty.
            LoadAnalyticsIntoDataBase database = new LoadAnalyticsIntoDataBase();
            database.initialize(context);
            Analytics analytics = database.load();
            object.put("Token", analytics == null || analytics.getToken() == null ? "" : analytics.getToken());
            object.put("Country", analytics == null ? "" : analytics.getCountry());
            object.put("Platform", "ANDROID");
            object.put("PlatformVersion", database.getPlatformVersion());
            object.put("PlatformDevice", database.getPlatformDevice());
            object.put("ConnectionType", database.getConnectionType());
            // Adds AppVersion and VersionCode, falling back to "" and 0 when the package info
            // can't be read.
            LiveUsersObject.putAppVersion(context, object);
            ParseUser user = null;
            try {
                user = ParseUser.getCurrentUser();
            } catch (RuntimeException ignored) {
                // Parse not initialised
            }
            // Empty when there is no signed-in user or the user has no object id yet.
            object.put("UserId", user == null || user.getObjectId() == null ? "" : user.getObjectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
