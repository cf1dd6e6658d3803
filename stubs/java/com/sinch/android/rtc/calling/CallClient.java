// Stand-in for the Sinch voice SDK's CallClient (com.sinch.android.rtc.calling), written from the
// app's callers.
package com.sinch.android.rtc.calling;

public class CallClient {
    private boolean respectNativeCalls = true;

    public void setRespectNativeCalls(boolean respectNativeCalls) {
        this.respectNativeCalls = respectNativeCalls;
    }

    public Call callSip(String sipUri) {
        return new Call(sipUri);
    }
}
