package com.lanlelor.android.raw.listeners

/**
 * All possible callMe events configure are added here
 */
enum class CallMeEventType {
    /**
     * Constants are passed to CallMeEventsListener.onEvent, each with an optional data payload.
     */
    PROF_NOT_AVAILABLE,
    PROF_BUSY,
    CALL_TIMEOUT,
    CALL_REJECTED,
    REQUEST_DELETE,
    CALL_TRIGGERED
}
