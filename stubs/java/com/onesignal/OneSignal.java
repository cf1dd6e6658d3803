// Stand-in for the OneSignal SDK 5 entry point (com.onesignal.OneSignal), written from the app's
// callers. No OneSignal server or FCM is reachable here: the user, its tags, emails and push
// subscription are kept in memory; the push subscription has no id or token ("") until a push
// service gives one, so no subscription change is ever reported. deliver() is the push service's
// side: a test or the start hands it a push's additional data, as FCM would hand the SDK a push.
package com.onesignal;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.onesignal.debug.IDebugManager;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;
import com.onesignal.notifications.INotificationsManager;
import com.onesignal.user.IUserManager;
import com.onesignal.user.subscriptions.IPushSubscription;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class OneSignal {
    private static Context appContext;
    private static String appId;
    private static String externalId;
    private static int shownCount;
    private static final Debug DEBUG = new Debug();
    private static final User USER = new User();
    private static final Notifications NOTIFICATIONS = new Notifications();

    private OneSignal() {
    }

    public static void initWithContext(Context context, String oneSignalAppId) {
        appContext = context.getApplicationContext();
        appId = oneSignalAppId;
    }

    public static IDebugManager getDebug() {
        return DEBUG;
    }

    public static IUserManager getUser() {
        return USER;
    }

    public static INotificationsManager getNotifications() {
        return NOTIFICATIONS;
    }

    public static void login(String externalUserId) {
        if (externalUserId != null && !externalUserId.equals(externalId)) {
            externalId = externalUserId;
            USER.tags.clear();
            USER.emails.clear();
        }
    }

    public static void logout() {
        externalId = null;
        USER.tags.clear();
        USER.emails.clear();
    }

    /** A push arrives: the extension named in the manifest's meta-data gets the received event,
     *  the push is shown unless the extension prevented it, then, when the user taps the push,
     *  the click listeners get it. */
    public static void deliver(JSONObject additionalData, boolean tapped) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Notification notification = new Notification(additionalData);
        android.os.Bundle metaData = appContext.getPackageManager()
                .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String extension = metaData == null ? null : metaData.getString("com.onesignal.NotificationServiceExtension");
        if (extension != null) {
            ((INotificationServiceExtension) Class.forName(extension).getDeclaredConstructor().newInstance())
                    .onNotificationReceived(notification);
        }
        if (!notification.prevented) { // shown once the extension returns, with the extender set by then
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "default")
                    .setSmallIcon(appContext.getApplicationInfo().icon);
            if (notification.extender != null) builder.extend(notification.extender);
            NotificationManagerCompat.from(appContext).notify(++shownCount, builder.build());
        }
        if (tapped && !notification.prevented) {
            for (INotificationClickListener listener : new ArrayList<>(NOTIFICATIONS.clickListeners)) {
                listener.onClick(() -> notification);
            }
        }
    }

    /** A received push, as the extension sees it. */
    private static final class Notification implements IDisplayableMutableNotification, INotificationReceivedEvent {
        private final JSONObject additionalData;
        private boolean prevented;
        private NotificationCompat.Extender extender;

        Notification(JSONObject additionalData) {
            this.additionalData = additionalData;
        }

        @Override
        public JSONObject getAdditionalData() {
            return additionalData;
        }

        @Override
        public void setExtender(NotificationCompat.Extender extender) {
            this.extender = extender;
        }

        @Override
        public Context getContext() {
            return appContext;
        }

        @Override
        public IDisplayableMutableNotification getNotification() {
            return this;
        }

        @Override
        public void preventDefault() {
            prevented = true;
        }
    }

    private static final class Debug implements IDebugManager {
        private LogLevel logLevel = LogLevel.WARN;

        @Override
        public void setLogLevel(LogLevel logLevel) {
            // Only stores the level; this stub writes no log, whereas the SDK uses the level to
            // decide which of its own messages reach logcat.
            this.logLevel = logLevel;
        }
    }

    private static final class User implements IUserManager {
        final Map<String, String> tags = new HashMap<>();
        final Set<String> emails = new HashSet<>();
        private final PushSubscription pushSubscription = new PushSubscription();
        private String language;

        @Override
        public IPushSubscription getPushSubscription() {
            return pushSubscription;
        }

        @Override
        public void setLanguage(String language) {
            this.language = language;
        }

        @Override
        public void addTags(Map<String, String> tags) {
            this.tags.putAll(tags);
        }

        @Override
        public void removeTag(String key) {
            tags.remove(key);
        }

        @Override
        public void addEmail(String email) {
            emails.add(email);
        }

        @Override
        public void removeEmail(String email) {
            emails.remove(email);
        }
    }

    private static final class PushSubscription implements IPushSubscription {
        private final List<IPushSubscriptionObserver> observers = new ArrayList<>();
        private boolean optedIn = true;

        @Override
        public String getId() {
            return "";
        }

        @Override
        public String getToken() {
            return "";
        }

        @Override
        public boolean getOptedIn() {
            return optedIn;
        }

        @Override
        public void optIn() {
            optedIn = true;
        }

        @Override
        public void addObserver(IPushSubscriptionObserver observer) {
            observers.add(observer);
        }
    }

    private static final class Notifications implements INotificationsManager {
        private final List<INotificationClickListener> clickListeners = new ArrayList<>();

        @Override
        public boolean getPermission() {
            return appContext != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        }

        @Override
        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        @Override
        public void clearAllNotifications() {
            if (appContext != null) NotificationManagerCompat.from(appContext).cancelAll();
        }
    }
}
