/*
 * Pure string helpers with no state.
 */
package com.lanlelor.android.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Adds the http scheme to an address that has none, so that it can be opened in a browser.
     */
    public static String formatUrl(String url) {
        if (url == null) {
            // Null gives an empty string with no scheme added.
            return "";
        }
        // The address is trimmed first, so leading spaces don't hide a scheme that is already
        // there.
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }
}
