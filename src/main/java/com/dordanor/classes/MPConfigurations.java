/*
 * Wraps the JSON object of one configurations answer and exposes each known key as a string. All
 * reads go through one helper that tells absent and null keys apart from real values. toJson hands
 * out an independent copy, which is the copy that gets stored on the device and may be edited
 * there.
 */
package com.dordanor.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configurations served by the service (GetConfigurations). Every value is text as the
 * service sends it; a key the service left out reads as null.
 */
public class MPConfigurations {

    private static final String MAJOR_VERSION = "MajorVersion";
    /**
     * Public because the stored copy has this key overwritten outside this class.
     */
    public static final String MINOR_VERSION = "MinorVersion";
    /** The Parse server URL the app must use. */
    private static final String BAC = "BAC";
    private static final String UNDER_MAINTENANCE = "UnderMaintenance";
    private static final String UNDER_MAINTENANCE_PROF = "UnderMaintenanceProf";
    private static final String PCR = "PCR";
    private static final String PCG = "PCG";
    private static final String PCB = "PCB";
    private static final String LANGUAGE = "Language";
    private static final String HIDE_ARTICLE_BANNER_AD = "HideArticleBannerAd";
    private static final String TIMELINE_BANNER_AD = "TimelineBannerAd";
    private static final String TIMELINE_RECT_AD = "TimelineRectAd";

    private final JSONObject values;

    public MPConfigurations(JSONObject values) {
        // A null answer becomes an empty object, so every getter then returns null instead of
        // failing.
        this.values = values == null ? new JSONObject() : values;
    }

    /** Null when the key is absent or JSON null; numbers and booleans are returned as text. */
    private String get(String key) {
        // Checked first because optString alone would return an empty string for a missing key;
        // e.g. {"MinorVersion": 7} gives "7", while {} gives null.
        if (!values.has(key) || values.isNull(key))
            return null;
        return values.optString(key);
    }

    public String getMajorVersion() {
        return get(MAJOR_VERSION);
    }

    public String getMinorVersion() {
        return get(MINOR_VERSION);
    }

    public String getBAC() {
        return get(BAC);
    }

    /** "True" or "False". */
    public String getUnderMaintenance() {
        return get(UNDER_MAINTENANCE);
    }

    /** "True" or "False", for the professional app. */
    public String getUnderMaintenanceProf() {
        return get(UNDER_MAINTENANCE_PROF);
    }

    public String getPCR() {
        return get(PCR);
    }

    public String getPCG() {
        return get(PCG);
    }

    public String getPCB() {
        return get(PCB);
    }

    public String getLanguage() {
        return get(LANGUAGE);
    }

    public String getHideArticleBannerAdFlag() {
        return get(HIDE_ARTICLE_BANNER_AD);
    }

    public String getTimelineBannerAdFlag() {
        return get(TIMELINE_BANNER_AD);
    }

    public String getTimelineRectAdFlag() {
        return get(TIMELINE_RECT_AD);
    }

    public JSONObject toJson() {
        try {
            // Copied through its text form so edits to the returned object, such as replacing the
            // minor version before storing, never reach this object's values.
            return new JSONObject(values.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
