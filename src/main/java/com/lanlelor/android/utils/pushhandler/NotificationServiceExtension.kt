/*
 * Handles each incoming OneSignal push before it is shown. A push with no additional data is
 * suppressed and nothing else runs. Otherwise an extender styles the notification and picks its
 * channel from the session state and the sound preference. The same data is also published to
 * observers and handed to the push handler on the main thread.
 */
package com.lanlelor.android.utils.pushhandler

import android.app.Notification
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanlelor.android.basirly.ApplicationSessionActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.utils.MyParseBroadCastReceiver
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.TimeUtils
import com.onesignal.notifications.IDisplayableMutableNotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class NotificationServiceExtension : INotificationServiceExtension {
	override fun onNotificationReceived(event: INotificationReceivedEvent) {
		TimeUtils.updateCurrentTime()
		val notification: IDisplayableMutableNotification = event.notification
		val notificationData: JSONObject? = notification.additionalData
		// With no additional data, preventDefault keeps the notification from being displayed, and
		// no extender or broadcast is set up.
		if(notificationData == null) {
			event.preventDefault()
			return
		}
		
		// The extender is attached before this returns, as the notification is built then.
		// Publishing and handling the push data run on the main thread, in this order.
		notification.setExtender { builder -> configureNotification(event, builder) }
		GlobalScope.launch(Dispatchers.Main) {
			MyUtility.notificationObservable.broadcastUpdateWith(notificationData)
			MyParseBroadCastReceiver.handlePushData(event.context, notificationData)
		}
	}
	
	/**
	 * Returns the same builder it is given, tinted with the app colour. The channel follows three
	 * cases. An active session uses the vibration channel. An idle session uses the custom-sound
	 * channel, unless USE_DEFAULT_NOTIFICATION_SOUND is true, in which case it uses the
	 * default-sound channel. For example, sessionIdle = true with the flag false gives
	 * customSoundChannelId.
	 */
	private fun configureNotification(event: INotificationReceivedEvent, builder: NotificationCompat.Builder): NotificationCompat.Builder {
		builder.color = ContextCompat.getColor(event.context, R.color.edit_profile_save_text_color)
		// Below API 26 there are no channels, so vibration and sound are set on the builder itself
		if(Build.VERSION.SDK_INT < 26) {
			// Active session: vibrate at high priority with no sound. Idle session: play a sound,
			// either the bundled raw resource or the system notification tone.
			if(!ApplicationSessionActivity.sessionIdle) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE)
				builder.priority = NotificationCompat.PRIORITY_HIGH;
			} else {
				if(!MyUtility.getImmortalBoolean(Constants.USE_DEFAULT_NOTIFICATION_SOUND)) {
					val soundUri = Uri.parse("android.resource://" + event.context.packageName + "/" + R.raw.zalai)
					builder.setSound(soundUri)
				} else {
					val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
					builder.setSound(soundUri)
				}
			}
		}
		
		// This mirrors the three cases above, so older and newer devices behave the same way.
		if(!ApplicationSessionActivity.sessionIdle) {
			builder.setChannelId(MyParseBroadCastReceiver.vibrationChannelId)
		} else {
			if(!MyUtility.getImmortalBoolean(Constants.USE_DEFAULT_NOTIFICATION_SOUND))
				builder.setChannelId(MyParseBroadCastReceiver.customSoundChannelId)
			else
				builder.setChannelId(MyParseBroadCastReceiver.defaultSoundChannelId)
		}
		
		return builder
	}
}
