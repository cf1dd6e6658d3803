// Stand-in for OneSignal's IDebugManager (com.onesignal.debug), written from the app's callers.
package com.onesignal.debug;

public interface IDebugManager {
    void setLogLevel(LogLevel logLevel);
}
