/*
 * Callback for the phone verification steps. success receives the secret, and codeSent and
 * onCallStarted are optional no-ops. Overriding neither onError nor failure makes an error recurse
 * until the stack overflows.
 */
package com.lanlelor.android.raw.listeners;

/**
 * Result of a phone verification request (send code, voice call, verify code). success gets the
 * verification secret. onError and failure are one callback under two names: each calls the
 * other, so an implementer must override at least one of them.
 */
public interface SmsVerificationListener {

    void success(String response);

    default void onError(Object error) {
        failure(error);
    }

    default void failure(Object error) {
        onError(error);
    }

    /** The code was sent. */
    default void codeSent() {
    }

    /** The voice call reading the code has started. */
    default void onCallStarted() {
    }
}
