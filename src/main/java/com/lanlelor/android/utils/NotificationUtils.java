/*
 * Builds and posts one call notification, always under id 10000 on the call channel, whose tap
 * opens the call screen that matches GeneralActivity.callType and whether the current Parse user
 * has a professional object. generateCallNotification stores the builder and manager in static
 * fields; show, showAlways and removeCallNotification reuse them, and reset clears them, so later
 * show calls do nothing until the next generate. On Android 8 and later,
 * initializeNotificationsChannel should run before any post, because the builder names
 * CALL_CHANNEL_ID. Posting depends on SessionActivity.sessionIdle, except in showAlways and in
 * show below Lollipop.
 */
package com.lanlelor.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.ProfVideoCallActivity;
import com.lanlelor.android.basirly.ProfVoiceTokCallActivity;
import com.lanlelor.android.basirly.ProfessionalDashboardActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SessionActivity;
import com.lanlelor.android.basirly.UserVideoCallActivity;
import com.lanlelor.android.basirly.UserVoiceTokCallActivity;
import com.lanlelor.android.basirly.VoiceCallActivity;
import com.lanlelor.android.raw.database.User;
import com.parse.ParseUser;

public class NotificationUtils {

    /**
     * Shared by all methods: null before the first generate and after reset.
     */
    public static NotificationCompat.Builder mBuilder;
    public static NotificationManager notiManager;

    public static String CALL_CHANNEL_ID = "call_channel_id";
    /**
     * A single fixed id, so each post replaces the previous call notification instead of stacking
     * a new one.
     */
    public static int NOTIFICATION_ID = 10000;
    /**
     * Builds the call notification and keeps it in mBuilder so show() and showAlways() can repost
     * it; it is posted now only while SessionActivity.sessionIdle.
     */
    public static void generateCallNotification(Context context , String text){
        // With no logged-in user nothing is built, and any earlier builder stays in place.
        if(ParseUser.getCurrentUser()!=null){
            Intent notificationIntent = null;
            // callType 1 and 0 pick the video or voice screen by role, 2 opens VoiceCallActivity
            // only for non-professionals, and 3 opens the dashboard. Any other value, or 2 for a
            // professional, leaves the intent null.
            if(GeneralActivity.callType == 1){
                if(ParseUser.getCurrentUser().getParseObject(User.professional_obj)!=null)
                    notificationIntent = new Intent(context, ProfVideoCallActivity.class);
                else
                    notificationIntent = new Intent(context, UserVideoCallActivity.class);
            }else if(GeneralActivity.callType ==0){
                if(ParseUser.getCurrentUser().getParseObject(User.professional_obj)!=null)
                    notificationIntent = new Intent(context, ProfVoiceTokCallActivity.class);
                else
                    notificationIntent = new Intent(context, UserVoiceTokCallActivity.class);
            }else if(GeneralActivity.callType ==2){
                if(ParseUser.getCurrentUser().getParseObject(User.professional_obj)==null)
                    notificationIntent = new Intent(context, VoiceCallActivity.class);
            }
            else if(GeneralActivity.callType == 3){
                notificationIntent = new Intent(context, ProfessionalDashboardActivity.class);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each call.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null channel here is replaced by the setChannelId call further down.
            mBuilder = new NotificationCompat.Builder(context , (String) null)
                    .setSmallIcon(R.drawable.call_notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.edit_profile_save_text_color))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setContentTitle(text);


            // Before Android 8 there are no channels, so priority and sound are set per
            // notification.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                // Version codes above 500 get low priority and 500 or below get high priority, the
                // same cutoff initializeNotificationsChannel uses for importance.
                if(MyUtility.getVersionCode() > 500)
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                else
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setSound(null);
            }

            // setDefaults replaces the whole defaults mask, so vibrate is set on every version; on
            // Android 8 and later the channel's settings take effect instead.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()).setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setChannelId(CALL_CHANNEL_ID);

            // The notification is posted right away only while the session is idle; otherwise the
            // stored builder waits for show() or showAlways().
            if(SessionActivity.sessionIdle)
            notiManager.notify(NOTIFICATION_ID, mBuilder.build());

        }
    }

    /**
     * Below Lollipop it posts whenever a builder exists; from Lollipop on, only while
     * SessionActivity.sessionIdle.
     */
    public static void show(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if(notiManager!=null && mBuilder!=null)
                notiManager.notify(NOTIFICATION_ID, mBuilder.build());

        }else if(SessionActivity.sessionIdle){
            if(notiManager!=null && mBuilder!=null)
                notiManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Posts whatever the session state, as long as a builder has been generated and not reset.
     */
    public static void showAlways(){
        if(notiManager!=null && mBuilder!=null)
            notiManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Cancels the posted notification but keeps the builder, so show() can bring it back.
     */
    public static void removeCallNotification(){
        if (notiManager != null){
            notiManager.cancel(NOTIFICATION_ID);
        }
    }
    /**
     * After this, show and showAlways do nothing, and removeCallNotification can no longer cancel
     * a notification that is still visible.
     */
    public static void reset(){
        notiManager = null;
        mBuilder = null;
    }

    /**
     * Creating a channel whose id already exists only updates its name, so calling this on every
     * start is harmless, but the importance is fixed when the channel is first created.
     */
    public static void initializeNotificationsChannel(Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Same version-code cutoff as the pre-Android 8 priority in generateCallNotification.
            if(MyUtility.getVersionCode() > 500)
                importance = NotificationManager.IMPORTANCE_LOW;

            AudioAttributes.Builder attrs = new AudioAttributes.Builder();
            attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, "Call Notifications", importance);
            channel.enableVibration(false);
            // A null sound makes the channel silent; the attributes are passed along with it.
            channel.setSound(null,attrs.build());
            notificationManager.createNotificationChannel(channel);
        }
    }

}
