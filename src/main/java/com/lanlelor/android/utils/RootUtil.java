/*
 * Reports root when either check is true: the build tags contain test-keys, or an su binary or
 * Superuser package exists at one of the listed paths.
 */
package com.lanlelor.android.utils;

import android.os.Build;

import java.io.File;

/**
 * Root detection reported with contact requests and session logs.
 */
public class RootUtil {

    public static boolean isDeviceRooted() {
        return checkBuildTags() || checkSuPaths();
    }

    private static boolean checkBuildTags() {
        String buildTags = Build.TAGS;
        // A null tag string counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkSuPaths() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            // Stops at the first path that exists.
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
