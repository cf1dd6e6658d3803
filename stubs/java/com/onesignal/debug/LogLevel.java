// Stand-in for OneSignal's LogLevel (com.onesignal.debug), written from the app's callers.
package com.onesignal.debug;

public enum LogLevel {
    NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE
}
