/*
 * Result of a call cloud function, under paired success and failure names that forward to each
 * other. If neither method of a pair is overridden, calling either one recurses until the stack
 * overflows.
 */
package com.lanlelor.android.raw.listeners;

/**
 * Result of a call cloud function. onSuccess / callSuccessful and onFailure / callError are one
 * callback each under two names: each calls the other, so an implementer must override one of
 * each pair.
 */
public interface VideoCallCallback {

    default void onSuccess(Object result) {
        callSuccessful(result);
    }

    default void callSuccessful(Object result) {
        onSuccess(result);
    }

    default void onFailure(Object error) {
        callError(error);
    }

    default void callError(Object error) {
        onFailure(error);
    }
}
