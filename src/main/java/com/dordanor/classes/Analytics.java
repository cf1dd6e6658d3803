/*
 * Holds one analytics session's values, fills them from two sources and turns them into JSON for
 * storage and back. setDevice takes the details read on the device, and setFromServer takes the
 * token and location from a service answer. toJson and fromJson round-trip the whole object
 * through the key constants below. Fields start as empty strings and 0.0, except the token, which
 * stays null until an answer carries one.
 */
package com.dordanor.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics of one session: the token the service gives this install, the location it sees,
 * and the device details sent with the session.
 */
public class Analytics {

    /**
     * Public because the session code checks a service answer for this key before accepting it.
     */
    public static final String TOKEN = "Token";
    private static final String COUNTRY = "Country";
    private static final String CITY = "City";
    private static final String IP = "IP";
    private static final String GEO_LATITUDE = "GeoLatitude";
    private static final String GEO_LONGITUDE = "GeoLongitude";
    private static final String DEVICE_LANGUAGE = "DeviceLanguage";
    private static final String TIME_ZONE = "TimeZone";
    private static final String CONNECTION_TYPE = "ConnectionType";
    private static final String PLATFORM_VERSION = "PlatformVersion";
    private static final String PLATFORM_DEVICE = "PlatformDevice";

    /**
     * Null means no token yet, unlike the other strings, which start empty.
     */
    private String token;
    private String country = "";
    private String city = "";
    /**
     * Has no getter; it is only carried through setFromServer, toJson and fromJson.
     */
    private String ip = "";
    private double geoLatitude;
    private double geoLongitude;
    private String deviceLanguage = "";
    private String timeZone = "";
    private String connectionType = "";
    private String platformVersion = "";
    private String platformDevice = "";

    public String getToken() {
        return token;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getGeoLatitude() {
        return geoLatitude;
    }

    public double getGeoLongitude() {
        return geoLongitude;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getPlatformDevice() {
        return platformDevice;
    }

    /** The device details, read on this device. */
    public void setDevice(String deviceLanguage, String timeZone, String connectionType,
                          String platformVersion, String platformDevice) {
        this.deviceLanguage = deviceLanguage;
        this.timeZone = timeZone;
        this.connectionType = connectionType;
        this.platformVersion = platformVersion;
        this.platformDevice = platformDevice;
    }

    /** Token and location from the service's StartSession answer; absent keys keep their value. */
    public void setFromServer(JSONObject json) {
        if (json == null)
            return;
        // Both checks are needed: a missing or JSON-null Token leaves the current token alone
        // instead of overwriting it.
        if (json.has(TOKEN) && !json.isNull(TOKEN))
            token = json.optString(TOKEN);
        country = json.optString(COUNTRY, country);
        city = json.optString(CITY, city);
        ip = json.optString(IP, ip);
        // optDouble keeps the current coordinate when the key is absent or not a number, so an
        // answer without a location leaves 0.0 or the earlier value.
        geoLatitude = json.optDouble(GEO_LATITUDE, geoLatitude);
        geoLongitude = json.optDouble(GEO_LONGITUDE, geoLongitude);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null token is written as JSON null so the key is always present; fromJson then
            // reads it back as null, because setFromServer skips null tokens.
            json.put(TOKEN, token == null ? JSONObject.NULL : token);
            json.put(COUNTRY, country);
            json.put(CITY, city);
            json.put(IP, ip);
            json.put(GEO_LATITUDE, geoLatitude);
            json.put(GEO_LONGITUDE, geoLongitude);
            json.put(DEVICE_LANGUAGE, deviceLanguage);
            json.put(TIME_ZONE, timeZone);
            json.put(CONNECTION_TYPE, connectionType);
            json.put(PLATFORM_VERSION, platformVersion);
            json.put(PLATFORM_DEVICE, platformDevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Analytics fromJson(JSONObject json) {
        if (json == null)
            return null;
        Analytics analytics = new Analytics();
        // Reusing setFromServer restores token, location and IP; optString below yields an empty
        // string for each missing device key.
        analytics.setFromServer(json);
        analytics.setDevice(json.optString(DEVICE_LANGUAGE), json.optString(TIME_ZONE),
                json.optString(CONNECTION_TYPE), json.optString(PLATFORM_VERSION),
                json.optString(PLATFORM_DEVICE));
        return analytics;
    }
}
