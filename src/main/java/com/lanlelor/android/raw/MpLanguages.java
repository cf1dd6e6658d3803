/*
 * Pairs each app language with four values: the numeric id stored as the preference, its server
 * code, its name in its own script and its English label. getId, id, languageId and getValue all
 * return the same id. isRtl reads the current id through MyUtility and compares it with the ids
 * here.
 */
package com.lanlelor.android.raw;

import com.lanlelor.android.utils.MyUtility;

/**
 * App languages: the id stored as the language preference (MyUtility.getLanguageCode's cases)
 * and the language code used by the server.
 */
public enum MpLanguages {
    /**
     * Ids run 1 to 8 in declaration order. Saved preferences hold these numbers, so changing one
     * would make a saved choice mean another language.
     */
    Arabic(1, "ar", "العربية", "Arabic"),
    English(2, "en", "English", "English"),
    French(3, "fr", "Français", "French"),
    Turkey(4, "tr", "Türkçe", "Turkish"),
    Persian(5, "fa", "فارسی", "Persian"),
    Chinese(6, "zh", "中文", "Chinese"),
    Portuguese(7, "pt", "Português", "Portuguese"),
    Spanish(8, "es", "Español", "Spanish");

    private final int id;
    private final String code;
    /**
     * This field does not affect Enum.name(), which still returns the constant name such as
     * "Turkey", while getName returns "Türkçe".
     */
    private final String name;
    private final String label;

    MpLanguages(int id, String code, String name, String label) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public int id() {
        return id;
    }

    public int languageId() {
        return id;
    }

    /** The id. */
    public int getValue() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /** The language's name in itself (the first-launch picker). */
    public String getName() {
        return name;
    }

    /** The language's name in English. */
    public String getLabel() {
        return label;
    }

    /**
     * Whether the current language is written right to left (Arabic, Persian).
     */
    public static boolean isRtl() {
        // Compares ids rather than enum constants, so any int MyUtility returns works. An id
        // outside 1 to 8 counts as left to right.
        int current = MyUtility.getCurrentLanguageId();
        return current == Arabic.id || current == Persian.id;
    }
}
