// Stand-in for the Sinch voice SDK's SinchClientListener (com.sinch.android.rtc), written from the
// app's callers.
package com.sinch.android.rtc;

public interface SinchClientListener {
    void onClientStarted(SinchClient client);
    void onClientStopped(SinchClient client);
    void onClientFailed(SinchClient client, SinchError error);
    void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration);
    void onLogMessage(int level, String area, String message);
}
