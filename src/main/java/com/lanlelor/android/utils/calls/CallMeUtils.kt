/*
 * Ends one incoming call and tidies the notifications of the calls that remain; the teardown
 * chosen depends on how many calls CallsRepo holds and on whether this call is the active one. The
 * call is looked up again by requestId, so a call already removed from the repository is ignored.
 * isActive is a shared flag that Java callers can reach as a static.
 */
package com.lanlelor.android.utils.calls

import android.content.Context
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.lanlelor.android.utils.calls.callme.CallsRepo
import com.lanlelor.android.utils.calls.callme.IncomingCall
import com.lanlelor.android.utils.calls.callme.IncomingCallState

@StabilityInferred(parameters = 0)
object CallMeUtils {
    fun terminateCall(context: Context, call: IncomingCall) {
        Log.i("CallMe", "Terminating the call in ${call.requestId}")
        CallsRepo.getCall(call.requestId)?.apply {
            // The active call with no other call gets a full terminateCallMe; the active call with
            // others present, or a waiting call while another is active, keeps the service alive;
            // with no active call, a full terminate is used.
            if (CallsRepo.hasActiveCall()) {
                if (incomingCallState == IncomingCallState.ACTIVE && CallsRepo.hasSingleCall()) {
                    Log.i("CallMe", "Terminating the call in 1 ${requestId}")
                    eventsHandler.terminateCallMe(context, this)
                } else {
                    eventsHandler.terminateCallMeKeepServiceAlive(this)
                    Log.i("CallMe", "Terminating the call in 2 ${requestId}")
                }
            } else {
                eventsHandler.terminateCallMe(context, this)
                Log.i("CallMe", "Terminating the call in 3 ${requestId}")
            }
            // The call is removed first so that getCalls lists only the remaining calls;
            // entries.first() follows the map's iteration order.
            CallsRepo.removeCall(this)
            if (notificationUtils!!.notificationId == 888888)
                notificationUtils!!.cancelNotification()
            else {
                // move the notification of the first remaining call to the main notification id
                val calls = CallsRepo.getCalls()
                if (calls.size > 0) {
                    // The notification is cancelled under its old id before the id changes, so the
                    // old one does not linger.
                    calls[calls.entries.first().key]?.notificationUtils?.cancelNotification()
                    calls[calls.entries.first().key]?.notificationUtils?.notificationId = 999999
                    calls[calls.entries.first().key]?.notificationUtils?.updateNotification()
                }
            }

        }


    }

    /**
     * Reposts the call's last ringing or ongoing notification, e.g. after its request timed out.
     */
    fun updateCallNotification(context: Context, call: IncomingCall) {
        call.notificationUtils.updateNotification()
    }

    /**
     * JvmStatic gives Java callers a static getter and setter.
     */
    @JvmStatic
    var isActive: Boolean = false
}
