/*
 * Builds and shows one call notification under a fixed id, keeping the last builder so it can be
 * reposted or cancelled later. createNotificationChannels registers two silent channels on Android
 * O and later and should run before posting. showCallNotification creates the builder, but it
 * posts only while ApplicationSessionActivity.sessionIdle is true; the update methods rebuild from
 * the stored builder. Before showCallNotification has run, the manager and the builder are null,
 * so cancel and update calls do nothing.
 */
package com.lanlelor.android.utils.calls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanlelor.android.basirly.ApplicationSessionActivity
import com.lanlelor.android.basirly.ProfHomePageActivity
import com.lanlelor.android.basirly.ProfVideoCallActivity
import com.lanlelor.android.basirly.ProfVoiceTokCallActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseUser

@StabilityInferred(parameters = 0)
object CallNotificationUtils {
    /**
     * Both are set by showCallNotification and reused by the cancel and update methods.
     */
    private var notificationManager: NotificationManager? = null
    private var callNotificationBuilder: NotificationCompat.Builder? = null
    /**
     * One fixed id, so each notify replaces the previous call notification instead of adding
     * another.
     */
    private var callNotificationId = 10000

    /**
     * Readable from outside but changed only here.
     */
    var callChannelId = "call_channel_id"
        private set

    var ongoingCallChannelId = "ongoing_call_channel_id"
        private set

    @JvmStatic
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A version code above 500 gives low importance, and 500 or below gives high; once a
            // channel exists, creating it again cannot raise its importance.
            val importance = if (MyUtility.getVersionCode() > 500)
                NotificationManager.IMPORTANCE_LOW
            else
                NotificationManager.IMPORTANCE_HIGH
            val audioAttributes = AudioAttributes.Builder().apply {
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                setUsage(AudioAttributes.USAGE_NOTIFICATION)
            }
            NotificationChannel(callChannelId, "Call Notifications", importance).apply {
                enableVibration(false)
                // A null sound makes the channel silent; the attributes go with it unused.
                setSound(null, audioAttributes.build())
                lightColor
                notificationManager.createNotificationChannel(this)
            }
            NotificationChannel(
                ongoingCallChannelId,
                "Silent Notifications",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                enableVibration(false)
                setSound(null, audioAttributes.build())
                notificationManager.createNotificationChannel(this)
            }

        }
    }

    @JvmStatic
    fun cancelCallNotification() {
        // Does nothing until showCallNotification has set the manager.
        notificationManager?.cancel(callNotificationId)
    }


    @JvmStatic
    fun updateNotificationIfVisible() {
        // Same as updateNotification, but it reposts only while the session is idle.
        if (ApplicationSessionActivity.sessionIdle && notificationManager != null && callNotificationBuilder!= null)
            notificationManager?.notify(callNotificationId, callNotificationBuilder!!.build())
    }

    @JvmStatic
    fun updateNotification() {
        if (notificationManager != null && callNotificationBuilder!= null)
            notificationManager?.notify(callNotificationId, callNotificationBuilder!!.build())
    }

    @JvmStatic
    fun showCallNotification(context: Context, text: String, callType: Int, isVoice: Boolean) {
        // Nothing is built or shown without a logged-in Parse user.
        if (ParseUser.getCurrentUser() != null) {
            val intent: Intent
            // callType 0 opens the voice call screen, 1 opens the video call screen, and any other
            // value opens the home page.
            when (callType) {
                0 -> intent = Intent(context, ProfVoiceTokCallActivity::class.java)
                1 -> intent = Intent(context, ProfVideoCallActivity::class.java)
                else -> intent = Intent(context, ProfHomePageActivity::class.java)
            }
            val contentIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_MUTABLE
            )
            if(notificationManager == null)
                // The manager comes from MyUtility's context, not from the context passed in.
                notificationManager = MyUtility.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The empty channel id is replaced by setChannelId(callChannelId) further down.
            callNotificationBuilder = NotificationCompat.Builder(context, "")
                .setColor(ContextCompat.getColor(context, R.color.edit_profile_save_text_color))
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentTitle(text)
            if(isVoice)
                callNotificationBuilder!!.setSmallIcon(R.drawable.call_notification_icon)
            else
                callNotificationBuilder!!.setSmallIcon(R.drawable.call_video_notification)
            // Below O there are no channels, so vibration, priority and silence are set on the
            // notification itself, with the same version-code rule as the channel importance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                callNotificationBuilder!!.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                if (MyUtility.getVersionCode() > 500)
                    callNotificationBuilder!!.setPriority(NotificationCompat.PRIORITY_LOW)
                else
                    callNotificationBuilder!!.setPriority(NotificationCompat.PRIORITY_HIGH)
                callNotificationBuilder!!.setSound(null)
            }
            callNotificationBuilder!!.setStyle(NotificationCompat.BigTextStyle())
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            callNotificationBuilder!!.setContentIntent(contentIntent)
            callNotificationBuilder!!.setChannelId(callChannelId)
            // The builder is stored even when nothing is posted, so a later updateNotification can
            // still show it.
            if (ApplicationSessionActivity.sessionIdle)
                notificationManager!!.notify(callNotificationId, callNotificationBuilder!!.build())
        }

    }
}
