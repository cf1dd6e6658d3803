package com.lanlelor.android.utils.callutils;

/**
 * Two stages of hang-up: ending starts the teardown, ended means it is complete.
 */
public interface TokCallEndedListener
{
    void tokCallEnding(); //When remote/local user hang-out, this will declare call is in progress of ending
    void tokCallEnded(); // while the call has been completely ended
}
