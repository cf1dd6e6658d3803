// Stand-in for the Sinch voice SDK's ClientRegistration (com.sinch.android.rtc), written from the
// app's callers.
package com.sinch.android.rtc;

public interface ClientRegistration {
    void register(String signature, long sequence);
}
