/*
 * Manages one call's ringing timeout on the main looper and the teardown of the call. startTimeout
 * posts a runnable that logs the timeout, reports it and refreshes the notification; cancelTimeout
 * removes it. Both terminate methods broadcast the requestId on the main dispatcher and cancel the
 * timeout. Only terminateCallMe may also clear the notification, stop ringing and stop
 * NotificationService.
 */
package com.lanlelor.android.utils.calls.callme

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.lanlelor.android.model.UserCallMeBackViewModel
import com.lanlelor.android.raw.database.AppLoggingTags
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.CallMeUtils
import com.lanlelor.android.utils.calls.CallRingUtils
import com.lanlelor.android.utils.calls.NotificationService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class IncomingCallEventsHandler {

    private var handler: Handler? = null
    private var timeoutRunnable: Runnable? = null


    private fun stopCallService(context: Context) {
        val stopIntent = Intent(context, NotificationService::class.java)
        context.stopService(stopIntent)
    }

    fun cancelTimeout() {
        android.util.Log.i("Timeout", "Disabling the timeout Handler ")
        // If startTimeout never ran, handler is null and the ?. call skips evaluating
        // timeoutRunnable!!.
        handler?.removeCallbacks(timeoutRunnable!!)
        // This clears only what was posted through this Handler object, not other posts on the
        // main looper.
        handler?.removeCallbacksAndMessages(null)
    }

    fun startTimeout(context: Context, call: IncomingCall, TIME_OUT: Long) {
        android.util.Log.i("Timeout", "Setting the timeout Handler " + call.requestId)

        timeoutRunnable = Runnable {
            call.logCallMeEvent(AppLoggingTags.USER_TIMEOUT)
            UserCallMeBackViewModel.userTimeoutCallRequest(call.requestId)
            CallMeUtils.updateCallNotification(context, call)
            Log.debug("CallMe", "Terminating the call in runnable + " + call.requestId)
        }
        handler = Handler(Looper.getMainLooper());
        // Each call replaces handler and runnable, so cancelTimeout reaches only the latest post;
        // a TIME_OUT of 0 runs on the next turn of the main loop.
        handler!!.postDelayed(timeoutRunnable!!, TIME_OUT)
    }

    fun terminateCallMe(context: Context, call: IncomingCall) {
        android.util.Log.i("CallMe", "Terminating the call in " + call.requestId + " in callMe")
        MainScope().launch {
            MyUtility.notificationActionObservable?.broadcastUpdateWith(call.requestId)
        }
        // Notification, ringing and service cleanup happen only when the repo holds exactly one
        // call; with several calls they stay up.
        if (CallsRepo.hasSingleCall()) {
            call.notificationUtils.cancelNotification()
            if (call.incomingCallState == IncomingCallState.RINGING) {
                CallRingUtils.stopRinging()
            }
            stopCallService(context)
        }
        cancelTimeout()
    }

    fun terminateCallMeKeepServiceAlive(call: IncomingCall) {
        android.util.Log.i("CallMe", "Terminating the call in " + call.requestId + " in Keep service")
        MainScope().launch {
            MyUtility.notificationActionObservable?.broadcastUpdateWith(call.requestId)
            // The state is read when the coroutine runs on the main dispatcher, which can be after
            // this method has returned.
            if (call.incomingCallState == IncomingCallState.RINGING) {
                CallRingUtils.stopRinging()
            }
        }
        cancelTimeout()
    }
}
