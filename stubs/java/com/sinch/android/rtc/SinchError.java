// Stand-in for the Sinch voice SDK's SinchError (com.sinch.android.rtc), written from the app's
// callers.
package com.sinch.android.rtc;

public interface SinchError {
    String getMessage();
}
