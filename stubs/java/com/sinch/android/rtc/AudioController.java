// Stand-in for the Sinch voice SDK's AudioController (com.sinch.android.rtc), written from the
// app's callers: mute and speaker switches, recorded only.
package com.sinch.android.rtc;

public class AudioController {
    private boolean muted;
    private boolean speaker;

    /**
     * These switches only record a flag here; Sinch mutes the microphone.
     */
    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public void enableSpeaker() {
        speaker = true;
    }

    public void disableSpeaker() {
        speaker = false;
    }
}
