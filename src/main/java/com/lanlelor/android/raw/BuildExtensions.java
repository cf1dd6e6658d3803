/*
 * Wraps Build.VERSION.SDK_INT comparisons in named static checks; the private constructor stops
 * instances.
 */
package com.lanlelor.android.raw;

import android.os.Build;

/**
 * Android version checks.
 */
public final class BuildExtensions {

    private BuildExtensions() {
    }

    /** Android 12 (S) or later. */
    public static boolean atLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * isAtLeastS, usesCommunicationDevices and isModernAudioApi all defer to atLeastS, so changing
     * that one threshold changes all four answers.
     */
    public static boolean isAtLeastS() {
        return atLeastS();
    }

    /** Audio routing uses AudioManager.setCommunicationDevice (Android 12 and later). */
    public static boolean usesCommunicationDevices() {
        return atLeastS();
    }

    public static boolean isModernAudioApi() {
        return atLeastS();
    }

    /** The app notification settings page exists (Android 8 and later). */
    public static boolean canOpenNotificationSettings() {
        // Both comparisons are inclusive: on API 26 (O) and on API 34 exactly, they return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Full-screen call notifications need the user's permission (Android 14 and later). */
    public static boolean needsFullScreenPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
