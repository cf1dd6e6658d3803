/*
 * Thin static wrappers over android.util.Log. The two-argument forms pass the message through
 * String.valueOf, so a null message logs as the text null. The three-argument forms all funnel
 * into info, which appends the token in square brackets.
 */
package com.lanlelor.android.utils;

/**
 * The app's logger: every level goes to android.util.Log. The three-argument forms carry the
 * analytics token (or log context) of the screen, which is appended to the message.
 */
public class Log {

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void info(String tag, String message, Object token) {
        // A null token, or one equal to the empty string, adds nothing. Otherwise message "saved"
        // with token 42 logs "saved [42]".
        android.util.Log.i(tag, message + (token == null || "".equals(token) ? "" : " [" + token + "]"));
    }

    public static void parse(String tag, String message, Object token) {
        info(tag, message, token);
    }

    public static void logEvent(String tag, String message, Object token) {
        info(tag, message, token);
    }

    public static void report(String tag, String message, Object token) {
        info(tag, message, token);
    }

    public static void remote(String tag, String message, Object token) {
        info(tag, message, token);
    }
}
