/*
 * Groups permissions into fixed sets (call, video call, audio) and version-dependent sets
 * (storage, images, media). It checks a whole set with granted and requests it through
 * ActivityCompat, whose answer arrives in the activity's onRequestPermissionsResult with the given
 * request code. showPermissionDialog also remembers earlier requests in preferences, so it can
 * send the user to the app settings once the system stops showing the dialog. The remaining
 * methods open system settings screens for permissions that are not granted through the runtime
 * dialog.
 */
package com.lanlelor.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests of the call, recording and media screens.
 */
public class PermissionUtils {

    /**
     * CALL and AUDIO hold the same single permission. Keeping separate names keeps call checks and
     * recording checks apart.
     */
    private static final String[] CALL = {Manifest.permission.RECORD_AUDIO};
    private static final String[] VIDEO_CALL = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    private static String[] storage() {
        // From API 33 the broad storage permissions are replaced by media-specific ones, so only
        // audio read access is asked; below it, read and write storage are asked.
        return Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static String[] images() {
        return Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private static String[] media() {
        return Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Joins two sets in order. For example, storage() and AUDIO on API 33 give {READ_MEDIA_AUDIO,
     * RECORD_AUDIO}.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * All or nothing: the first missing permission gives false, and an empty set gives true.
     */
    private static boolean granted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context) {
        return granted(context, CALL);
    }

    public static boolean hasCallPermissions(Context context) {
        return granted(context, CALL);
    }

    public static boolean hasVideoCallPermissions(Context context) {
        return granted(context, VIDEO_CALL);
    }

    public static boolean hasRecordAudioPermission(Activity activity) {
        return granted(activity, AUDIO);
    }

    public static boolean hasStoragePermission(Activity activity) {
        return granted(activity, storage());
    }

    public static boolean hasImagePermissions(Activity activity) {
        return granted(activity, images());
    }

    public static boolean hasMediaPermissions(Activity activity) {
        return granted(activity, media());
    }

    public static boolean checkAudioPermissionsGranted(Activity activity) {
        return hasRecordAudioPermission(activity);
    }

    public static boolean checkStoragePermissionsGranted(Activity activity) {
        return hasStoragePermission(activity);
    }

    public static boolean checkStorageAndAudioPermissionsGranted(Activity activity) {
        return hasStoragePermission(activity) && hasRecordAudioPermission(activity);
    }

    public static void requestCallPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, CALL, requestCode);
    }

    public static void requestVideoCallPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, VIDEO_CALL, requestCode);
    }

    public static void requestRecordAudioPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, AUDIO, requestCode);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, storage(), requestCode);
    }

    public static void requestImagePermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, images(), requestCode);
    }

    public static void requestMediaPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, media(), requestCode);
    }

    /**
     * Asks for what the request code stands for: 112 storage, 113 the microphone, 114 both,
     * 118 the call permissions. A permission the user refused for good can only be given in the
     * app's settings, which are opened instead.
     */
    public static void showPermissionDialog(Activity activity, int requestCode) {
        String[] permissions;
        switch (requestCode) {
            case 112:
                permissions = storage();
                break;
            case 113:
                permissions = AUDIO;
                break;
            case 114:
                permissions = concat(storage(), AUDIO);
                break;
            // Every other code, 118 included, asks for the CALL set.
            default:
                permissions = CALL;
                break;
        }
        // The flag is stored per request code, so each code has its own first-request state.
        boolean askedBefore = MyUtility.getPreferenceBoolean("permission_asked_" + requestCode);
        boolean rationale = false;
        for (String permission : permissions) {
            // The system answers false both before the first request and after a permanent
            // refusal. The rationale alone cannot tell these apart; the stored flag does.
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // Example: code 113 was asked once and refused with "don't ask again". askedBefore is true
        // and rationale is false, so the settings open, because a new request would show no
        // dialog.
        if (askedBefore && !rationale) {
            MyUtility.openAppSettings(activity);
        } else {
            // Recorded before the request, so even a dismissed dialog counts as asked.
            MyUtility.putPreferenceBoolean("permission_asked_" + requestCode, true);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void requestFullScreenIntentPermission(Activity activity, int requestCode) {
        // Full-screen intents need a user grant only from API 34. On older versions nothing is
        // opened and no result comes back.
        if (Build.VERSION.SDK_INT >= 34) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void requestOverlayPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // The overlay grant is made in a settings screen, addressed to this app through the
        // package URI; the result comes back to the activity under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openNotificationSettings(Activity activity, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        // With newTask, the settings screen opens in its own task instead of on top of this
        // activity's task.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
