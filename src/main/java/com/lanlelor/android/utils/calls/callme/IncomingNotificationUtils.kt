package com.lanlelor.android.utils.calls.callme

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.lanlelor.android.basirly.CallMeNotificationProxyActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.utils.MyParseBroadCastReceiver
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.CallMeActionReceiver
import com.lanlelor.android.utils.calls.CallNotificationUtils
import com.lanlelor.android.utils.calls.CallRingUtils
import com.lanlelor.android.utils.pushhandler.PushHandler
import com.parse.ParseUser
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one call notification under a fixed id, so cancelNotification and updateNotification act
 * on whatever showNotification last posted for that id.
 */
data class IncomingNotificationUtils(var notificationId: Int = 999999) {
    private var notificationManager: NotificationManager? = null
    private var builder: NotificationCompat.Builder? = null
    private lateinit var notification: Notification


    fun cancelNotification() {
        notificationManager?.cancel(notificationId)
    }

    fun showNotification(
        context: Context, call: IncomingCall, image: Bitmap?
    ): Notification? {
        // With no logged-in Parse user nothing is built or posted and the caller gets null.
        if (ParseUser.getCurrentUser() == null) {
            return null
        }
        val requestId = call.notificationObject.professional.getString("requestId")
        if (notificationManager == null) notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var username: String? = ""

        builder = NotificationCompat.Builder(context, "").setColor(
            ContextCompat.getColor(
                context,
                R.color.edit_profile_save_text_color
            )
        ).setAutoCancel(false).setContentText(call.notificationObject.text)

        builder?.let {
            // Falls back to the launcher icon when no caller image was loaded.
            if (image == null || it.setLargeIcon(image) == null) {
                val largeIcon = BitmapFactory.decodeResource(
                    context.resources, R.mipmap.ic_launcher
                )
                it.setLargeIcon(largeIcon)
            }
            if (call.notificationObject.voiceOnly) it.setSmallIcon(R.drawable.call_notification_icon)
            else it.setSmallIcon(R.drawable.call_video_notification)
            val intentAnswer = Intent(
                context, CallMeNotificationProxyActivity::class.java
            )
            intentAnswer.putExtra(
                Constants.IS_VOICE_ONLY, call.notificationObject.voiceOnly
            )
            intentAnswer.putExtra(
                Constants.LANGUAGE, call.language
            )
            intentAnswer.putExtra("from_notification", true)
            intentAnswer.putExtra(
                Constants.PROFESSIONAL, call.notificationObject.professional
            )
            if (requestId != null && requestId.isNotEmpty()) intentAnswer.putExtra(
                Constants.HAS_REQUEST_ID, true
            )
            intentAnswer.putExtra(
                Constants.REQUEST_ID, requestId
            )
            // Each PendingIntent gets a random request code so intents for different calls are not
            // merged into one by the system; FLAG_MUTABLE is passed as given.
            val fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(),
                intentAnswer,
                PendingIntent.FLAG_MUTABLE
            )
            val declineIntent = Intent(context, CallMeActionReceiver::class.java)
            declineIntent.putExtra("requestId", requestId)
            declineIntent.action = "ACTION_DISMISS"
            val type = call.notificationObject.callNotificationType
            // The receiver can tell a decline of a still-ringing call from a hang-up of an ongoing
            // one.
            if (type == CallNotificationType.RINGING) declineIntent.putExtra("ringing", true)
            val declinePendingIntent = PendingIntent.getBroadcast(
                context,
                Random().nextInt(),
                declineIntent,
                PendingIntent.FLAG_MUTABLE
            )
            val answerIntent = Intent(
                context, CallMeNotificationProxyActivity::class.java
            )
            answerIntent.putExtra(
                Constants.IS_VOICE_ONLY, call.notificationObject.voiceOnly
            )
            answerIntent.putExtra(
                Constants.LANGUAGE, call.language
            )
            answerIntent.putExtra(
                Constants.PROFESSIONAL, call.notificationObject.professional
            )
            answerIntent.putExtra(Constants.ANSWER_CALL, true)
            answerIntent.putExtra(Constants.REQUEST_ID, requestId)
            val answerPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(),
                answerIntent,
                PendingIntent.FLAG_MUTABLE
            )


            it.setCategory(Notification.CATEGORY_CALL)
            val person = Person.Builder()
            // The caller's name is the part of the stored name before the first dash
            call.notificationObject.professional.getString(Professional.NAME)
                ?.split("-")?.get(0)
                ?.let { name ->
                    username = name
                }
            // When the stored name is missing the caller name stays an empty string, never null.
            val caller = person.setName(username)
                .setImportant(true)
                .build()
            if (type == CallNotificationType.RINGING) {
                it.setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        caller, declinePendingIntent, answerPendingIntent
                    ).setIsVideo(!call.notificationObject.voiceOnly)
                )
                it.setFullScreenIntent(fullScreenPendingIntent, true)
                it.setVibrate(longArrayOf(0L, 1000L, 1000L))

                // A null image means this is the fallback path or was called without a picture, so
                // ringing starts here; with an image, no ringing is started by this method.
                if (image == null) {
                    CallRingUtils.init(context)
                    CallRingUtils.startRinging(context)
                }
                it.setChannelId(CallNotificationUtils.callChannelId)
                it.setOngoing(true)
                // notification is kept so updateNotification can repost it; calling
                // updateNotification before any ringing or ongoing build throws, because the
                // lateinit property is unset.
                notification = it.build()
                Log.i("Noti", "Showing the notification ringing: ${call.isPrimary}")
                // Only the primary call is posted; a non-primary call still gets the built
                // Notification back, e.g. for use elsewhere.
                if (call.isPrimary) notificationManager!!.notify(notificationId, notification)
                return notification
            } else if (type == CallNotificationType.ONGOING) {
                it.setStyle(
                    NotificationCompat.CallStyle.forOngoingCall(
                        caller, declinePendingIntent
                    )
                )
                it.setChannelId(CallNotificationUtils.ongoingCallChannelId)
                it.setFullScreenIntent(fullScreenPendingIntent, true)
                it.setOngoing(true)
                notification = it.build()
                Log.i("Noti", "Showing the notification outgoing: ${call.isPrimary}")
                if (call.isPrimary) notificationManager!!.notify(notificationId, notification)
                return notification
            } else {
                val pendingIntent = Intent(
                    context, PushHandler.getInstance().getLaunchActivityClass()
                )
                pendingIntent.putExtra("from_push", true)
                // A unique action keeps this Intent from matching an earlier one, so each tap
                // opens with its own extras.
                pendingIntent.action = System.currentTimeMillis().toString()
                val pendingIntentActivity = PendingIntent.getActivity(
                    context,
                    Random().nextInt(),
                    pendingIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                it.setContentIntent(pendingIntentActivity)
                    .setChannelId(CallNotificationUtils.callChannelId)
                    .setStyle(NotificationCompat.BigTextStyle())
                // Other notices, such as missed calls, each take the next shared counter id so
                // they stack instead of replacing the call notification; the method then returns
                // null.
                MyParseBroadCastReceiver.notificationCount++
                notificationManager!!.notify(MyParseBroadCastReceiver.notificationCount, it.build())
            }
        }
        return null
    }


    /**
     * Reposts the last ringing or ongoing notification under the same id, replacing the one shown.
     */
    fun updateNotification() {
        notificationManager?.notify(notificationId, notification)
    }

    /**
     * Loads the caller picture off the main thread, then posts the notification; any load failure
     * posts it without an image, which also starts ringing for a ringing call.
     */
    fun showUserNotification(context: Context, call: IncomingCall) {
        // A stored Parse file is turned into a URL by prefixing the base URL; otherwise the IMAGE
        // field is read as a plain string URL.
        val imageUrl =
            if (call.notificationObject.professional.getParseFile(Professional.IMAGE) != null) {
                DefaultConfig.IMAGE_BASE_URL + call.notificationObject.professional.getParseFile(
                    Professional.IMAGE
                )?.name
            } else {
                call.notificationObject.professional.getString(Professional.IMAGE)
            }
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                try {
                    // Missed-call notices keep the picture uncropped; call notices crop it to a
                    // circle.
                    val bitmap = if (call.notificationObject.callNotificationType ==
                        CallNotificationType.MISSED
                    ) {
                        GlideApp.with(context)
                            .asBitmap()
                            .load(imageUrl)
                            .submit()
                            .get()
                    } else {
                        GlideApp.with(context)
                            .asBitmap()
                            .load(imageUrl)
                            .circleCrop()
                            .submit()
                            .get()
                    }

                    showNotification(context, call, bitmap)

                } catch (e: Exception) {
                    showNotification(context, call, null)
                }
            }
        }
    }

    companion object {
        fun clearAllNotifications() {
            val notificationManager =
                MyUtility.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // These must match the default notificationId of this class and the id used for user
            // notifications, or the notices will not be removed.
            val notificationId = 999999
            val userNotificationId = 888888
            notificationManager.cancel(notificationId)
            notificationManager.cancel(userNotificationId)
            Log.i("Noti", "the notification is removed $notificationId $userNotificationId")

        }
    }
}
