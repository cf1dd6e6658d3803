/*
 * Gathers the device details sent with the analytics and keeps one Analytics record as JSON in the
 * app's private SharedPreferences. The Build and locale getters work without setup. The connection
 * type, save and load use the stored context, so initialize must run first. While that context is
 * null, save does nothing and load returns null. readDevice fills a new Analytics from the
 * getters, save writes it under one key and load parses it back.
 */
package com.dordanor.management;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.dordanor.classes.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device details sent with the analytics, and keeps the last session's analytics on the
 * device (SharedPreferences), so they are at hand before the service answers or without a network.
 */
public class LoadAnalyticsIntoDataBase {

    private static final String PREFS_NAME = "dordanor_analytics";
    private static final String KEY_ANALYTICS = "analytics";

    private Context context;

    public void initialize(Context context) {
        // The application context is kept when there is one, so this object does not hold on to a
        // passed activity.
        this.context = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String getConnectionType() {
        return Connectivity.getConnection(context);
    }

    /** The time zone id, e.g. "Asia/Beirut". */
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The device (system) language, e.g. "en_US". */
    public String getDeviceLanguage() {
        // Resources.getSystem() gives the system configuration, so a language the app sets for
        // itself is not reported here.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        if (locale == null)
            locale = Locale.getDefault();
        return locale == null ? "" : locale.toString();
    }

    /** Android version, e.g. "14". */
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /** Maker and model, e.g. "Google Pixel 7". */
    public String getPlatformDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The prefix test, ignoring case, stops the maker from being repeated when the model
        // already starts with it. An empty maker matches every model, so then only the model comes
        // back.
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)))
            return model;
        return (manufacturer + " " + model).trim();
    }

    /** A new Analytics holding this device's details (no token yet). */
    public Analytics readDevice() {
        Analytics analytics = new Analytics();
        analytics.setDevice(getDeviceLanguage(), getTimeZone(), getConnectionType(),
                getPlatformVersion(), getPlatformDevice());
        return analytics;
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void save(Analytics analytics) {
        SharedPreferences prefs = prefs();
        if (prefs != null && analytics != null)
            prefs.edit().putString(KEY_ANALYTICS, analytics.toJson().toString()).apply();
    }

    /** The last stored analytics, or null. */
    public Analytics load() {
        SharedPreferences prefs = prefs();
        String stored = prefs == null ? null : prefs.getString(KEY_ANALYTICS, null);
        if (stored == null)
            return null;
        try {
            return Analytics.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }
}
