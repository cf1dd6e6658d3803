/*
 * Gives the two-letter locale language for each app language. The codes equal those of
 * MpLanguages.getCode, and getValue returns them.
 */
package com.lanlelor.android.raw;

/**
 * Locale language of each app language (MyUtility.getLanguageLocaleValue).
 */
public enum MpLanguageLocales {
    Arabic("ar"),
    English("en"),
    French("fr"),
    Turkey("tr"),
    Persian("fa"),
    Chinese("zh"),
    Portoguese("pt"),
    Spanish("es");

    private final String value;

    MpLanguageLocales(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
