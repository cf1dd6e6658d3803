/*
 * Callback that receives a single enabled or disabled answer.
 */
package com.lanlelor.android.raw.listeners;

/**
 * Tells whether a service (the video call) is enabled.
 */
public interface ServiceEnableListener {

    void onResult(boolean enabled);
}
