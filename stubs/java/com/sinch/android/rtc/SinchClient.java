// Stand-in for the Sinch voice SDK's SinchClient (com.sinch.android.rtc), written from the app's
// callers. start() reports onClientStarted on the main Looper; the call client and the audio
// controller work in-process.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.CallClient;

import java.util.ArrayList;
import java.util.List;

public class SinchClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<SinchClientListener> listeners = new ArrayList<>();
    private final CallClient callClient = new CallClient();
    private final AudioController audioController = new AudioController();
    private boolean supportCalling;
    private boolean started;

    SinchClient(Context context, String userId) {
    }

    public void setSupportCalling(boolean supportCalling) {
        this.supportCalling = supportCalling;
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public AudioController getAudioController() {
        return audioController;
    }

    /**
     * This does nothing here; Sinch keeps a connection open here to receive incoming calls.
     */
    public void startListeningOnActiveConnection() {
    }

    public void stopListeningOnActiveConnection() {
    }

    /** Ends the client: a start still pending is dropped and the listeners hear nothing more. */
    public void terminate() {
        started = false;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public void start() {
        // The client starts with no server contact and never reports onClientFailed or asks for
        // credentials; Sinch may do either.
        main.post(() -> {
            if (started) return;
            started = true;
            for (SinchClientListener l : new ArrayList<>(listeners)) l.onClientStarted(this);
        });
    }
}
