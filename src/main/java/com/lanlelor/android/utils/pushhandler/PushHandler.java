/*
 * handlePush always broadcasts exactly once and then runs onDone. The broadcast carries the
 * fetched notification when it loads, and no item when there is no id, the push is a Subscription
 * one, or the fetch fails. handleNotification only starts an activity and changes no state.
 */
package com.lanlelor.android.utils.pushhandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanlelor.android.basirly.GeneralProfNotificationActivity;
import com.lanlelor.android.basirly.LoadingPushActivity;
import com.lanlelor.android.basirly.Splash;
import com.lanlelor.android.basirly.WebViewActivity;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.UserNotification;
import com.lanlelor.android.raw.UserNotificationType;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.StringUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Opens what a push or a notification row points at. A push that opened the app is fetched
 * (handlePush) and its UserNotification published on MyUtility.pushCallbackObservable; a row the
 * user taps is opened on the screen its type needs (handleNotification).
 */
public class PushHandler {

    public enum PushQueryType {
        UserNotification,
        Subscription
    }

    private static PushHandler instance;

    public static synchronized PushHandler getInstance() {
        if (instance == null) {
            instance = new PushHandler();
        }
        return instance;
    }

    /**
     * The screen a tapped push opens: the splash, which routes on from_push / push_id.
     */
    public Class<?> getLaunchActivityClass() {
        return Splash.class;
    }

    public void handlePush(Activity activity, String pushId, PushQueryType type, Runnable onDone) {
        // Subscription pushes and missing ids skip the fetch, so observers get only the bare
        // update signal.
        if (pushId == null || pushId.isEmpty() || type == PushQueryType.Subscription) {
            MyUtility.pushCallbackObservable.broadcastUpdate();
            if (onDone != null) onDone.run();
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.USER_NOTIFICATION);
        // The includes bring the post, target and professional back filled in by the same query,
        // so the getParseObject calls below need no extra fetch.
        query.include(UserNotification.POST);
        query.include(UserNotification.TARGET);
        query.include(UserNotification.PROFESSIONAL);
        query.getInBackground(pushId, (object, e) -> {
            if (e == null && object != null) {
                UserNotificationAdapterObject item = new UserNotificationAdapterObject();
                item.notification = object;
                item.post = object.getParseObject(UserNotification.POST);
                item.target = object.getParseObject(UserNotification.TARGET);
                item.professional = object.getParseObject(UserNotification.PROFESSIONAL);
                // Observers receive the item built from the row and its three linked objects. Any
                // of these may be null when the row lacks the pointer.
                MyUtility.pushCallbackObservable.broadcastUpdateWith(item);
            } else {
                Log.debug("Push", "the push notification could not be fetched " + (e != null ? e.getMessage() : ""));
                MyUtility.pushCallbackObservable.broadcastUpdate();
            }
            // onDone runs after the broadcast on both paths, so a caller can rely on observers
            // having been told first.
            if (onDone != null) onDone.run();
        });
    }

    public void handleNotification(Activity activity, UserNotificationAdapterObject item, boolean fromPush) {
        // Without an item or its row, nothing opens.
        if (item == null || item.notification == null) {
            return;
        }
        ParseObject notification = item.notification;
        String type = notification.getString(UserNotification.TYPE);
        Intent intent;
        // Message types are checked first, so they open LoadingPushActivity even if a browser or
        // web view flag is set. The browser flag wins over the web view flag.
        if (UserNotificationType.ReplyMessage.getValue().equals(type)
                || UserNotificationType.RequestMessage.getValue().equals(type)
                || UserNotificationType.DraftMessage.getValue().equals(type)) {
            intent = new Intent(activity, LoadingPushActivity.class);
            // The loading screen receives only the row's objectId and the from_push flag, not the
            // item.
            intent.putExtra("from_push", fromPush);
            intent.putExtra("push_id", notification.getObjectId());
        } else if (notification.getBoolean(UserNotification.OPEN_IN_BROWSER)) {
            // formatUrl adds http to a bare address, and a missing URL becomes an empty string.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.formatUrl(notification.getString(UserNotification.URL))));
        } else if (notification.getBoolean(UserNotification.OPEN_IN_WEB_VIEW)) {
            intent = new Intent(activity, WebViewActivity.class);
            // The web view gets the URL as stored, without formatUrl.
            intent.putExtra(Constants.WEB_VIEW_URL, notification.getString(UserNotification.URL));
        } else {
            intent = new Intent(activity, GeneralProfNotificationActivity.class);
            // Any other type passes the whole item to the general notification screen.
            intent.putExtra(Constants.NOTIFICATION, item);
        }
        activity.startActivity(intent);
    }
}
