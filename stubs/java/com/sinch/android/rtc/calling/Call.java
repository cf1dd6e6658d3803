// Stand-in for the Sinch voice SDK's Call (com.sinch.android.rtc.calling), written from the app's
// callers. The SIP line answers in-process (no audio): listeners added get onCallProgressing and
// then onCallEstablished on the main Looper; hangup() ends the call with onCallEnded.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Call {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CallListener> listeners = new ArrayList<>();
    private final String remoteUserId;
    private boolean ended;

    Call(String remoteUserId) {
        this.remoteUserId = remoteUserId;
        // The call is always answered, on the next main-loop turns and without audio; a Sinch call
        // may instead fail or go unanswered.
        main.post(() -> {
            if (!ended) for (CallListener l : new ArrayList<>(listeners)) l.onCallProgressing(this);
        });
        main.post(() -> {
            if (!ended) for (CallListener l : new ArrayList<>(listeners)) l.onCallEstablished(this);
        });
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public void hangup() {
        main.post(() -> {
            if (ended) return;
            ended = true;
            for (CallListener l : new ArrayList<>(listeners)) l.onCallEnded(this);
        });
    }
}
