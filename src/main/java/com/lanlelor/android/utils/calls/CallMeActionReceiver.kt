/*
 * Handles the "ACTION_DISMISS" broadcast. When the intent's requestId names a call held in
 * CallsRepo, it logs and rejects the request only if the "ringing" extra is true, then ends the
 * call through CallMeUtils.terminateCall and returns. Without a matching call, it broadcasts a
 * notification-action update and cancels the active call's notification instead. Other actions,
 * and intents without extras, are ignored.
 */
package com.lanlelor.android.utils.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import com.lanlelor.android.model.UserCallMeBackViewModel
import com.lanlelor.android.raw.database.AppLoggingTags
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.callme.CallsRepo

@StabilityInferred(parameters = 1)
class CallMeActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        if (action == "ACTION_DISMISS") {
            intent.extras?.let {
                val requestId = it.getString("requestId")
                if (requestId != null) {
                    val call = CallsRepo.getCall(requestId)
                    if (call != null) {
                        if (it.getBoolean("ringing")) {
                            call.logCallMeEvent(
                                AppLoggingTags.USER_PRESSED_REJECT, context = context
                            )
                            UserCallMeBackViewModel.rejectCallRequest(requestId)
                        }
                        // With a null context the call is not terminated, but the method still
                        // returns before the fallback below.
                        context?.let {
                            CallMeUtils.terminateCall(it, call)
                        }
                        return
                    }
                }
                MyUtility.notificationActionObservable.broadcastUpdate()
                CallsRepo.getActiveCall()?.notificationUtils?.cancelNotification()
            }
        }
    }
}
