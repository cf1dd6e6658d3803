/*
 * Controls the alerts for an incoming call: a repeating vibration plus a ringtone unless the phone
 * is silent, media start and delayed stop through MediaUtils, and stopAll, which cancels the
 * vibration and the ringtone. The vibrator is kept in a static field so stopAll can cancel the one
 * that vibrate last set.
 */
package com.lanlelor.android.utils.calls;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;

public abstract class CallRingUtils {

    /**
     * Reset by init and passed to MediaUtils.startMedia.
     */
    private static boolean silenced = false;

    private static Vibrator vibrator;

    public static void init(Context ctx) {
        silenced = false;
        if (vibrator == null) vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static void stopMedia(Context ctx) {
        MediaUtils.stopMedia(ctx);
    }

    public static void startMedia(Context ctx) {
        MediaUtils.startMedia(ctx, silenced);
    }

    public static void stopMediaDelayed(Context ctx) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread after 2000 ms, whichever thread calls this.
        handler.postDelayed(() -> stopMedia(ctx), 2000);
    }

    public static void startRinging(Context ctx) {
        vibrate(ctx);

        // the ringtone is only played when the phone is not silent
        if (!MyUtility.isPhoneSilent()) {
            MediaUtils.playRingtone(ctx);
        }
    }

    public static void stopRinging() {
        MediaUtils.stopRingtone();
    }

    public static void stopAll() {
        if (vibrator != null) vibrator.cancel();
        stopRinging();
    }

    public static void vibrate(Context ctx) {
        // Off/on timings in ms: 0 off, 1200 on, 300 off. On API 26 and later the waveform repeats
        // from index 1, giving 1200 on and 300 off in a loop, and older versions repeat from index
        // 0, so both keep buzzing until cancelled.
        long[] pattern = {0, 1200, 300};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }
    }

}
