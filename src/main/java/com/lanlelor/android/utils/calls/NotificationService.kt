/*
 * Turns an incoming-call push, delivered as intent extras, into an IncomingCall stored in
 * CallsRepo, with a ringing timeout, a call notification and a user notification. A start with a
 * usable payload registers the call, makes it the only primary call, starts its timeout and then
 * posts notifications. The service goes foreground with that notification only while no stored
 * call is ACTIVE. A start without a usable payload re-posts the active call's notification in the
 * foreground, if one exists.
 */
package com.lanlelor.android.utils.calls

import android.app.Notification
import android.content.Intent
import androidx.lifecycle.LifecycleService
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.AppLoggingTags
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.callme.CallsRepo
import com.lanlelor.android.utils.calls.callme.IncomingCall
import com.lanlelor.android.utils.calls.callme.IncomingCallState
import com.lanlelor.android.utils.calls.callme.NotificationObject
import com.parse.ParseUser
import java.util.Date

class NotificationService : LifecycleService() {

    override fun onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true)

        stopSelf()
        // getCalls returns the repo's own map, so this drops every stored call, ringing or active,
        // once the service is destroyed.
        CallsRepo.getCalls().clear()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.extras != null) {
            val notificationObject: NotificationObject? =
                intent.extras?.getParcelable(Constants.NOTIFICATION_OBJECT_EXTRA)
            val requestId = notificationObject?.professional?.getString("requestId")
            // Both the payload and a requestId on its professional object are needed; without
            // either, control falls through to the re-post path below.
            if (notificationObject != null && requestId != null) {
                // What time to wait before destroying the call
                val incomingCallTimeout = intent.getLongExtra(Constants.TIMEOUT_EXTRA, 0);
                val language = intent.getIntExtra(
                    Constants.LANGUAGE_EXTRA,
                    MyUtility.getCurrentLanguageId()
                )
                val callMeLogObject = CallMeLogObject(
                    notificationObject.professional,
                    ParseUser.getCurrentUser(),
                    requestId,
                    notificationObject.voiceOnly
                )
                // The call is not primary by default
                val call = IncomingCall(
                    IncomingCallState.RINGING,
                    notificationObject,
                    callMeLogObject,
                    false,
                    requestId,
                    intent.getSerializableExtra(Constants.EXPIRY_DATE_EXTRA) as Date?,
                    language
                )
                // Add the call to the calls cache
                CallsRepo.addCall(call)
                // addCall replaces any stored call with the same requestId; this step then makes
                // the new call the sole primary and sets every other call non-primary.
                CallsRepo.updatePrimaryCall(call.requestId)
                // Setup TimeOut event
                call.eventsHandler.startTimeout(this, call, incomingCallTimeout)
                Log.debug("CallMe", "The call notification timeout is: $incomingCallTimeout")

                // Run in the foreground only when no other call is active
                if (!CallsRepo.hasActiveCall()) {
                    // Setup notification
                    val notification: Notification =
                        call.notificationUtils.showNotification(this, call, null) ?: return super.onStartCommand(intent, flags, startId)
                    // Reached only when showNotification returned a notification; a null result
                    // returned early above, which skips the foreground start, the user
                    // notification and the push log for this call.
                    startForeground(call.notificationUtils.notificationId, notification)
                } else {
                    // Assign a new ID for the user notification if another call is ongoing
                    call.notificationUtils.notificationId = 888888
                    // Here the notification is posted without startForeground, and a null result
                    // is ignored.
                    call.notificationUtils.showNotification(this, call, null)
                }

                // Show a user notification
                call.notificationUtils.showUserNotification(this, call)

                call.logCallMeEvent(AppLoggingTags.USER_CALL_PUSH_RECEIVED, context = this)
                return super.onStartCommand(intent, flags, startId)
            }
        }
        // In case the service was opened without any call
        val call = CallsRepo.getActiveCall()
        // Fallback start, such as one without extras: only an ACTIVE call found by
        // CallsRepo.getActiveCall is shown in the foreground, and with none nothing is posted.
        if (call != null) {
            val notification: Notification =
                call.notificationUtils.showNotification(this, call, null) ?: return super.onStartCommand(intent, flags, startId)
            startForeground(call.notificationUtils.notificationId, notification)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
