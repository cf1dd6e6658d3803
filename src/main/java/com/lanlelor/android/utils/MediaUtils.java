/*
 * Plays and stops the call screens' sounds through three static slots shared by the whole app: one
 * lazily created ToneGenerator for call-progress tones, one Ringtone for the incoming-call
 * ringtone and one Ringtone for notification sounds. Each play method stops what its own slot was
 * playing before starting, so at most one tone, one ringtone and one sound play at a time. The
 * slots are independent: stop clears the first two, and release also frees the tone generator,
 * after which the next tone creates a new one.
 */
package com.lanlelor.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * The sounds of the call screens: call-progress tones on the voice-call stream (ringing back,
 * busy, ended), the ringtone of an incoming call, and short notification sounds.
 */
public class MediaUtils {

    /**
     * Created on first use by prepare and kept until release. It stays null while it could not be
     * created, and then every tone call does nothing.
     */
    private static ToneGenerator toneGenerator;
    private static Ringtone ringtone;
    private static Ringtone sound;
    /**
     * Main-looper handler that runs the delayed stop of playTimedSound, whatever thread scheduled
     * it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void prepare(Context context) {
        if (toneGenerator == null) {
            try {
                // Voice-call stream at volume 80 out of 100. The constructor throws a
                // RuntimeException when the audio system refuses, which leaves the field null so a
                // later call tries again.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    private static void playTone(Context context, int tone, int durationMs) {
        prepare(context);
        if (toneGenerator != null) {
            // Stopping first cuts off any tone still running, so for example a busy tone replaces
            // an endless ringing-back tone instead of overlapping it.
            toneGenerator.stopTone();
            toneGenerator.startTone(tone, durationMs);
        }
    }

    /** The ringing-back tone while the other side is being called; it repeats until stopped. */
    public static void playCallingTone(Context context) {
        playTone(context, ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public static void playRingingTone(Context context) {
        playCallingTone(context);
    }

    public static void playRinging(Context context) {
        playCallingTone(context);
    }

    public static void playBusyTone(Context context) {
        playTone(context, ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public static void playCallEndedTone(Context context, boolean speakerOn) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The speaker routing is switched to the given state before the tone starts and is not
        // restored here; resetAudioMode turns the speaker off again.
        if (audioManager != null) audioManager.setSpeakerphoneOn(speakerOn);
        playTone(context, ToneGenerator.TONE_PROP_PROMPT, 1000);
    }

    public static void playEndCallTone(Context context) {
        playCallEndedTone(context, false);
    }

    public static void playCallEndedVoice(Context context, boolean speakerOn) {
        playCallEndedTone(context, speakerOn);
    }

    public static void playWelcomeProf(Context context) {
        playTone(context, ToneGenerator.TONE_PROP_ACK, 500);
    }

    public static void stopTone() {
        if (toneGenerator != null) toneGenerator.stopTone();
    }

    public static void stopTones() {
        stopTone();
    }

    public static void stop() {
        stopTone();
        stopRingtone();
    }

    public static void playRingtone(Context context) {
        stopRingtone();
        // Looked up afresh on every call. getRingtone can return null, and then nothing plays and
        // the slot stays null.
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) ringtone.play();
    }

    public static void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        // Cleared even when it was not playing, so the next play always fetches a new Ringtone.
        ringtone = null;
    }

    /** The incoming call's ringtone, unless the user silenced this call. */
    public static void startMedia(Context context, boolean silenced) {
        if (!silenced) playRingtone(context);
    }

    public static void stopMedia(Context context) {
        stopRingtone();
    }

    public static void playSound(Context context) {
        stopSound();
        sound = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (sound != null) sound.play();
    }

    public static void stopSound() {
        if (sound != null && sound.isPlaying()) sound.stop();
        sound = null;
    }

    /** A notification sound stopped after durationMs; with loop it plays again until then. */
    public static void playTimedSound(Context context, boolean loop, long durationMs) {
        if (context == null) return;
        playSound(context);
        // Ringtone.setLooping exists only from API 28. Below it the sound plays once and loop is
        // ignored.
        if (sound != null && android.os.Build.VERSION.SDK_INT >= 28) sound.setLooping(loop);
        handler.postDelayed(MediaUtils::stopSound, durationMs);
    }

    public static void resetAudioMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Puts the audio mode back to normal and turns the speaker off, undoing the speaker
            // setting that playCallEndedTone can leave behind.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    public static void release() {
        stop();
        // stop already covers the tone and the ringtone; the notification sound has its own slot
        // and needs this separate stop.
        stopSound();
        if (toneGenerator != null) {
            // Frees the generator's native resources. Nulling the field lets prepare create a new
            // generator on the next tone.
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
