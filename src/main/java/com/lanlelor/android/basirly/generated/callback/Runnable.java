/*
 * Turns a plain java.lang.Runnable call into a listener call tagged with a fixed source id, so one
 * listener can serve several bound expressions and tell them apart by that id.
 */
package com.lanlelor.android.basirly.generated.callback;

/**
 * The listener wrapper the data binding compiler generates for lambdas bound to a Runnable: run
 * forwards to the binding with the id of the bound expression.
 */
public final class Runnable implements java.lang.Runnable {
    final Listener mListener;
    final int mSourceId;

    public Runnable(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void run() {
        mListener.onCallbackRun(mSourceId);
    }

    public interface Listener {
        void onCallbackRun(int sourceId);
    }
}
