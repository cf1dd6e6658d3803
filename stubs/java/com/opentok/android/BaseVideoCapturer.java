// Stand-in for the OpenTok Android SDK's BaseVideoCapturer (com.opentok.android), written from
// the app's callers: no camera is opened here, so stopping capture only records the state.
package com.opentok.android;

public class BaseVideoCapturer {
    private boolean capturing = true;

    public int stopCapture() {
        capturing = false;
        return 0;
    }
}
