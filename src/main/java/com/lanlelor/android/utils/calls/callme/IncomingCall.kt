/*
 * Holds one incoming call's state, payload, logging context and display language, along with its
 * own timeout handler and notification helper. requestId is the key CallsRepo stores it under.
 */
package com.lanlelor.android.utils.calls.callme

import android.content.Context
import com.lanlelor.android.utils.CallMeLogUtils
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.CallMeLogObject
import java.util.Date

data class IncomingCall(
    var incomingCallState: IncomingCallState = IncomingCallState.RINGING,
    var notificationObject: NotificationObject,
    private val callMeLogObject: CallMeLogObject? = null,
    var isPrimary: Boolean = false,
    val requestId: String,
    val expiryDate: Date? = null,
    val language: Int = MyUtility.getCurrentLanguageId()
) {
    /**
     * These are declared in the body, so equals, hashCode and copy leave them out; a copy gets
     * fresh instances with no pending timeout.
     */
    val eventsHandler = IncomingCallEventsHandler()
    val notificationUtils = IncomingNotificationUtils()

    fun logCallMeEvent(
        message: String, callSessionId: String? = null,
        errorMessage: String? = null, errorCode: String? = null, context: Context? = null
    ) {
        // Without a log object, the event is not logged at all.
        if (callMeLogObject != null) {
            CallMeLogUtils.sendUserCallLog(
                callMeLogObject,
                message,
                callSessionId,
                errorMessage,
                errorCode,
                context
            );
        }
    }
}
