/*
 * Builds the JSON description of this install that is sent with live-user registration. On each
 * call it reads the device id, the last stored analytics session and the package info.
 * putAppVersion is shared with ContactUsObject, so both report the app version the same way.
 */
package com.dordanor.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dordanor.management.LoadAnalyticsIntoDataBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the service is told about a live user: the install's id, the session's token and location
 * (from the last analytics session) and the app and platform.
 */
public class LiveUsersObject {

    private final Context context;

    /**
     * The context may be null; putAppVersion then writes "" and 0.
     */
    public LiveUsersObject(Context context) {
        this.context = context;
    }

    /** Always has OpenUDID, Token, Country, City, GeoLatitude, GeoLongitude, Platform, PlatformVersion, PlatformDevice, AppVersion, VersionCode. */
    public JSONObject getObject() {
        JSONObject object = new JSONObject();
        LoadAnalyticsIntoDataBase database = new LoadAnalyticsIntoDataBase();
        database.initialize(context);
        // Read before the try so a missing session only changes the values below: empty strings
        // and 0.0 coordinates take the place of its fields.
        Analytics analytics = database.load();
        try {
            String udid = OpenUDID_manager.getOpenUDID();
            object.put("OpenUDID", udid == null ? "" : udid);
            object.put("Token", analytics == null || analytics.getToken() == null ? "" : analytics.getToken());
            object.put("Country", analytics == null ? "" : analytics.getCountry());
            object.put("City", analytics == null ? "" : analytics.getCity());
            object.put("GeoLatitude", analytics == null ? 0.0 : analytics.getGeoLatitude());
            object.put("GeoLongitude", analytics == null ? 0.0 : analytics.getGeoLongitude());
            object.put("Platform", "ANDROID");
            object.put("PlatformVersion", database.getPlatformVersion());
            object.put("PlatformDevice", database.getPlatformDevice());
            putAppVersion(context, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /** AppVersion (version name) and VersionCode of the running app; "" and 0 when unknown. */
    static void putAppVersion(Context context, JSONObject object) throws JSONException {
        String name = "";
        long code = 0;
        try {
            if (context != null) {
                // Flags 0 asks for the basic package info only; versionCode is the int field,
                // widened to long.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                name = info.versionName == null ? "" : info.versionName;
                code = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        object.put("AppVersion", name);
        object.put("VersionCode", code);
    }
}
