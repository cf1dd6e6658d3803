/*
 * Stateless. formatDuration splits milliseconds into hours, minutes and seconds and substitutes
 * them into a pattern.
 */
package com.lanlelor.android.utils;

import java.util.Locale;

/**
 * Duration formatting for countdowns.
 */
public class TimePickerUtils {

    /**
     * Formats a duration in milliseconds with a pattern made of HH, mm and ss, e.g. "HH:mm:ss".
     */
    public static String formatDuration(long millis, String pattern) {
        // Negative input prints zeros, and hours are not wrapped at 24. Example: 3,725,000 ms
        // gives 3725 s, which prints as 01:02:05 with HH:mm:ss.
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return pattern.replace("HH", String.format(Locale.ENGLISH, "%02d", hours))
                .replace("mm", String.format(Locale.ENGLISH, "%02d", minutes))
                .replace("ss", String.format(Locale.ENGLISH, "%02d", seconds));
    }
}
