// Stand-in for the OpenTok Android SDK's BaseAudioDevice (com.opentok.android), written from the
// app's subclasses (CustomAudioDriverTok, TokAudioDeviceV2). The audio bus has no remote party
// here: captured samples are dropped and render reads return silence.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

    public enum OutputMode {SpeakerPhone, Handset}

    public enum BluetoothState {Connected, Disconnected}

    public static class AudioSettings {
        private final int sampleRate;
        private final int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getNumChannels() {
            return numChannels;
        }
    }

    public static class AudioBus {
        /** Takes numberOfSamples 16-bit samples of captured audio. */
        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
        }

        /** Fills data with numberOfSamples 16-bit samples to play and returns how many it gave. */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            int bytes = Math.min(numberOfSamples * 2, data.remaining());
            for (int i = 0; i < bytes; i++) data.put((byte) 0);
            data.rewind();
            return bytes / 2;
        }
    }

    private final AudioBus audioBus = new AudioBus();
    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public AudioBus getAudioBus() {
        return audioBus;
    }

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }

    public BluetoothState getBluetoothState() {
        return BluetoothState.Disconnected;
    }

    public abstract boolean initCapturer();
    public abstract boolean startCapturer();
    public abstract boolean stopCapturer();
    public abstract boolean destroyCapturer();
    public abstract boolean initRenderer();
    public abstract boolean startRenderer();
    public abstract boolean stopRenderer();
    public abstract boolean destroyRenderer();
    public abstract int getEstimatedCaptureDelay();
    public abstract int getEstimatedRenderDelay();
    public abstract AudioSettings getCaptureSettings();
    public abstract AudioSettings getRenderSettings();
    public abstract void onPause();
    public abstract void onResume();
}
