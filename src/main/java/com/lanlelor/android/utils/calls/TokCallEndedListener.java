package com.lanlelor.android.utils.calls;

/**
 * Callbacks for the three ways a call can finish.
 */
public interface TokCallEndedListener {

    void onCallEnded();

    void onCallRejected();

    void onCallMissed();

    /** 1.5 s after onCallEnded, once audio and media are released. */
    default void onCallEndedDelayed() {
    }
}
