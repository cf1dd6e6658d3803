package com.lanlelor.android.raw.listeners

/**
 * Base contract for events received from a profile
 */
interface CallMeEventsListener {
    /**
     * provides a callback for all events received during a callMe call
     */
    fun onEvent(eventType: CallMeEventType, data: Any)
}
