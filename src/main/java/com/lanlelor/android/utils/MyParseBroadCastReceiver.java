/*
 * Handles the push side of the app. init creates three notification channels that differ only in
 * their sound, and handlePushData routes one push payload. A single payload can trigger several
 * actions, checked in this order: a notification row is broadcast, a subscription change refreshes
 * the subscription state, an incoming video call for a professional opens ProfVideoCallActivity
 * with the payload copied into extras, and a call-back ring starts NotificationService. Call
 * detection reads the current Parse user and TokCallUtils.isCallScreenOpen at the moment the push
 * is handled.
 */
package com.lanlelor.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.lanlelor.android.basirly.ProfVideoCallActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.calls.NotificationService;
import com.lanlelor.android.utils.calls.callme.CallNotificationType;
import com.lanlelor.android.utils.calls.callme.NotificationObject;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns push data into the app's observables and call screens. The notification channels the
 * push notifications are shown on are made in init.
 */
public class MyParseBroadCastReceiver {

    public static final String vibrationChannelId = "push_vibration_channel";
    public static final String customSoundChannelId = "push_custom_sound_channel";
    public static final String defaultSoundChannelId = "push_default_sound_channel";
    public static int notificationCount = 1;

    public static void init(Context context) {
        // Notification channels exist only from Android O; earlier versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        String name = context.getString(R.string.app_name);

        // All three channels use the app name as their label and high importance. Creating a
        // channel whose id already exists keeps the user's settings for it, so init can run on
        // every start.
        NotificationChannel vibration = new NotificationChannel(vibrationChannelId, name, NotificationManager.IMPORTANCE_HIGH);
        vibration.enableVibration(true);
        // A null sound makes this channel vibrate without sound.
        vibration.setSound(null, null);
        manager.createNotificationChannel(vibration);

        NotificationChannel customSound = new NotificationChannel(customSoundChannelId, name, NotificationManager.IMPORTANCE_HIGH);
        // Points at the raw resource by package name and resource id.
        customSound.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.zalai), attributes);
        manager.createNotificationChannel(customSound);

        NotificationChannel defaultSound = new NotificationChannel(defaultSoundChannelId, name, NotificationManager.IMPORTANCE_HIGH);
        defaultSound.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
        manager.createNotificationChannel(defaultSound);
    }

    /**
     * The raw data already went to MyUtility.notificationObservable (the call screens and lists
     * watch it). Here: a notification row goes to the push observable, a subscription change
     * refreshes the subscription state, and a professional's incoming video call opens its screen.
     */
    public static void handlePushData(Context context, JSONObject data) {
        if (data == null) {
            return;
        }
        // Each check below is independent of the others, so one payload can take more than one
        // branch.
        if (data.has("userNotificationId")) {
            MyUtility.pushCallbackObservable.broadcastUpdateWith(data);
        }
        if (data.optBoolean("subscriptionRelated")) {
            ParseQueryUtils.INSTANCE.checkSubscription(null);
        }
        if (isIncomingVideoCall(data)) {
            Intent intent = new Intent(context, ProfVideoCallActivity.class);
            // Started from a context that need not be an activity, so the screen needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = data.opt(key);
                // Numbers become long extras, so a value of 30 arrives as 30L and must be read
                // with getLongExtra. Every other non-null value, including booleans and nested
                // objects, is passed in its string form.
                if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).longValue());
                } else if (value != null) {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
            context.startActivity(intent);
        }
        if (isIncomingCallBack(data)) {
            ringCallBack(context, data);
        }
    }

    /** A professional calls back on the user's call-me-back request: {requestId, professionalId,
     *  voiceOnly, ringing: true} (the request as the call-back functions return it). */
    private static boolean isIncomingCallBack(JSONObject data) {
        // ringing must be true and both ids must be present. A device with no logged-in user
        // ignores the push.
        return ParseUser.getCurrentUser() != null && data.optBoolean("ringing")
                && data.has(Constants.REQUEST_ID) && data.has(Constants.PROFESSIONAL_ID);
    }

    /** Rings the call-back through NotificationService (answer and decline are on its notification). */
    private static void ringCallBack(Context context, JSONObject data) {
        // The professional record is fetched first because the notification object is built from
        // it. If the fetch fails, the ring is dropped and only logged.
        ParseQuery.getQuery(DatabaseTables.PROFESSIONAL).getInBackground(data.optString(Constants.PROFESSIONAL_ID), (ParseObject professional, com.parse.ParseException e) -> {
            if (e != null) {
                Log.debug("CallMe", "the calling professional could not be fetched " + e.getMessage());
                return;
            }
            // The request id is put on the fetched object only in memory; no save follows, so it
            // travels inside the NotificationObject.
            professional.put(Constants.REQUEST_ID, data.optString(Constants.REQUEST_ID));
            Intent ring = new Intent(context, NotificationService.class);
            ring.putExtra(Constants.NOTIFICATION_OBJECT_EXTRA, new NotificationObject(data.optBoolean("voiceOnly"),
                    professional, CallNotificationType.RINGING, context.getString(R.string.incoming_call)));
            // The push may carry its own timeout; otherwise Constants.CALL_ME_TIMEOUT is used.
            ring.putExtra(Constants.TIMEOUT_EXTRA, data.optLong(Constants.TIMEOUT_EXTRA, Constants.CALL_ME_TIMEOUT));
            // Started as a foreground service, which Android requires for a service started while
            // the app may be in the background.
            ContextCompat.startForegroundService(context, ring);
        });
    }

    private static boolean isIncomingVideoCall(JSONObject data) {
        ParseUser user = ParseUser.getCurrentUser();
        // Only a user linked to a professional gets the screen, and only for a first invitation.
        // Any of the cancelled, declined, ended or session keys marks a later stage of the call,
        // and the screen must not already be open.
        return user != null && user.getParseObject(User.PROFESSIONAL) != null
                && data.has(VideoCallObject.CALL_ID) && data.has(VideoCallObject.CALLER_ID)
                && !data.has(VideoCallObject.CALL_CANCELLED) && !data.has(VideoCallObject.CALL_DECLINED)
                && !data.has(VideoCallObject.CALL_ENDED) && !data.has(VideoCallObject.SESSION_ID)
                && !TokCallUtils.isCallScreenOpen;
    }
}
