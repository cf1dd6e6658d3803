// Stand-in for the OpenTok Android SDK's AudioDeviceManager (com.opentok.android), written from
// the app's callers: holds the process's one custom audio device.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }

    public static void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }
}
