/*
 * Drives the incoming-call alert, a looping vibration plus a ringtone played through MediaUtils,
 * and the voice clips played around a call. init must run before ring, because ring uses the
 * vibrator that init obtains, and stopRinging cancels both the vibration and the sound.
 */
package com.lanlelor.android.utils.callutils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lanlelor.android.utils.MediaUtils;
import com.lanlelor.android.utils.MyUtility;

public class CallRingUtils
{
    private static Vibrator vibrator;
    /**
     * Reset to false by each init and read only when the call-ended voice is played.
     */
    private static boolean isSpeakerEnabled = false;

    public static void init(Context context)
    {
        isSpeakerEnabled = false;
        if(vibrator==null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void setSpeakerEnabled(boolean speakerEnabled)
    {
        isSpeakerEnabled = speakerEnabled;
    }

    public static void ring(Context context)
    {
        // Waveform of 0 ms wait, 1200 ms buzz and 300 ms pause; repeat index 1 on API 26+ loops
        // from the buzz, while repeat 0 on older versions loops the whole pattern, which sounds
        // the same because the first step is 0 ms.
        long[] pattern = {0, 1200, 300};

        if(Build.VERSION.SDK_INT>=26)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern,1));
        else
            vibrator.vibrate(pattern, 0);

        // Vibration runs even when the phone is silent; only the ringtone is skipped.
        if(!MyUtility.isPhoneSilent())
            MediaUtils.playRinging(context);
    }


    public static void stopRinging() {
        if(vibrator!=null)
            vibrator.cancel();
        stop();
    }

    public static void stop()
    {
        MediaUtils.stop();
    }

    public static void playCallEndedVoice(Context context) {
        MediaUtils.playCallEndedVoice(context , isSpeakerEnabled);
    }

    public static void playWlecomeProf(Context context)
    {
        MediaUtils.playWelcomeProf(context);
    }
}
