/*
 * Serves as the app's Application object and as a shared set of static helpers for preferences,
 * language and locale, formatting, the Parse installation and config, OneSignal push, analytics
 * identity and small Android tasks. onCreate stores the application context in appContext, which
 * nearly every static helper dereferences. It then seeds the stored service URLs, creates the
 * observables, starts OneSignal and finally Parse. Two SharedPreferences files hold state:
 * "Basserly_Preferences" for values such as the chosen language id, and "Basserly_Immortals" for
 * URLs, flags and the Parse timeouts that applyRemoteConfig saves and the next initParse reads.
 * The stored language id drives locales, digit rendering, query filters and the suffix of many
 * remote config keys, so changing it means re-applying the config and restarting from Splash.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dordanor.classes.OpenUDID_manager;
import com.lanlelor.android.basirly.ApplicationSessionActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SessionActivity;
import com.lanlelor.android.basirly.Splash;
import com.lanlelor.android.login.ParseGoogleCredentialSignInUtils;
import com.lanlelor.android.media.FileUtils;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Country;
import com.lanlelor.android.raw.MpLanguageLocales;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.ParseLoginProvider;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.Zodiacs;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Installation;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.QueryListener;
import com.lanlelor.android.raw.listeners.ServiceEnableListener;
import com.lanlelor.android.utils.calls.CallAudioManager;
import com.lanlelor.android.utils.calls.CallNotificationUtils;
import com.lanlelor.android.utils.calls.TokProxyUtils;
import com.lanlelor.android.utils.pushhandler.PushHandler;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.fcm.ParseFCM;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import dagger.hilt.android.HiltAndroidApp;

import io.branch.referral.Branch;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application subclass whose static fields act as process-wide state for every screen; they
 * last as long as the process, so restartApp keeps them while a fresh process resets them to the
 * initial values below.
 */
@HiltAndroidApp(Application.class)
public class MyUtility extends Hilt_MyUtility {
    static {
        // Load the native library
        System.loadLibrary("native-lib");
    }

    /**
     * Assigned from getApplicationContext at the start of onCreate; every preference, resource and
     * package-manager helper here dereferences it, so calling them earlier throws a
     * NullPointerException (getVersionCode alone catches it).
     */
    public static Context appContext;
    /**
     * The observables stay null until onCreate creates them; applyRemoteConfig calls
     * languageObservable.broadcastUpdateWith, so config must not be applied before onCreate has
     * run.
     */
    public static ApplicationObservable smsObservable;
    public static ApplicationObservable phoneCallObservable;
    public static ApplicationObservable notificationObservable;
    public static ApplicationObservable finishAffinityObservable;
    public static ApplicationObservable pushCallbackObservable;
    public static ApplicationObservable notificationActionObservable;
    public static  ApplicationObservable languageObservable;
    /**
     * Raw list of MpLanguages values, filled by loadLanguageOrder in the order of the
     * language_order string-array resource.
     */
    public static List languages;
    public static String appDisplayName;
    public static DecimalFormat decimalFormat;
    public static FirebaseAnalytics analytics;
    public static boolean isDebugFlag = false;
    /**
     * Read from the is_app_english boolean resource in onCreate; applyRemoteConfig uses it to
     * choose between the ProfEnAppLinkAndroid and ProfAppLinkAndroid config keys.
     */
    public static boolean isEnglishApp = false;
    public static boolean isMajorVersionChanged = false;
    /**
     * Reset to false by switchLanguageAndRestart after it has started Splash; while it is true,
     * userHasAds returns false.
     */
    public static boolean isLanguageSwitching = false;
    /**
     * Becomes true the first time applyRemoteConfig receives a non-null config and is never
     * cleared here.
     */
    public static boolean isConfigLoaded = false;
    /**
     * Mirrors DefaultConfig.requestType21 each time checkServiceEnabled runs.
     */
    public static boolean isServiceEnabled = false;
    public static boolean isReservedFlag = false;
    /**
     * Cleared by applyRemoteConfig when the config's EnabledLanguages omits the current language
     * and the user has already picked a language; nothing here sets it back to true.
     */
    public static boolean isLanguageEnabled = true;
    /** Set by the splash when the device is on the BlackListedDevices list: its logins are refused. */
    public static boolean isBlackListedDevice = false;
    public static boolean reloadOnFilter = false;
    public static boolean appStarted = false;
    public static Activity currentActivity;
    /**
     * Plain static flag with no synchronization, read and written through isRefreshPending and
     * setRefreshPending.
     */
    private static boolean refreshPending = false;
    /**
     * Holds at most one listener per concrete class (registerQueryListener enforces this) and is
     * told of every successful fetchConfig before the caller's own listener; entries are strong
     * references and are never removed except by replacement.
     */
    private static final List<QueryListener> queryListeners = new ArrayList<>();
    /**
     * Evaluated when the class loads, before onCreate has set appContext, so getVersionCode
     * catches the NullPointerException and the key becomes "MMPC666"; onCreate recomputes both
     * keys with the real version code, so the URLs are stored per installed version.
     */
    private static String serviceUrlKey = "MMPC" + getVersionCode();
    private static String fallbackServiceUrlKey = "FMPC" + getVersionCode();

    /**
     * Count of started minus stopped activities, maintained by registerSessionLifecycle; it
     * reaches 0 only when no activity of the app is visible.
     */
    private static int activeActivityCount = 0;
    /**
     * Remembers whether the last stopped activity was stopping for a configuration change, so the
     * matching restart is not taken as the app coming back to the foreground.
     */
    private static boolean isChangingConfigurations = false;
    private static final String[] YOUTUBE_URL_PATTERNS = new String[]{
            "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|watch\\?v%3D|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*",
            "(?<=youtu.be/)[^#\\&\\?\\n]*",
            "(?<=embed/)[^#\\&\\?\\n]*",
            "(?<=shorts/)[^#\\&\\?\\n]*"
    };

    /**
     * Groups the number by the current language's locale rather than the device default, so the
     * separators follow the in-app language choice.
     */
    public static String formatLongLocalized(long value) {
        return NumberFormat.getInstance(getLocaleFor(getCurrentLanguageId())).format(value);
    }

    /**
     * Sink for the syncUserChannels cloud call: both the result and any error are dropped, so a
     * failed sync is never reported.
     */
    private static void ignoreParseError(Object result, ParseException e) {
        // Ignore errors
    }

    /**
     * Returns "@" for null or for text made only of spaces; only the space character is stripped
     * for the test, so a string of tabs is returned unchanged.
     */
    public static String orAtIfBlank(String value) {
        return (value == null || value.replace(" ", "").equals("")) ? "@" : value;
    }

    /**
     * Rebuilds the string one character at a time: the current locale's decimal separator becomes
     * "." for Latin-digit languages or "٫" otherwise, its grouping separator is dropped, ':' is
     * kept, and each digit is re-rendered through formatLongLocalized. With English selected,
     * "1,234.5" becomes "1234.5". The input is expected to use the current locale's separators,
     * since those are what it is compared against.
     */
    public static String localizeDigits(String input) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocaleFor(getCurrentLanguageId()));
        char groupingSeparator = symbols.getGroupingSeparator();
        char decimalSeparator = symbols.getDecimalSeparator();
        String formatted = "";

        for (int i = 0; i < input.length(); i++) {
            if (isLatinDigitsLanguage(getCurrentLanguageId())) {
                if (input.charAt(i) == decimalSeparator) {
                    formatted += ".";
                } else if (input.charAt(i) == groupingSeparator) {
                    formatted += "";
                } else if (input.charAt(i) == ':') {
                    formatted += ":";
                } else {
                    try {
                        // Integer.parseInt accepts any Unicode decimal digit, so Arabic-Indic
                        // digits are re-rendered too; letters and other symbols throw
                        // NumberFormatException and are copied through unchanged by the catch.
                        formatted += formatLongLocalized(Integer.parseInt(String.valueOf(input.charAt(i))));
                    } catch (NumberFormatException e) {
                        formatted += input.charAt(i);
                    }
                }
            } else {
                if (input.charAt(i) == decimalSeparator) {
                    formatted += "٫";
                } else if (input.charAt(i) == groupingSeparator) {
                    formatted += "";
                } else if (input.charAt(i) == ':') {
                    formatted += ":";
                } else {
                    try {
                        formatted += formatLongLocalized(Integer.parseInt(String.valueOf(input.charAt(i))));
                    } catch (NumberFormatException e) {
                        formatted += input.charAt(i);
                    }
                }
            }
        }

        return formatted;
    }


    /**
     * Implemented in the native library loaded by the static block above; calling any of the
     * native methods before that load would fail.
     */
    public static native String mpSec();

    /**
     * The market: scheme is tried first; when no installed app handles it, the browser URL for the
     * same package is opened instead, and a failure of that second startActivity is not caught.
     */
    public static void openPlayStore(Activity activity) {
        String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Reads the stored API URL from the immortal preferences, returning "" when none is stored;
     * onCreate seeds it from apiL only when it is empty, so a stored value survives restarts and
     * takes precedence.
     */
    public static String getApiUrl() {
        return MyUtility.getImmortalString(Constants.API_URL);
    }

    public static void setApiUrl(String url) {
        MyUtility.putImmortalString(Constants.API_URL, url);
    }

    /**
     * Subtracts whole days on a UTC calendar, which has no daylight-saving shifts, so the result
     * is exactly days × 24 hours before now; for example, 7 gives 168 hours earlier. A negative
     * count gives a future instant.
     */
    public static Date dateDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public native String apiL();

    /**
     * Trims the input, splits it on single spaces and lower-cases the first letter of each word,
     * so "Hello World" becomes "hello world". If any token is empty, as with two spaces in a row,
     * the trimmed input is returned unchanged; a null input makes split throw, which the catch
     * absorbs, so null is returned.
     */
    public static String decapitalizeWords(String string) {
        try {
            if (string != null)
                string = string.trim();

            StringBuffer stringBuffer = new StringBuffer();
            String[] arr = string.split(" ");
            if (arr == null || arr.length == 0)
                return string;
            for (String s : arr) {
                char[] stringArray = s.trim().toCharArray();

                if (stringArray == null || stringArray.length == 0)
                    return string;
                stringArray[0] = Character.toLowerCase(stringArray[0]);
                stringBuffer.append(new String(stringArray));
                stringBuffer.append(" ");
            }
            string = stringBuffer.toString().trim();
        } catch (NullPointerException ignored) {
        }
        return string;
    }

    /**
     * Same walk as decapitalizeWords but upper-cases each first letter: "john smith" becomes "John
     * Smith", and "john  smith" (double space) comes back unchanged.
     */
    public static String capitalizeWords(String string) {
        try {
            if (string != null)
                string = string.trim();

            StringBuffer stringBuffer = new StringBuffer();
            String[] arr = string.split(" ");
            if (arr == null || arr.length == 0)
                return string;
            for (String s : arr) {
                char[] stringArray = s.trim().toCharArray();

                if (stringArray == null || stringArray.length == 0)
                    return string;
                stringArray[0] = Character.toUpperCase(stringArray[0]);
                stringBuffer.append(new String(stringArray));
                stringBuffer.append(" ");
            }
            string = stringBuffer.toString().trim();
        } catch (NullPointerException ignored) {
        }
        return string;
    }

    /**
     * Stored under a key that includes the version code, so each installed version keeps its own
     * fallback URL and an update starts again from the string resource seeded in onCreate.
     */
    public static String getFallbackServiceUrl() {
        return MyUtility.getImmortalString(fallbackServiceUrlKey);
    }

    public static void setFallbackApiUrl(String url) {
        MyUtility.putImmortalString(fallbackServiceUrlKey, url);
    }

    public native String pakP1();

    /**
     * Returns the part before the first dash only when splitting produced at least two pieces:
     * "en-US" gives "en", "-x" gives "" (the leading empty piece is kept), while "abc-" splits
     * into just ["abc"] and is returned whole as "abc-".
     */
    public static String firstDashSegment(String s) {
        String[] split = s.split("-");
        if (split.length >= 2)
            return split[0];
        return s;
    }

    public native String pakP2();

    /**
     * Opens the system details page for this package; FLAG_ACTIVITY_NEW_TASK places the settings
     * screen in its own task.
     */
    public static void openAppSettings(Activity activity) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    /**
     * Versioned key as with the fallback URL; returns "" when nothing is stored for this version,
     * which is the check onCreate uses to seed it.
     */
    public static String getServiceUrl() {
        return MyUtility.getImmortalString(serviceUrlKey);
    }

    public static void setServiceUrl(String url) {
        MyUtility.putImmortalString(serviceUrlKey, url);
    }

    /**
     * R.array.purchase_store is an array of string-array resources; each row is compared on column
     * 2 and the whole row is returned on the first match, or null when no row matches.
     */
    public static String[] findPurchaseStore(Activity activity, String store) {
        String[][] storeList = readNestedStringArrays(activity, R.array.purchase_store);

        for (int i = 0; i < storeList.length; i++) {
            if (storeList[i][2].equals(store)) {
                return storeList[i];
            }
        }
        return null;
    }

    public native String pasP1();

    /**
     * Logs, for each signing certificate, a SHA digest Base64-encoded with default flags (so it
     * ends with a newline); a missing package or algorithm only prints a stack trace.
     */
    public static void logKeyHashes(Activity context) {
        try {
            PackageInfo info;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = Base64.encodeToString(md.digest(), 0);
                Log.debug("KeyHash:", "the key hash is: " + something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    public native String pasP2();

    /**
     * Uses the Parse object id as the user id for Firebase Analytics, Crashlytics and Branch; does
     * nothing when no user is logged in. analytics must already be set by onCreate.
     */
    public static void setAnalyticsUser(Context context) {
        if (ParseUser.getCurrentUser() != null) {
            analytics.setUserId(ParseUser.getCurrentUser().getObjectId());
            FirebaseCrashlytics.getInstance().setUserId(ParseUser.getCurrentUser().getObjectId());
            Branch branch = Branch.getAutoInstance(context);
            branch.setIdentity(ParseUser.getCurrentUser().getObjectId());
        }
    }

    /** Sends the logged-in user's profile (id, email, username) to Mixpanel People. */
    public static void sendMixPanelProfile(MixpanelAPI mixpanel) {
        // Calls getObjectId without a null check, so a logged-in Parse user is a precondition.
        ParseUser user = ParseUser.getCurrentUser();
        mixpanel.getPeople().identify(user.getObjectId());
        mixpanel.getPeople().set("$email", user.getEmail());
        mixpanel.getPeople().set("$name", user.getUsername());
    }

    /**
     * Same lookup as findPurchaseStore but returns column 8 of the matching row, or "" when no
     * row's column 2 equals the store.
     */
    public static String getStoreCurrency(Activity activity, String store) {
        String[][] storeList = readNestedStringArrays(activity, R.array.purchase_store);

        for (int i = 0; i < storeList.length; i++) {
            if (storeList[i][2].equals(store)) {
                return storeList[i][8];
            }
        }

        return "";
    }

    /**
     * Passed by initOneSignal as the OneSignal app id.
     */
    public static native String osgl();

    /**
     * Fetches the current installation in the background and then always runs updateInstallation,
     * whether or not the fetch failed, so local values are written back even when offline.
     */
    public static void refreshInstallation(final boolean shouldSubscribeToChannels) {

        ParseInstallation.getCurrentInstallation().fetchInBackground((object, e) -> updateInstallation(shouldSubscribeToChannels, object, e));

    }

    /**
     * Copies the current user, the user's professional pointer, the language code and the OS
     * release onto the installation. It rewrites the push fields only when the token or provider
     * differs from OneSignal's, then saves, and on a successful save it may resync channels.
     */
    private static void updateInstallation(boolean shouldSubscribeToChannels, ParseObject object, ParseException e) {

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL) != null) {
                installation.put(Installation.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL));
            }

            installation.put(Installation.USER, ParseUser.getCurrentUser());
        }
        installation.put(Installation.PREFERRED_LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        installation.put(Installation.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        installation.put(Installation.OS_VERSION, Build.VERSION.RELEASE);


        // Rewrites the push fields when there is no token yet, when it differs from OneSignal's
        // current token, or when the stored provider is not "onesignal"; the null check must come
        // first so equals is never called on null.
        if (ParseInstallation.getCurrentInstallation().getDeviceToken() == null || !ParseInstallation.getCurrentInstallation().getDeviceToken().equals(OneSignal.getUser().getPushSubscription().getToken()) || !ParseInstallation.getCurrentInstallation().getString(Installation.PUSH_PROVIDER).equals("onesignal")) {
            installation.setDeviceToken(OneSignal.getUser().getPushSubscription().getToken());
            // Records the token with push type "gcm" and provider "onesignal", the same provider
            // value that updatePushToken and syncOneSignalSubscriptionId test for.
            installation.setPushType("gcm");
            installation.put(Installation.PUSH_PROVIDER, "onesignal");
            installation.put(Installation.PUSH_SUBSCRIPTION_ID, OneSignal.getUser().getPushSubscription().getId());
        }

        Log.info("DeviceToken", "the device token is: " + installation.getDeviceToken(), "");

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e == null) {
                    // Only regular users, those without a professional pointer, get their channels
                    // synced, and only when the caller asked for it; refreshInstallation from
                    // initParse passes false.
                    if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL) == null) {
                        if (shouldSubscribeToChannels) {
                            MyUtility.syncUserChannels();
                        }
                    }
                }
            }
        });
    }

    /**
     * Resolves an array of array-resource ids: a three-entry purchase_store yields a String[3][]
     * whose rows are the referenced string arrays. An entry whose id resolves to 0 leaves its row
     * null, and the TypedArray is recycled before returning.
     */
    public static String[][] readNestedStringArrays(Context context, int resNumber) {
        Resources res = context.getResources();
        TypedArray ar = res.obtainTypedArray(resNumber);
        int len = ar.length();
        String[][] ret = new String[len][];
        for (int i = 0; i < len; i++) {
            int id = ar.getResourceId(i, 0);
            if (id > 0) {
                ret[i] = res.getStringArray(id);
            }
        }
        ar.recycle();
        return ret;
    }

    /**
     * Collects column 2 of every purchase_store row, in resource order, which are the keys
     * findPurchaseStore and getStoreCurrency match against.
     */
    public static String[] getStoreNames(Activity activity) {
        String[][] storeList = readNestedStringArrays(activity, R.array.purchase_store);
        String[] array = new String[storeList.length];
        for (int i = 0; i < storeList.length; i++) {
            array[i] = storeList[i][2];
        }

        return array;
    }

    /**
     * Replaces each ASCII digit with a space rather than deleting it ("Ali2023" becomes "Ali" plus
     * four spaces); Java's \d does not match Arabic-Indic digits by default, so those are kept.
     */
    public static String removeDigits(String input) {
        String pattern = "\\d";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(input);

        return matcher.replaceAll(" ");
    }


    /**
     * Builds a readable dump for logging: primitive and object arrays go through Arrays.toString
     * and nested bundles recurse. A bundle holding a=1 and b=int[]{1,2} renders as "Bundle[a=1,
     * b=[1, 2]]", key order follows keySet, and a null bundle gives "Bundle[null]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder("Bundle[");
        if (bundle == null) {
            sb.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(key);
                sb.append('=');
                Object value = bundle.get(key);
                if (value instanceof int[]) {
                    sb.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    sb.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    sb.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    sb.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    sb.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    sb.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    sb.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    sb.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    sb.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    sb.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    sb.append(bundleToString((Bundle) value));
                } else {
                    sb.append(value);
                }
                first = false;
            }
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * @return Current application's version name.
     */
    public static String getVersionName() {
        // Initialize a variable for package manager
        PackageManager manager = MyUtility.appContext.getPackageManager();

        // Initialize a new package info object
        PackageInfo info = null;

        // Needs appContext to be set; when the package cannot be found it returns "" instead of
        // the version name.
        try {
            info = manager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        // Finally, return the version name
        return info.versionName;
    }

    /**
     * @return Current application's version name.
     */
    public static String getVersionNameOf(Activity activity) {
        // Initialize a variable for package manager
        PackageManager manager = activity.getPackageManager();

        // Initialize a new package info object
        PackageInfo info = null;

        try {
            // Uses the activity's own package manager, so unlike getVersionName it works without
            // appContext.
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        // Finally, return the version name
        return info.versionName;
    }

    /**
     * @return Current application's version code.
     */
    public static int getVersionCode() {
        // Initialize a variable for package manager
        PackageManager manager = null;
        // Returns 666 when the lookup fails, including the NullPointerException raised when
        // appContext is still null during class loading, which is where the initial serviceUrlKey
        // and fallbackServiceUrlKey values come from.
        int versionCode = 0;
        try {
            manager = MyUtility.appContext.getPackageManager();

            // Initialize a new package info object
            PackageInfo info = null;

            info = manager.getPackageInfo(appContext.getPackageName(), 0);

            // Finally, return the version code
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 666;
        } catch (RuntimeException e) {
            versionCode = 666;
        }

        return versionCode;
    }

    public static boolean isNewVersion() {
        // The comparison is with 500, so the 666 failure value from getVersionCode also counts as
        // new.
        return MyUtility.getVersionCode() > 500;
    }

    /**
     * Answers synchronously from DefaultConfig.requestType21, which applyRemoteConfig sets from
     * the "RequestType21_" key of the current language; the listener runs before this method
     * returns.
     */
    public static void checkServiceEnabled(final ServiceEnableListener mListener) {
        if (DefaultConfig.requestType21) {
            isServiceEnabled = true;
            mListener.onResult(true);
        } else {
            isServiceEnabled = false;
            mListener.onResult(false);
        }
    }

    /**
     * Adds an equality filter on the current language's code to the same query object and returns
     * it for chaining.
     */
    public static <T extends ParseObject> ParseQuery<T> filterByLanguage(ParseQuery<T> query) {
        query.whereEqualTo(User.LANGUAGE, getLanguageCode(getCurrentLanguageId()));
        return query;
    }

    /**
     * Copies the Parse config into DefaultConfig's static fields. Keys ending in "_" plus the
     * current language code are per language, so the language must be saved before this runs, as
     * switchLanguageAndRestart does. Keys missing from the config take ParseConfig's defaults of
     * 0, false or null.
     */
    public static void applyRemoteConfig(final ParseConfig config) {

        if (config == null)
            return;

        isConfigLoaded = true;

        DefaultConfig.facebookInviteBonus = config.getDouble("FacebookInviteBonus_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.facebookShareBonus = config.getDouble("FacebookShareBonus_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.twitterShareBonus = config.getDouble("TwitterShareBonus_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.busyThreshold = config.getInt("BusyThreshold");
        DefaultConfig.twitterVideoShareBonus = config.getDouble("TwitterVideoShareBonus");
        DefaultConfig.facebookVideoShareBonus = config.getDouble("FacebookVideoShareBonus");
        DefaultConfig.facebookInviteDaysOffset = config.getInt("FacebookInviteDaysOffset_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.facebookShareDaysOffset = config.getInt("FacebookShareDaysOffset_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.facebookVideoShareDaysOffset = config.getInt("FacebookVideoShareDaysOffset");
        DefaultConfig.twitterShareDaysOffset = config.getInt("TwitterShareDaysOffset_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.twitterVideoShareDaysOffset = config.getInt("TwitterVideoShareDaysOffset");
        DefaultConfig.requestType9 = config.getBoolean("RequestType9");
        DefaultConfig.requestType22 = config.getBoolean("RequestType22");
        DefaultConfig.requestType27 = config.getBoolean("RequestType27");
        DefaultConfig.requestType11 = config.getBoolean("RequestType11");
        DefaultConfig.requestType12 = config.getBoolean("RequestType12_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.requestType21 = config.getBoolean("RequestType21_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.requestType13 = config.getBoolean("RequestType13");
        DefaultConfig.requestType14 = config.getBoolean("RequestType14");
        DefaultConfig.requestType15 = config.getBoolean("RequestType15");
        DefaultConfig.requestType16 = config.getBoolean("RequestType16");
        DefaultConfig.requestType17 = config.getBoolean("RequestType17");
        DefaultConfig.requestType18 = config.getBoolean("RequestType18");
        DefaultConfig.requestType19 = config.getBoolean("RequestType19");
        DefaultConfig.requestType20 = config.getBoolean("RequestType20");
        DefaultConfig.requestType24 = config.getBoolean("RequestType24_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.twitterShareVideoBody = config.getString("TwitterAndroidShareVideoBody");
        DefaultConfig.twitterShareVideoBodyEn = config.getString("TwitterAndroidShareVideoBodyEn");
        DefaultConfig.twitterShareVideoBodyTr = config.getString("TwitterAndroidShareVideoBodyTr");
        DefaultConfig.twitterShareVideoBodyPt = config.getString("TwitterAndroidShareVideoBodyPt");
        DefaultConfig.twitterShareVideoBodyEs = config.getString("TwitterAndroidShareVideoBodyEs");
        DefaultConfig.twitterShareVideoUrl = config.getString("TwitterAndroidShareVideoUrl");
        DefaultConfig.twitterShareVideoUrlEn = config.getString("TwitterAndroidShareVideoUrlEn");
        DefaultConfig.twitterShareVideoUrlTr = config.getString("TwitterAndroidShareVideoUrlTr");
        DefaultConfig.twitterShareVideoUrlPt = config.getString("TwitterAndroidShareVideoUrlPt");
        DefaultConfig.twitterShareVideoUrlEs = config.getString("TwitterAndroidShareVideoUrlEs");
        DefaultConfig.facebookShareVideoUrl = config.getString("FacebookAndroidShareVideoUrl");
        DefaultConfig.facebookShareVideoUrlEn = config.getString("FacebookAndroidShareVideoUrlEn");
        DefaultConfig.facebookShareVideoUrlTr = config.getString("FacebookAndroidShareVideoUrlTr");
        DefaultConfig.facebookShareVideoUrlPt = config.getString("FacebookAndroidShareVideoUrlPt");
        DefaultConfig.facebookShareVideoUrlEs = config.getString("FacebookAndroidShareVideoUrlEs");
        DefaultConfig.professionalMajorVersion = config.getInt("ProfessionalMajorVersionAndroid");
        DefaultConfig.professionalUpdateVersion = config.getInt("ProfessionalUpdateVersionAndroid");
        if (isEnglishApp) {
            DefaultConfig.professionalAppLink = config.getString("ProfEnAppLinkAndroid");
        } else {
            DefaultConfig.professionalAppLink = config.getString("ProfAppLinkAndroid");
        }
        DefaultConfig.archiveBaseUrl = config.getString("ArchiveBaseUrl");
        DefaultConfig.shareVoiceUrl = config.getString("ShareVoiceUrl_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.shareVoiceDns = config.getString("ShareVoiceDns");
        DefaultConfig.isSubscriptionEnabled = config.getBoolean("isSubscriptionEnabled");
        DefaultConfig.stripeOffer = config.getInt("StripeOffer");
        DefaultConfig.voiceDisabledAppVersion = config.getInt("VoiceDisabledAppVersionAndroid");
        DefaultConfig.enableTok = config.getBoolean("EnableTok_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.sinchEnvironmentHost = config.getString("SinchEnvironmentHost");
        DefaultConfig.sipServerIp = config.getString("SipServerIp");
        DefaultConfig.sipServerPort = config.getString("SipServerPort");
        DefaultConfig.sipPrefix = config.getString("SipPrefix");
        DefaultConfig.enableTokLog = config.getBoolean("EnableTokLog_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.tutorial = config.getString("Tutorial_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.faq = config.getString("Faq_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.tou = config.getString("Tou_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.basirlyTvUrl = config.getString("BasirlyTvUrl");
        DefaultConfig.dsa = config.getBoolean("DSA");
        DefaultConfig.enableDraft = config.getBoolean("EnableDraft");

        // The user's id is matched as a substring of the DSAI array's JSON text, and a match can
        // only turn dsa on, never off.
        if (config.getJSONArray("DSAI") != null && ParseUser.getCurrentUser() != null) {
            if (config.getJSONArray("DSAI").toString().contains(ParseUser.getCurrentUser().getObjectId())) {
                DefaultConfig.dsa = true;
            }
        }
        DefaultConfig.rewardedAdsBonus = config.getDouble("RewardedAdsBonus");
        DefaultConfig.interstitialAdsEnabled = config.getBoolean("InterstitialAdsEnabled");
        DefaultConfig.interstitialAdsAppOpen = config.getBoolean("InterstitialAdsAppOpen");
        DefaultConfig.exchangeRate = config.getDouble("ExchangeRate_" + getLanguageCode(getCurrentLanguageId()));
        DefaultConfig.facebookMigrationLink = config.getString("FacebookMigrationLink");


        // The current code is looked up as a substring of the EnabledLanguages JSON text; when it
        // is absent, the language is disabled only if the user has picked a language before, but
        // observers are told in both cases.
        DefaultConfig.enabledLanguages = config.getJSONArray("EnabledLanguages");

        if (DefaultConfig.enabledLanguages != null && !DefaultConfig.enabledLanguages.toString().contains(getLanguageCode(getCurrentLanguageId()))) {
            if (MyUtility.getImmortalBoolean(Constants.LANGUAGE_SELECTED))
            {
                isLanguageEnabled = false;
            }

            languageObservable.broadcastUpdateWith(true);
        }
        DefaultConfig.enabledStores = config.getJSONArray("EnabledStores");

        // Gson turns the QueryCachingAge object into a raw HashMap whose numbers arrive as Double
        // values.
        if (config.getJSONObject("QueryCachingAge") != null) {
            DefaultConfig.queryCachingAge = new Gson().fromJson(config.getJSONObject("QueryCachingAge").toString(), HashMap.class);
        }

        // These timeouts are only saved here; Parse is already running with its client, so they
        // take effect the next time initParse runs. A missing key stores 0, which initParse treats
        // as "use the default", except the call timeout, where 0 means none.
        MyUtility.putImmortalInt("ParseCallTimeout", config.getInt("ParseCallTimeout"));
        MyUtility.putImmortalInt("ParseConnectTimeout", config.getInt("ParseConnectTimeout"));
        MyUtility.putImmortalInt("ParseReadTimeout", config.getInt("ParseReadTimeout"));
        MyUtility.putImmortalInt("ParseWriteTimeout", config.getInt("ParseWriteTimeout"));
        MyUtility.putImmortalInt("ParseMaxRetries", config.getInt("ParseMaxRetries"));
        // Runs last so it sees every field copied above.
        DefaultConfig.applyAliases();
    }

    /**
     * Order matters: saving the id first makes getCurrentLanguageId return the new language, so
     * re-applying the cached config picks up that language's keys before Splash starts on a
     * cleared task. The flag is reset after startActivity returns, not when the new screen is up.
     */
    public static void switchLanguageAndRestart(int languageId, Activity activity) {

        MyUtility.saveLanguage(String.valueOf(languageId), MyUtility.appContext);
        MyUtility.applyRemoteConfig(ParseConfig.getCurrentConfig());

        MyUtility.restartApp(activity);

        isLanguageSwitching = false;
    }

    /**
     * Persists the language on the user and installation first, then switches the local language
     * and restarts.
     */
    public static void changeLanguage(Activity activity, ParseUser user, int languageId, String countryCode) {
        saveUserLanguage(user, languageId, countryCode);
        switchLanguageAndRestart(languageId, activity);
    }

    /**
     * The user may be null, in which case only the installation is updated; both saves run in the
     * background and their errors are not observed.
     */
    public static void saveUserLanguage(ParseUser user, int languageId, String countryCode) {

        if (user != null) {
            user.put(User.PREFERRED_LANGUAGE, getLanguageCode(languageId));
            user.put(User.LANGUAGE, getLanguageCode(languageId));
            user.put(User.COUNTRY_CODE, countryCode);
            user.saveInBackground();
        }

        ParseObject installation = ParseInstallation.getCurrentInstallation();
        installation.put(Installation.LANGUAGE, getLanguageCode(languageId));
        installation.put(Installation.PREFERRED_LANGUAGE, getLanguageCode(languageId));
        installation.saveInBackground();
    }

    /**
     * Writes the current language code into both installation fields and saves in the background
     * without a callback.
     */
    public static void updateInstallationLanguage() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        installation.put(Installation.LANGUAGE, getLanguageCode(getCurrentLanguageId()));
        installation.put(Installation.PREFERRED_LANGUAGE, getLanguageCode(getCurrentLanguageId()));
        installation.saveInBackground();
    }

    /**
     * Saves the user only when its country code or language differs from the given country and the
     * current language, treating a missing or "" value as different. The installation language is
     * written on every call with a non-null user.
     */
    public static void updateUserLanguageFields(ParseUser user, String countryCode) {

        if (user != null) {
            boolean changed = false;
            if (!user.has(User.COUNTRY_CODE) || user.get(User.COUNTRY_CODE).equals("")) {
                changed = true;
                user.put(User.COUNTRY_CODE, countryCode);
            } else {
                if (!user.get(User.COUNTRY_CODE).equals(countryCode)) {
                    changed = true;
                    user.put(User.COUNTRY_CODE, countryCode);
                }
            }

            if (!user.has(User.LANGUAGE) || user.get(User.LANGUAGE).equals("")) {
                changed = true;
                user.put(User.LANGUAGE, getLanguageCode(getCurrentLanguageId()));
                user.put(User.PREFERRED_LANGUAGE, getLanguageCode(getCurrentLanguageId()));
            } else {
                if (!user.get(User.LANGUAGE).equals(getLanguageCode(getCurrentLanguageId()))) {
                    changed = true;
                    user.put(User.LANGUAGE, getLanguageCode(getCurrentLanguageId()));
                    user.put(User.PREFERRED_LANGUAGE, getLanguageCode(getCurrentLanguageId()));
                }
            }

            if (changed) {
                user.saveInBackground();
            }

            updateInstallationLanguage();
        }
    }

    /**
     * Writes the three values into "Basserly_Preferences" with synchronous commits;
     * getPreferenceString returns "" for any of them that were never saved.
     */
    public static void saveCredentials(String email, String username, String password) {
        MyUtility.putPreferenceString(Constants.EMAIL, email);
        MyUtility.putPreferenceString(Constants.USERNAME, username);
        MyUtility.putPreferenceString(Constants.PASSWORD, password);
    }

    /**
     * "Basserly_Preferences" holds per-user values; readers default to false, 0 or "" for absent
     * keys, and writers use commit, which writes to disk on the calling thread.
     */
    public static boolean getPreferenceBoolean(String name) {
        return MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).getBoolean(name, false);
    }

    public static void putPreferenceBoolean(String name, boolean value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).edit();
        preferences.putBoolean(name, value);
        preferences.commit();
    }

    /**
     * "Basserly_Immortals" holds URLs, flags and Parse timeouts under keys separate from the
     * per-user file.
     */
    public static void putImmortalBoolean(String name, boolean value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).edit();
        preferences.putBoolean(name, value);
        preferences.commit();
    }

    public static void putImmortalInt(String name, int value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).edit();
        preferences.putInt(name, value);
        preferences.commit();
    }

    public static void putPreferenceString(String name, String value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).edit();
        preferences.putString(name, value);
        preferences.commit();
    }

    public static void putPreferenceLong(String name, long value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).edit();
        preferences.putLong(name, value);
        preferences.commit();
    }

    public static void putImmortalString(String name, String value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).edit();
        preferences.putString(name, value);
        preferences.commit();
    }

    /**
     * Stores the array as a single comma-joined string, so an element that itself contains a comma
     * cannot be split back apart; a null array writes nothing, and mode 0 is MODE_PRIVATE.
     */
    public static void saveStringArray(String[] array, String arrayName, Context mContext) {
        if (array != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("Basserly_Preferences", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(arrayName, TextUtils.join(",", array));
            editor.commit();
        }
    }

    public static void putImmortalLong(String name, long value) {
        SharedPreferences.Editor preferences = MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).edit();
        preferences.putLong(name, value);
        preferences.commit();
    }

    public static boolean getImmortalBoolean(String name) {
        return MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).getBoolean(name, false);
    }

    public static int getImmortalInt(String name) {
        return MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).getInt(name, 0);
    }

    /**
     * The "" default is how onCreate detects that a URL has never been stored.
     */
    public static String getImmortalString(String name) {
        return MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).getString(name, "");

    }

    public static long getImmortalLong(String name) {
        return MyUtility.appContext.getSharedPreferences("Basserly_Immortals", Context.MODE_PRIVATE).getLong(name, 0);

    }

    public static long getPreferenceLong(String name) {

        return MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).getLong(name, 0);

    }

    public static String getPreferenceString(String name) {

        return MyUtility.appContext.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).getString(name, "");

    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Maps the stored id 1 to 8 onto MpLanguages; any other id falls back to Arabic.
     */
    public static MpLanguages getCurrentLanguage() {
        switch (getCurrentLanguageId()) {
            case 1:
                return MpLanguages.Arabic;
            case 2:
                return MpLanguages.English;
            case 3:
                return MpLanguages.French;
            case 4:
                return MpLanguages.Turkey;
            case 5:
                return MpLanguages.Persian;
            case 6:
                return MpLanguages.Chinese;
            case 7:
                return MpLanguages.Portuguese;
            case 8:
                return MpLanguages.Spanish;
            default:
                return MpLanguages.Arabic;
        }
    }

    // At app startup or when loading language order
    private static void loadLanguageOrder() {
        // Get language order from resources
        String[] languageStrings = appContext.getResources().getStringArray(R.array.language_order);

        // Codes in the resource that match none of the languages are skipped, and the list is
        // rebuilt from scratch on each call.
        languages = new ArrayList();

        for (String language : languageStrings) {
            if (language.equals(MpLanguages.Arabic.getCode())) {
                languages.add(MpLanguages.Arabic);
            } else if (language.equals(MpLanguages.English.getCode())) {
                languages.add(MpLanguages.English);
            } else if (language.equals(MpLanguages.Turkey.getCode())) {
                languages.add(MpLanguages.Turkey);
            } else if (language.equals(MpLanguages.French.getCode())) {
                languages.add(MpLanguages.French);
            } else if (language.equals(MpLanguages.Persian.getCode())) {
                languages.add(MpLanguages.Persian);
            } else if (language.equals(MpLanguages.Chinese.getCode())) {
                languages.add(MpLanguages.Chinese);
            } else if (language.equals(MpLanguages.Portuguese.getCode())) {
                languages.add(MpLanguages.Portuguese);
            } else if (language.equals(MpLanguages.Spanish.getCode())) {
                languages.add(MpLanguages.Spanish);
            }

            else if (language.equals(MpLanguages.French.getCode())) {
                languages.add(MpLanguages.French);
            }
        }
    }

    /**
     * Unknown ids get the same locale value as id 1.
     */
    public static String getLanguageLocaleValue(int languageId) {
        switch (languageId) {
            case 1:
                return MpLanguageLocales.Arabic.getValue();
            case 2:
                return MpLanguageLocales.English.getValue();
            case 3:
                return MpLanguageLocales.French.getValue();
            case 4:
                return MpLanguageLocales.Turkey.getValue();
            case 5:
                return MpLanguageLocales.Persian.getValue();
            case 6:
                return MpLanguageLocales.Chinese.getValue();
            case 7:
                return MpLanguageLocales.Portoguese.getValue();
            case 8:
                return MpLanguageLocales.Spanish.getValue();
            default:
                return MpLanguageLocales.Arabic.getValue();
        }
    }


    /**
     * The argument is looked up as a language code via getLanguageIdFromCode, so an unmatched code
     * yields English while null yields 1 and therefore Arabic.
     */
    public static MpLanguages getLanguageFromName(String countryCode) {

        int language = getLanguageIdFromCode(countryCode);

        switch (language) {
            case 1:
                return MpLanguages.Arabic;
            case 2:
                return MpLanguages.English;
            case 3:
                return MpLanguages.French;
            case 4:
                return MpLanguages.Turkey;
            case 5:
                return MpLanguages.Persian;
            case 6:
                return MpLanguages.Chinese;
            case 7:
                return MpLanguages.Portuguese;
            case 8:
                return MpLanguages.Spanish;
            default:
                return MpLanguages.Arabic;
        }
    }

    /**
     * Every case builds the Locale from getLanguageLocaleValue of the same id, and that method
     * already maps unknown ids to id 1, so the result equals new
     * Locale(getLanguageLocaleValue(languageId)).
     */
    public static Locale getLocaleFor(int languageId) {
        switch (languageId) {
            case 1:
                return new Locale(getLanguageLocaleValue(1));
            case 2:
                return new Locale(getLanguageLocaleValue(2));
            case 3:
                return new Locale(getLanguageLocaleValue(3));
            case 4:
                return new Locale(getLanguageLocaleValue(4));
            case 5:
                return new Locale(getLanguageLocaleValue(5));
            case 6:
                return new Locale(getLanguageLocaleValue(6));
            case 7:
                return new Locale(getLanguageLocaleValue(7));
            case 8:
                return new Locale(getLanguageLocaleValue(8));
            default:
                return new Locale(getLanguageLocaleValue(1));
        }
    }

    /**
     * A stored id wins; otherwise the device locale's language code is mapped, so a device
     * language that matches none gives English. A stored value that is not a number makes parseInt
     * throw.
     */
    public static int getCurrentLanguageId() {
        String langId = MyUtility.getPreferenceString(Constants.LANGUAGE_ID);
        if (langId != null && !langId.equals("")) {
            return Integer.parseInt(langId);
        }
        String language = Locale.getDefault().getLanguage();
        return getLanguageIdFromCode(language);
    }

    public static int getLanguageIdFromCode(String code) {
        if (code == null) {
            // Null maps to 1, the id the switch methods here treat as Arabic, while an unmatched
            // code maps to English below.
            return 1;
        } else if (MpLanguages.Arabic.getCode().equals(code)) {
            return MpLanguages.Arabic.getId();
        } else if (MpLanguages.English.getCode().equals(code)) {
            return MpLanguages.English.getId();
        } else if (MpLanguages.French.getCode().equals(code)) {
            return MpLanguages.French.getId();
        } else if (MpLanguages.Turkey.getCode().equals(code)) {
            return MpLanguages.Turkey.getId();
        } else if (MpLanguages.Persian.getCode().equals(code)) {
            return MpLanguages.Persian.getId();
        } else if (MpLanguages.Chinese.getCode().equals(code)) {
            return MpLanguages.Chinese.getId();
        } else if (MpLanguages.Portuguese.getCode().equals(code)) {
            return MpLanguages.Portuguese.getId();
        } else if (MpLanguages.Spanish.getCode().equals(code)) {
            return MpLanguages.Spanish.getId();
        }

        // Default to English if no match is found
        return MpLanguages.English.getId();
    }

    // Language code for a language id
    public static String getLanguageCode(int languageId) {
        // Unknown ids give the Arabic code, so a bad id also selects Arabic-suffixed config keys
        // and query filters.
        switch (languageId) {
            case 1:
                return MpLanguages.Arabic.getCode();
            case 2:
                return MpLanguages.English.getCode();
            case 3:
                return MpLanguages.French.getCode();
            case 4:
                return MpLanguages.Turkey.getCode();
            case 5:
                return MpLanguages.Persian.getCode();
            case 6:
                return MpLanguages.Chinese.getCode();
            case 7:
                return MpLanguages.Portuguese.getCode();
            case 8:
                return MpLanguages.Spanish.getCode();
            default:
                return MpLanguages.Arabic.getCode();
        }
    }


    /**
     * The locale is taken from getCurrentLanguageId after the save, so it reflects the parsed
     * stored value; passing "2" applies the locale value of id 2, while a non-numeric string makes
     * that read throw.
     */
    public static void saveLanguage(String languageId, Context context) {
        MyUtility.putPreferenceString(Constants.LANGUAGE_ID, languageId);
        MyUtility.applyLocale(getLanguageLocaleValue(MyUtility.getCurrentLanguageId()), context);
    }

    /**
     * The parameter carries a locale value, not an id; it is applied to both the given context and
     * the application context, so new resource lookups from either use it.
     */
    public static void applyLocale(String languageId, Context context) {
        Log.debug("Locale", "Changing the locale to: " + languageId + " " + context.getClass().getName());

        MyContextWrapper.setLocale(context, languageId);
        MyContextWrapper.setLocale(MyUtility.appContext, languageId);
    }

    public static boolean isRtlLanguage() {
        return getCurrentLanguageId() == MpLanguages.Arabic.getId() ||
                getCurrentLanguageId() == MpLanguages.Turkey.getId() ||
                getCurrentLanguageId() == MpLanguages.Portuguese.getId() ||
                getCurrentLanguageId() == MpLanguages.Spanish.getId() ||
                getCurrentLanguageId() == MpLanguages.French.getId();
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 2.675, stored as 2.67499999…, rounds
     * to 2.67 at two places rather than 2.68; a negative place count throws.
     */
    public static double roundHalfUp(double d, int decimalPlace) {
        if (decimalPlace < 0) throw new IllegalArgumentException();
        return new BigDecimal(d).setScale(decimalPlace, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * FLOOR rounds toward negative infinity, so -1.234 at one place gives -1.3, not -1.2.
     */
    public static double roundDown(double d, int decimalPlace) {
        if (decimalPlace < 0) throw new IllegalArgumentException();
        return new BigDecimal(d).setScale(decimalPlace, RoundingMode.FLOOR).doubleValue();
    }

    /**
     * Blanks the identities set by setAnalyticsUser; analytics must already exist.
     */
    public static void clearAnalyticsUser(Context context) {
        analytics.setUserId("");
        FirebaseCrashlytics.getInstance().setUserId("");
        Branch branch = Branch.getAutoInstance(context);
        branch.setIdentity("");

    }

    /**
     * Any exception, such as a null view, is swallowed, leaving the keyboard as it was.
     */
    public static void hideKeyboardFor(Activity activity, EditText view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            // With no focused view getCurrentFocus returns null, and the resulting exception is
            // swallowed, so the keyboard stays open.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public static void initLoginProviders(Context context) {
        // Apple and Google sign-in helpers are configured with their own id but the same redirect
        // address.
        ParseAppleLoginUtils.Companion.configure(context, "APPLE_SERVICE_ID_PLACEHOLDER", "https://login-redirect.example/AppleLoginRedirect/AppleRedirect.aspx");
        ParseGoogleCredentialSignInUtils.Companion.init(context, "GOOGLE_CLIENT_ID_PLACEHOLDER", "https://login-redirect.example/AppleLoginRedirect/AppleRedirect.aspx");
    }

    /**
     * A null bitmap yields an empty array. Otherwise it is encoded as JPEG at quality 100 on
     * screens of density 1.5 or less and at 75 above that, so a density of 2.0 gets 75.
     */
    public static byte[] compressBitmap(Bitmap bitmap) {

        byte[] bitmapData = {};

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (getScreenDensity() <= 1.5) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            }

            bitmapData = stream.toByteArray();
        }

        return bitmapData;
    }

    public static String formatTime(Date dateTime) {
        // Twelve-hour time with an AM/PM marker in the current language's locale and the device
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", getLocaleFor(getCurrentLanguageId()));
        return format.format(dateTime);
    }

    public static String formatDateWithPattern(Date dateTime) {
        SimpleDateFormat format = new SimpleDateFormat(DatePickerUtils.getDateFormat(), getLocaleFor(getCurrentLanguageId()));
        return format.format(dateTime);
    }

    public static String formatDateEnglish(Date dateTime) {
        // The calendar round-trip keeps the same instant; only the formatter's UTC zone affects
        // the output, so the printed day can differ from the local day near midnight.
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), new Locale("EN"));
        gmtCal.setTime(dateTime);
        Date dateTimeInUtc = gmtCal.getTime();

        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(dateTimeInUtc);
    }

    public static String formatDateTime(Date dateTime) {
        // No zone is set on this formatter, so the text, including the "z" zone name, follows the
        // device's default zone despite the UTC calendar.
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), new Locale("EN"));
        gmtCal.setTime(dateTime);
        Date dateTimeInUtc = gmtCal.getTime();

        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy, hh:mm, a z", Locale.ENGLISH);
        return format.format(dateTimeInUtc);
    }

    public static List getStringList(int resourceId) {
        String[] strings = appContext.getResources().getStringArray(resourceId);

        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove items.
        return Arrays.asList(strings);
    }

    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Cancels notification ids from the current count down to 1 (a count of 3 cancels 3, 2 and
        // 1), then resets the counter to 1 for the next batch.
        for (int i = MyParseBroadCastReceiver.notificationCount; i > 0; i--) {

            notificationManager.cancel(i);
        }

        MyParseBroadCastReceiver.notificationCount = 1;
    }

    public static Bitmap loadAssetBitmap(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        try {
            // If the asset cannot be opened the stream stays null and the method returns null
            // instead of a bitmap.
            istr = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        return bitmap;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static boolean isValidPassword(String password) {
        // Accepts 7 to 15 characters that are not all ASCII letters: "abcdefg" fails, while
        // "abcdef1" and "1234567" pass; a null password throws.
        return !Pattern.matches("[a-zA-Z]+", password) && password.length() > 6 && password.length() < 16;
    }

    public static int getDefaultRetryCount() {
        return 4;
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The buffer is sized from File.length, truncated to int; a missing file makes the stream
     * constructor throw FileNotFoundException, which leads to null.
     */
    public static byte[] readFileBytes(String filePath) {
        byte[] readBytes = null;
        File uploadFile = new File(filePath);
        int size = (int) uploadFile.length();

        Log.debug("", "the size of the file is: " + size);

        readBytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(uploadFile));
            buf.read(readBytes, 0, readBytes.length);
            buf.close();
            return readBytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Forces '.' and ',' whatever the app language, so 1234.5 with "#,##0.00" gives "1,234.50";
     * DecimalFormat rounds half-even by default.
     */
    public static String formatDoubleWithPattern(double number, String pattern) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(new Locale("EN"));
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        DecimalFormat fmt = new DecimalFormat(pattern, otherSymbols);

        return fmt.format(number);
    }

    public static void initDecimalFormat() {
        // "#.##" prints at most two decimals and no trailing zeros (2.0 prints "2", 2.456 prints
        // "2.46"), using the default locale's symbols.
        decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
    }

    private static void setOneSignalLanguage() {
        // Sends the in-app language code once the user has picked one; before that it sends the
        // system locale's language, since Resources.getSystem ignores the app's locale override.
        if (MyUtility.getImmortalBoolean(Constants.LANGUAGE_SELECTED)) {
            OneSignal.getUser().setLanguage(getLanguageCode(getCurrentLanguageId()));
        }
        else
        {
            OneSignal.getUser().setLanguage(Resources.getSystem().getConfiguration().locale.getLanguage());
        }
    }

    public static boolean hasAccountFlag() {
        // Logged out counts as false; otherwise the user's ACCOUNT_FLAG boolean, which Parse
        // reports as false when unset.
        if (ParseUser.getCurrentUser() == null) {
            return false;
        }

        return ParseUser.getCurrentUser().getBoolean(User.ACCOUNT_FLAG);
    }

    /**
     * Rewrites the avatar to the large Graph picture of the facebook id in authData only when an
     * avatar URL is present and does not already start with the Graph host, then saves in the
     * background.
     */
    public static void syncFacebookAvatar(ParseUser user) {
        if (user != null) {
            if (MyUtility.isFacebookLoggedIn()) {
                if (!hasAccountFlag()) {
                    if (user.has(User.AVATAR_URL)) {
                        if (!user.getString(User.AVATAR_URL).startsWith("https://graph.facebook.com")) {
                            if (user.getJSONObject("authData") != null) {
                                JSONObject authData = user.getJSONObject("authData");

                                if (authData.has("facebook")) {
                                    try {
                                        JSONObject facebookAuthData = authData.getJSONObject("facebook");

                                        if (facebookAuthData != null) {
                                            if (facebookAuthData.has("id")) {
                                                String facebookId = facebookAuthData.getString("id");

                                                String avatarUrl = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
                                                user.put(User.AVATAR_URL, avatarUrl);
                                                user.saveInBackground();

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same cloud sync as syncUserChannels; the cloud function receives no parameters.
     */
    public static void syncChannelsFor(String string) {
        MyUtility.syncUserChannels();
    }

    public static void resyncChannelsFor(String string) {
        MyUtility.syncUserChannels();
    }

    public static void syncUserChannels() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Fire-and-forget: the cloud function gets an empty map, and its result or error goes to
        // ignoreParseError.
        ParseCloud.callFunctionInBackground("syncUserChannels", params, (object, e) -> ignoreParseError(object, e));
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getPictureFilePath(Context context, String pictureName, String extension) {

        // Builds a path in the app's own external Pictures directory with the extension appended
        // after a dot, so ("avatar", "jpg") gives ".../Pictures/avatar.jpg".
        String picturePath = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), pictureName).getAbsolutePath() + "." + extension;
        return picturePath;
    }

    public static Uri getFileUri(Context context, File file) {
        Log.debug("", "the file url is: " + file.getAbsolutePath());
        // The authority comes from the file_provider string and has to match the provider declared
        // for the app; FileProvider throws IllegalArgumentException for files outside its
        // configured paths.
        return FileProvider.getUriForFile(context, context.getString(R.string.file_provider), file);
    }

    public static String getAvailableMemoryMb(Activity activity) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Divides by 2^20 with integer division, so 1.5 MiB available reports "1".
        long availableMegs = mi.availMem / 1048576L;

        Log.debug("", "the available mem is: " + availableMegs);
        return String.valueOf(availableMegs);

    }

    /**
     * Starts a session when the first activity becomes visible and stops it when the last one
     * stops, skipping both steps around configuration changes. For a rotation of a single screen,
     * the stop sets isChangingConfigurations and drops the count to 0 without stopping, and the
     * recreated activity's start brings it back to 1 without starting.
     */
    public static void registerSessionLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount++; // Application is becoming visible


                // isChangingConfigurations is only updated on stop, so after a rotation it stays
                // true until the next stop, which is why the restarted activity does not open a
                // second session.
                if (activeActivityCount == 1 &&
                        !isChangingConfigurations) {
                    // Only if the activity implements SessionActivity
                    if (activity instanceof SessionActivity) {
                        ApplicationSessionActivity sessionActivity =

                                (ApplicationSessionActivity) activity;
                        sessionActivity.startSession();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                isChangingConfigurations =
                        activity.isChangingConfigurations(); // Check for config changes
                activeActivityCount--; // Application is becoming invisible
                if (activeActivityCount == 0 &&
                        !isChangingConfigurations) {
                    // Only if the activity implements SessionActivity

                    if (activity instanceof SessionActivity) {
                        ApplicationSessionActivity sessionActivity =
                                (ApplicationSessionActivity) activity;
                        sessionActivity.stopSession();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

    }

    /**
     * The Twitter consumer credentials are read from string resources and used to initialize the
     * Twitter SDK once for the process.
     */
    public static void initTwitter(Context context) {
        TwitterConfig config = new TwitterConfig.Builder(context)
                .twitterAuthConfig(new TwitterAuthConfig(context.getString(R.string.twitter_c_k),
                        context.getString(R.string.twitter_c_s)))
                .build();
        Twitter.initialize(config);
    }


    /**
     * Compares a version number as a float with the installed version code: "120" against 118
     * gives true and sets isMajorVersionChanged; an equal or lower value, or an unparseable one,
     * gives false and clears it. A null or blank value returns false without touching the flag.
     */
    public static boolean checkMajorVersionChanged(Activity activity, String currentVersion) {

        if (currentVersion == null || currentVersion.equals("")) {
            return false;
        }

        try {
            float currentVersionFloat = Float.parseFloat(currentVersion);
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

            if (currentVersionFloat <= versionCode) {
                Log.debug("", "the major version didnt change " + currentVersion + " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
                isMajorVersionChanged = false;
                return false;
            }

            Log.debug("", "the major version has changed " + currentVersion + " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            isMajorVersionChanged = true;
        } catch (NumberFormatException e) {
            isMajorVersionChanged = false;
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            isMajorVersionChanged = false;
            return false;
        }
        return true;
    }

    public static void keepScreenOn(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearKeepScreenOn(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;

    }

    /**
     * Only the exact form with milliseconds and a literal 'Z' parses, read as UTC; any other form
     * prints the exception and returns null.
     */
    public static Date parseIsoDate(String dateTime) {
        if (dateTime == null)
            return null;
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date UTC = null;
        try {
            UTC = simpleDateFormat1.parse(dateTime);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return UTC;
    }

    public static Date utcNow() {
        // A Date is a plain instant, so this equals new Date(); the UTC calendar does not change
        // the value.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return calendar.getTime();
    }

    /**
     * True only when the user's LOGIN_PROVIDER string equals the Apple provider value;
     * isGoogleLoggedIn below does the same check for Google.
     */
    public static boolean isAppleLoggedIn() {

        if (ParseUser.getCurrentUser() == null) {
            return false;
        }

        if (ParseUser.getCurrentUser().getString(User.LOGIN_PROVIDER) == null) {
            return false;
        }

        return Objects.equals(ParseUser.getCurrentUser().getString(User.LOGIN_PROVIDER), ParseLoginProvider.Apple.getValue());
    }

    public static boolean isGoogleLoggedIn() {

        if (ParseUser.getCurrentUser() == null) {
            return false;
        }

        if (ParseUser.getCurrentUser().getString(User.LOGIN_PROVIDER) == null) {
            return false;
        }

        return Objects.equals(ParseUser.getCurrentUser().getString(User.LOGIN_PROVIDER), ParseLoginProvider.Google.getValue());
    }

    public static boolean isFacebookLoggedIn() {
        ParseUser.getCurrentUser();
        return false;
    }

    /**
     * True when the user's username is exactly their email, and false when either is missing or no
     * user is logged in.
     */
    public static boolean isEmailUsername() {
        if (ParseUser.getCurrentUser() == null) {
            return false;
        }

        if (ParseUser.getCurrentUser().getEmail() == null) {
            return false;
        }

        if (ParseUser.getCurrentUser().getUsername() == null) {
            return false;
        }

        return ParseUser.getCurrentUser().getEmail().equals(ParseUser.getCurrentUser().getUsername());
    }

    public static String stripEmailDomain(String email) {

        if (email != null) {
            email = email.trim();

            if (email.contains("@")) {
                String[] arr = email.split("@");
                if (arr.length >= 1) {
                    return arr[0];
                } else {
                    return "";
                }
            } else {
                return email;
            }
        }

        return "";
    }

    public static boolean isTestBuild() {
        return false;
    }


    /**
     * Parses the bundled country plist and sorts it case-insensitively by the name field of the
     * current language; languages without their own branch sort by nameEn, and the language is
     * re-read from preferences on every comparison.
     */
    public static ArrayList loadCountryList(Activity activity) {
        PListParser parser = new PListParser(activity.getBaseContext(), "files/CountryList.plist");
        ArrayList countries = parser.parse();

        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country country1, Country country2) {
                if (getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
                    return country1.nameAr.compareToIgnoreCase(country2.nameAr);
                } else if (getCurrentLanguageId() == MpLanguages.Turkey.getId()) {
                    return country1.nameTr.compareToIgnoreCase(country2.nameTr);
                } else if (getCurrentLanguageId() == MpLanguages.Portuguese.getId()) {
                    return country1.namePt.compareToIgnoreCase(country2.namePt);
                } else if (getCurrentLanguageId() == MpLanguages.Spanish.getId()) {
                    return country1.nameEs.compareToIgnoreCase(country2.nameEs);
                } else if (getCurrentLanguageId() == MpLanguages.French.getId()) {
                    return country1.nameFr.compareToIgnoreCase(country2.nameFr);
                } else {
                    return country1.nameEn.compareToIgnoreCase(country2.nameEn);
                }
            }
        });
        return countries;
    }

    public static void shareText(Activity activity, String subject, String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");
        // The chooser is given an empty title.
        activity.startActivity(Intent.createChooser(intent, ""));
    }

    public static void shareTextForResult(Context context, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        ((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, ""), 133);
    }

    public static String normalizeDisplayName(String name) {
        return orAtIfBlank(extractLeadingName(stripEmailDomain(name)));
    }

    /**
     * Formats with English grouping, so 1234567 gives "1,234,567"; for the single digits
     * localizeDigitsEn passes, this yields ASCII digits.
     */
    public static String formatLongEnglish(long value) {
        return NumberFormat.getInstance(new Locale("EN")).format(value);
    }

    /**
     * Same walk as localizeDigits, but every digit, including Arabic-Indic input digits, is
     * re-rendered as ASCII. Separators are still matched against the current language's locale,
     * and non-Latin languages still get "٫" as the decimal mark.
     */
    public static String localizeDigitsEn(String input) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocaleFor(getCurrentLanguageId()));
        char groupingSeparator = symbols.getGroupingSeparator();
        char decimalSeparator = symbols.getDecimalSeparator();
        String formatted = "";
        for (int i = 0; i < input.length(); i++) {

            if (isLatinDigitsLanguage(getCurrentLanguageId())) {
                if (input.charAt(i) == decimalSeparator) {
                    formatted += ".";
                } else if (input.charAt(i) == groupingSeparator) {
                    formatted += "";
                } else if (input.charAt(i) == ':') {
                    formatted += ":";
                } else {

                    try {
                        formatted += formatLongEnglish(Integer.parseInt(String.valueOf(input.charAt(i))));
                    } catch (NumberFormatException e) {
                        formatted += input.charAt(i);
                    }
                }
            } else {

                if (input.charAt(i) == decimalSeparator) {
                    formatted += "٫";
                } else if (input.charAt(i) == groupingSeparator) {
                    formatted += "";
                } else if (input.charAt(i) == ':') {
                    formatted += ":";
                } else {

                    try {
                        formatted += formatLongEnglish(Integer.parseInt(String.valueOf(input.charAt(i))));
                    } catch (NumberFormatException e) {
                        formatted += input.charAt(i);
                    }
                }
            }
        }

        return formatted;
    }

    public static boolean isLatinDigitsLanguage(int langId) {
        // Arabic, Persian and Chinese are the ids excluded; every other id, including unknown
        // ones, counts as Latin.
        return langId != MpLanguages.Arabic.getId()
                && langId != MpLanguages.Persian.getId()
                && langId != MpLanguages.Chinese.getId();
    }

    public static boolean isArabicKunya(String firstToken) {

        // Exact whole-token match against a fixed list of Arabic name-prefix words; the list is
        // rebuilt on every call.
        String[] kun = new String[]{"أبو", "ابو", "إبو", "أم", "ام", "إم", "بن", "بنت", "عبد"};
        List<String> kuns = Arrays.asList(kun);

        if (kuns.contains(firstToken))
            return true;
        else
            return false;
    }

    /**
     * Keeps the first word, or the first two when the first is one of isArabicKunya's words, then
     * turns digits into spaces: "Ali Hassan" gives "Ali", and a kunya followed by a name keeps
     * both words. Null gives "".
     */
    public static String extractLeadingName(String input) {
        if (input != null) {
            input = input.trim();
            String[] arr = input.split(" ");

            if (arr.length > 1) {
                if (MyUtility.isArabicKunya(arr[0])) {
                    String name = arr[0] + " " + arr[1];
                    return removeDigits(name);
                } else {
                    return removeDigits(arr[0]);
                }
            } else {
                return removeDigits(input);
            }
        }

        return "";
    }

    /**
     * Same word selection as extractLeadingName but without removing digits, so "Ali2 Hassan"
     * gives "Ali2".
     */
    public static String getLeadingName(String input) {
        if (input != null) {
            input = input.trim();
            String[] arr = input.split(" ");

            if (arr.length > 1) {
                if (MyUtility.isArabicKunya(arr[0])) {
                    return arr[0] + " " + arr[1];
                }
                input = arr[0];
            }
            return input;
        }

        return "";
    }

    public static void saveInstallationField(String fieldName) {
        if (fieldName != null && !fieldName.isEmpty()) {
            ParseObject installation = ParseInstallation.getCurrentInstallation();

            if (installation != null) {
                // Saves only when EXTRA_VALUE is unset or different, so repeated calls with the
                // same value write nothing; null or empty input is ignored.
                if (installation.getString(Installation.EXTRA_VALUE) == null || !installation.getString(Installation.EXTRA_VALUE).equals(fieldName)) {
                    installation.put(Installation.EXTRA_VALUE, fieldName);
                    installation.saveInBackground();
                }
            }
        }
    }

    /**
     * Must run after appContext is set and before initParse, because refreshInstallation reads
     * OneSignal's push subscription. Logging is verbose, token changes flow into updatePushToken,
     * and notification clicks open the push launch activity.
     */
    public static void initOneSignal() {
// Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

// OneSignal Initialization
        OneSignal.initWithContext(appContext, MyUtility.osgl());

        OneSignal.getUser().getPushSubscription().addObserver(new IPushSubscriptionObserver() {
            @Override
            public void onPushSubscriptionChange(@NotNull PushSubscriptionChangedState pushSubscriptionChangedState) {

                Log.debug("Token", "The token is one signal: "  + pushSubscriptionChangedState.getCurrent().getToken());

                updatePushToken(pushSubscriptionChangedState.getCurrent().getToken());
            }
        });

        OneSignal.getNotifications().addClickListener(new INotificationClickListener() {
            @Override
            public void onClick(INotificationClickEvent iNotificationClickEvent) {
                JSONObject additionalData = iNotificationClickEvent.getNotification().getAdditionalData();

                if (additionalData != null) {
                    try {
                        // pushId stays null when neither key is present, or when
                        // subscriptionRelated is false.
                        String pushId = null;

                        if (additionalData.has("userNotificationId")) {
                            // The preference flag is set before the launch so the opened screen
                            // can read it through isOpenedFromUserNotification.
                            MyUtility.setOpenedFromUserNotification(true);
                            pushId = additionalData.getString("userNotificationId");
                        } else if (additionalData.has("subscriptionRelated")) {
                            if (additionalData.getBoolean("subscriptionRelated")) {
                                pushId = "SUBSCRIPTION";
                            }
                        }

                        Intent intent = new Intent(MyUtility.appContext, PushHandler.getInstance().getLaunchActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("from_push", true);
                        intent.putExtra("push_id", pushId);
                        // A time-based action makes each launch intent distinct from earlier ones.
                        intent.setAction(Long.toString(System.currentTimeMillis()));
                        MyUtility.appContext.startActivity(intent);
                    } catch (JSONException e) {
                        // A malformed payload is rethrown unchecked and escapes the click
                        // listener.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    public static void updatePushToken(String token) {

        // Registers only when the stored token is missing, differs from the given token, or the
        // provider is not "onesignal"; the registered token is read from OneSignal again rather
        // than taken from the argument.
        if (ParseInstallation.getCurrentInstallation().getDeviceToken() == null || !ParseInstallation.getCurrentInstallation().getDeviceToken().equals(token) || !ParseInstallation.getCurrentInstallation().getString(Installation.PUSH_PROVIDER).equals("onesignal")) {
            MyUtility.registerDeviceToken(OneSignal.getUser().getPushSubscription().getToken(), "onesignal");
        }
    }

    /**
     * Puts the provider and OneSignal subscription id on the current installation without saving
     * it here, then hands the token to ParseFCM.register.
     */
    public static void registerDeviceToken(String token, String pushType) {
        Log.info("DeviceToken", "the device token after listener " + token, "");
        Log.debug("DeviceToken", "the device token after listener " + token);
        ParseInstallation.getCurrentInstallation().put(Installation.PUSH_PROVIDER, pushType);
        ParseInstallation.getCurrentInstallation().put(Installation.PUSH_SUBSCRIPTION_ID, OneSignal.getUser().getPushSubscription().getId());
        ParseFCM.register(token);
    }

    public static void syncOneSignalSubscriptionId() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        // Backfills the subscription id only when the provider is already "onesignal", no id is
        // stored yet, and OneSignal reports a non-empty id.
        if (installation.has(Installation.PUSH_PROVIDER) && installation.getString(Installation.PUSH_PROVIDER).equals("onesignal")
                && (!installation.has(Installation.PUSH_SUBSCRIPTION_ID) || installation.getString(Installation.PUSH_SUBSCRIPTION_ID).isEmpty())
                && !OneSignal.getUser().getPushSubscription().getId().isEmpty()) {
            installation.put(Installation.PUSH_SUBSCRIPTION_ID, OneSignal.getUser().getPushSubscription().getId());
            installation.saveInBackground();
        }
    }

    public static void clearInstallationPush() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        // Empties the channel list and detaches the user and professional pointers from this
        // device's installation, then saves in the background.
        installation.put(Installation.CHANNELS, new JSONArray());
        installation.remove(Installation.USER);
        installation.remove(Installation.PROFESSIONAL);
        installation.saveInBackground();
    }

    public static boolean isOpenedFromUserNotification() {
        return getPreferenceBoolean(Constants.FROM_USER_NOTIFICATION);
    }

    public static void setOpenedFromUserNotification(boolean value) {
        putPreferenceBoolean(Constants.FROM_USER_NOTIFICATION, value);
    }

    /**
     * Each option flag is a boolean in "Basserly_Preferences" that reads false until set.
     */
    public static boolean isPrimaryOptionSet() {
        return getPreferenceBoolean(Constants.PRIMARY_OPTION);
    }

    public static void setPrimaryOption(boolean value) {
        putPreferenceBoolean(Constants.PRIMARY_OPTION, value);
    }

    public static boolean isSecondaryOptionSet() {
        return getPreferenceBoolean(Constants.SECONDARY_OPTION);
    }

    public static void setSecondaryOption(boolean value) {
        putPreferenceBoolean(Constants.SECONDARY_OPTION, value);
    }

    public static boolean isTertiaryOptionSet() {
        return getPreferenceBoolean(Constants.TERTIARY_OPTION);
    }

    public static void setTertiaryOption(boolean value) {
        putPreferenceBoolean(Constants.TERTIARY_OPTION, value);
    }


    public static boolean isPhoneSilent() {
        AudioManager audioManager = ((AudioManager) appContext
                .getSystemService(AUDIO_SERVICE));
        int ringerMode = audioManager.getRingerMode();
        // Vibrate mode counts as silent as well.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return true;
        }

        return false;
    }

    public static boolean hasFeatureFlag() {
        // True only for a logged-in user whose FEATURE_FLAG is present and true.
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().has(User.FEATURE_FLAG) && ParseUser.getCurrentUser().getBoolean(User.FEATURE_FLAG)) {
            return true;
        }

        return false;
    }

    public static boolean isUploadEnumForLanguage(UploadEnum type) {
        // True when the type's language array includes the current MpLanguages value.
        if (Arrays.asList(type.getLanguages()).contains(MyUtility.getCurrentLanguage())) return true;
        return false;
    }

    /**
     * Linear scan over the enum values; a null or unknown value returns null.
     */
    public static UploadEnum getUploadEnum(String value) {
        for (UploadEnum uploadEnum : UploadEnum.values()) {
            if (uploadEnum.getValue().equals(value)) {
                return uploadEnum;
            }
        }
        return null;
    }

    public static float getScreenDensity() {
        // The display scale factor, where 1.0 is the 160 dpi baseline; compressBitmap picks its
        // JPEG quality from this.
        return MyUtility.getContext().getResources().getDisplayMetrics().density;
    }

    public static boolean hasPictureInPicture() {
        if (appContext.getPackageManager() != null && appContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return true;
        }

        return false;
    }

    public static boolean hasCamera() {
        if (MyUtility.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }

        return false;
    }

    /**
     * On recent Android versions, packages outside the app's declared package visibility are
     * reported as not installed, because getPackageInfo throws for them as well.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = appContext.getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isSocialLoggedIn() {
        return  MyUtility.isGoogleLoggedIn() || MyUtility.isAppleLoggedIn();
    }

    public static boolean isInternetConnected(Context context) {
        CheckInternetConnection checkInternetConnection = new CheckInternetConnection(context);
        if (!checkInternetConnection.isConnected()) {
            return false;
        }

        return true;
    }

    public static String getOpenUdid() {
        return OpenUDID_manager.getOpenUDID();
    }

    /**
     * Runs on an AsyncTask because AdvertisingIdClient must not be called on the main thread. Any
     * failure leaves the info null, the following getId throws NullPointerException, which is
     * caught, and null is logged.
     */
    public static void logAdvertisingId(Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String advertisingId = null;
                AdvertisingIdClient.Info advertisingIdInfo;
                try {
                    advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    advertisingIdInfo = null;
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    advertisingIdInfo = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    advertisingIdInfo = null;
                }
                try {
                    advertisingId = advertisingIdInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String advertisingId) {
                Log.debug("", "the gaid is: " + advertisingId);
            }
        }.execute(new Void[0]);
    }

    public static void deletePictureDirectory() {
        // Removes the same Pictures directory that getPictureFilePath writes into.
        File pictureDirectory = MyUtility.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        FileUtils.deleteRecursively(pictureDirectory);
    }

    public static Boolean isStoreEnabled() {
        if (DefaultConfig.enabledStores != null) {
            // Matched as a substring of the EnabledStores JSON text; false until a config with
            // that array has been applied.
            return DefaultConfig.enabledStores.toString().contains(MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        }

        return false;
    }

    public static void logoutOneSignal() {
        // Runs on the main looper after 2000 ms; applyOneSignalUser calls it after its own 2000 ms
        // delay, so the logout lands about four seconds after loginUser.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            OneSignal.logout();
        }, 2000); // 2000ms delay
    }

    public static void loginUser(ParseUser user, Boolean shouldLogout) {
        loginUser(user, shouldLogout, "");
    }

    /**
     * Clears shown notifications and opts the push subscription in when permission is granted but
     * it is not opted in yet. With a user it logs OneSignal in by object id and applies tags,
     * email and language two seconds later; without one it only sets the language.
     */
    public static void loginUser(ParseUser user, Boolean shouldLogout, String oldEmail) {
        OneSignal.getNotifications().clearAllNotifications();
        if (OneSignal.getNotifications().getPermission() && !OneSignal.getUser().getPushSubscription().getOptedIn()) {
            OneSignal.getUser().getPushSubscription().optIn();
        }
        if (user != null) {
            OneSignal.login(user.getObjectId());
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyOneSignalUser(user, oldEmail, shouldLogout), 2000L);
        } else {
            setOneSignalLanguage();
        }
    }

    public static void reloginUser(ParseUser user, Boolean shouldLogout, String oldEmail) {
        loginUser(user, shouldLogout, oldEmail);
    }

    /**
     * Tags the OneSignal user as "professional" or "user" from the professional pointer, updates
     * the email, and removes the LANGUAGE tag since the language is sent through
     * setOneSignalLanguage instead.
     */
    private static void applyOneSignalUser(ParseUser user, String oldEmail, Boolean shouldLogout) {
        if (user != null) {
            HashMap<String, String> tags = new HashMap<>();
            if (user.getParseObject(User.PROFESSIONAL) != null) {
                tags.put(Installation.USER_TYPE, "professional");
            } else {
                tags.put(Installation.USER_TYPE, "user");
            }
            updateOneSignalEmail(oldEmail, user);
            OneSignal.getUser().addTags(tags);
            OneSignal.getUser().removeTag(User.LANGUAGE);
        }
        setOneSignalLanguage();
        if (shouldLogout) {
            logoutOneSignal();
        }
    }

    /**
     * Prefers the account email and falls back to CONTACT_EMAIL. The old email is removed only
     * when a new one is added, so with neither present the old address stays.
     */
    public static void updateOneSignalEmail(String oldEmail, ParseUser user) {
        if (user.getEmail() != null && !user.getEmail().isEmpty()) {
            if (oldEmail != null && !oldEmail.isEmpty()) {
                OneSignal.getUser().removeEmail(oldEmail);
            }
            OneSignal.getUser().addEmail(user.getEmail());
        } else if (user.getString(User.CONTACT_EMAIL) != null && !user.getString(User.CONTACT_EMAIL).isEmpty()) {
            if (oldEmail != null && !oldEmail.isEmpty()) {
                OneSignal.getUser().removeEmail(oldEmail);
            }
            OneSignal.getUser().addEmail(user.getString(User.CONTACT_EMAIL));
        }
    }

    /**
     * On success the registered listeners are told first, then the caller's; a null config or an
     * error reaches only the caller's listener, never the registered ones.
     */
    public static void fetchConfig(final QueryListener mListener) {

        ParseQueryUtils.INSTANCE.fetchConfig(((config, e) -> {
            if (e == null) {
                if (config != null) {
                    for (QueryListener listener : queryListeners)
                        listener.onSuccess(config);
                    if (mListener != null)
                        mListener.onSuccess(config);
                } else {
                    if (mListener != null)
                        mListener.onFailure(null);
                }
            } else {
                if (mListener != null)
                    mListener.onFailure(e);
            }
        }));
    }

    /**
     * Each end date is month × 100 + day, so 119 means January 19; the second Capricorn entry
     * (1231) covers the end of December after Sagittarius.
     */
    public static ArrayList getZodiacs() {
        ArrayList<Zodiacs> zodiacsList = new ArrayList<Zodiacs>();

        zodiacsList.add(new Zodiacs("Capricorn", 119));
        zodiacsList.add(new Zodiacs("Aquarius", 218));
        zodiacsList.add(new Zodiacs("Pisces", 320));
        zodiacsList.add(new Zodiacs("Aries", 419));
        zodiacsList.add(new Zodiacs("Taurus", 520));
        zodiacsList.add(new Zodiacs("Gemini", 620));
        zodiacsList.add(new Zodiacs("Cancer", 722));
        zodiacsList.add(new Zodiacs("Leo", 822));
        zodiacsList.add(new Zodiacs("Virgo", 922));
        zodiacsList.add(new Zodiacs("Libra", 1022));
        zodiacsList.add(new Zodiacs("Scorpio", 1121));
        zodiacsList.add(new Zodiacs("Sagittarius", 1221));
        zodiacsList.add(new Zodiacs("Capricorn", 1231));

        return zodiacsList;
    }

    public static String getZodiacName(String birthdate) {

        if (birthdate != null && !birthdate.equals("")) {
            // The birthdate is parsed as an integer in month-and-day form: "0704" becomes 704, and
            // the first end date at or above it is Cancer's 722. A value above 1231 gives "", and
            // non-numeric text throws NumberFormatException.
            int data = Integer.parseInt(birthdate);

            ArrayList<Zodiacs> zodiacs = getZodiacs();

            for (int i = 0; i < zodiacs.size(); i++) {
                if (data <= zodiacs.get(i).endDate) {
                    Log.debug("", "the zodiac is: " + zodiacs.get(i).name);
                    return zodiacs.get(i).name;
                }
            }
        }

        return "";
    }

    public static void showSnackbar(String message, View view) {
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_SHORT);

        // Center the message text
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbar.show();
    }

    public static String formatMinutesText(Context context, double minutes) {
        // Both the plural choice and the number shown use the floor, so 2.9 minutes reads as 2.
        return context.getResources().getQuantityString(R.plurals.minutes_text, (int) Math.floor(minutes),
                (int) Math.floor(minutes));
    }

    /**
     * Clears the task and starts Splash with "from_app_restart"; the process is not killed, so
     * static state such as the flags above carries over.
     */
    public static void restartApp(Activity activity) {
        Intent mStartActivity = new Intent(activity, Splash.class);
        mStartActivity.putExtra("from_app_restart", true);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mStartActivity);
    }

    public static boolean isReopenedFromRecents(Activity activity) {
        // True when the launcher reopened the activity from the recent-apps list.
        return (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }

        // A null intent gives null; otherwise the intent's own text followed by bundleToString of
        // its extras.
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    public static String extractYoutubeId(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }

        // Patterns are compiled on every call and the first non-empty match wins:
        // ".../shorts/XYZ?feature=share" matches only the last pattern and gives "XYZ", and
        // "watch?v=abc&t=1" gives "abc".
        for (String pattern : YOUTUBE_URL_PATTERNS) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(url);
            if (matcher.find()) {
                String videoId = matcher.group();
                if (!videoId.isEmpty()) {
                    return videoId;
                }
            }
        }

        return null;
    }

    /** Listeners told each time the remote config is fetched (the store screens redraw). */
    public static void registerQueryListener(QueryListener listener) {
        // Scans backwards so removing an entry does not skip the next one, dropping any listener
        // of the same concrete class before adding the new one.
        for (int i = queryListeners.size() - 1; i >= 0; i--) {
            if (queryListeners.get(i).getClass() == listener.getClass()) {
                queryListeners.remove(i);
            }
        }
        queryListeners.add(listener);
    }

    /** Keeps the language the service reports for this device under the given key. */
    public static void applyServerLanguage(String language, String key, Activity activity) {
        // A null or empty language leaves the stored value unchanged.
        if (language != null && !language.isEmpty()) {
            putImmortalString(key, language);
        }
    }

    /** A purchase or a change that the lists must reload for. */
    public static boolean isRefreshPending() {
        return refreshPending;
    }

    public static void setRefreshPending(boolean value) {
        refreshPending = value;
    }

    /** Rows from the end of a list at which the next page is loaded. */
    public static int getVisibleThreshold() {
        // Fixed at five rows regardless of the list or its page size.
        return 5;
    }

    public static boolean isRewardAdEnabled() {
        // Reads the InterstitialAdsEnabled config value copied by applyRemoteConfig.
        return DefaultConfig.interstitialAdsEnabled;
    }

    /** Ads are shown to users without a VIP subscription when the config enables them. */
    public static boolean userHasAds() {
        // Checks only the InterstitialAdsAppOpen config value and whether a language switch is
        // under way; no subscription state is read here.
        return DefaultConfig.interstitialAdsAppOpen && !isLanguageSwitching;
    }

    public static boolean isVerificationDisabled() {
        // The inverse of DefaultConfig.SMSVerificationFlag.
        return !DefaultConfig.SMSVerificationFlag;
    }

    /** The account's email (or phone) has been verified. */
    public static boolean isUserFlagSet(ParseUser user) {
        // A null user is false; otherwise either the emailVerified field or the User.verified
        // field being true is enough.
        return user != null && (user.getBoolean("emailVerified") || user.getBoolean(User.verified));
    }

    public static boolean isValidPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }
        // A missing '+' is added so libphonenumber, given no default region, reads the leading
        // digits as the country code; numbers that cannot be parsed are reported as invalid.
        String number = phone.trim().startsWith("+") ? phone.trim() : "+" + phone.trim();
        try {
            com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse(number, null));
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            return false;
        }
    }

    /**
     * Navigation is left to the normal flow when the launch carries no link; with a link the
     * caller schedules a fallback navigation.
     */
    public static boolean isNavigationHandled(Activity activity) {
        // True when the activity has no intent or its intent has no data URI.
        return activity.getIntent() == null || activity.getIntent().getData() == null;
    }

    public static void setCurrentActivity(Activity activity) {
        // A plain static reference; it keeps the activity reachable until it is replaced.
        currentActivity = activity;
    }

    /** Keeps the signed-up user's id and email for the next start. */
    public static void saveUser(ParseUser user, boolean isNewUser) {
        if (user == null) {
            return;
        }
        // A null user stores nothing; the new-user flag goes under the literal key
        // "saved_user_new".
        putPreferenceString(Constants.USER_ID, user.getObjectId());
        putPreferenceString(Constants.EMAIL, user.getEmail());
        putPreferenceBoolean("saved_user_new", isNewUser);
    }

    /** Saves the account's language, then restarts the app in it. */
    public static void switchUserLanguage(Activity activity, ParseUser user, int languageId, String analyticsToken) {
        // Logs through Log.info with the analytics token, then takes the country code from the
        // user itself before saving and restarting.
        Log.info("Language", "switching the app language to " + languageId, analyticsToken);
        saveUserLanguage(user, languageId, user != null ? user.getString(User.COUNTRY_CODE) : null);
        switchLanguageAndRestart(languageId, activity);
    }

    /** The home screen of the account's kind, on a new task. */
    public static void startMainActivity(Activity activity) {
        // A logged-in user with a professional pointer goes to ProfHomePageActivity, everyone else
        // to NewHomePageActivity, on a cleared task.
        Class<?> home = ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL) != null
                ? com.lanlelor.android.basirly.ProfHomePageActivity.class : com.lanlelor.android.basirly.NewHomePageActivity.class;
        Intent intent = new Intent(activity, home);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Builds the Parse client from timeouts saved by an earlier applyRemoteConfig: any value of 0
     * or less falls back to 10000 ms, or to 4 retries, so a first install gets 10 s connect, read
     * and write timeouts. The call timeout is passed as stored, and 0 means no call limit in
     * OkHttp.
     */
    public void initParse() {
        int connectTimeout = getImmortalInt("ParseConnectTimeout") > 0 ? getImmortalInt("ParseConnectTimeout") : 10000;
        int readTimeout = getImmortalInt("ParseReadTimeout") > 0 ? getImmortalInt("ParseReadTimeout") : 10000;
        int writeTimeout = getImmortalInt("ParseWriteTimeout") > 0 ? getImmortalInt("ParseWriteTimeout") : 10000;
        int maxRetries = getImmortalInt("ParseMaxRetries") > 0 ? getImmortalInt("ParseMaxRetries") : 4;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long callTimeout = getImmortalInt("ParseCallTimeout");
        TimeUnit unit = TimeUnit.MILLISECONDS;
        clientBuilder.callTimeout(callTimeout, unit).connectTimeout(connectTimeout, unit).readTimeout(readTimeout, unit).writeTimeout(writeTimeout, unit);
        Parse.Configuration.Builder configBuilder = new Parse.Configuration.Builder(appContext);
        configBuilder.maxRetries(maxRetries).clientBuilder(clientBuilder);
        // Each credential is the concatenation of two native halves, and the server is the stored
        // API URL that onCreate seeded before this call.
        configBuilder.applicationId(pakP1() + pakP2()).clientKey(pasP1() + pasP2()).server(getApiUrl());
        Parse.initialize(configBuilder.build());
        // Refreshes the installation without syncing channels, then fetches config with no direct
        // listener, so only registered QueryListeners hear of it.
        refreshInstallation(false);
        fetchConfig(null);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Re-applies the stored language's locale to the application context so the app keeps its
        // chosen language after a system configuration change.
        applyLocale(getLanguageLocaleValue(getCurrentLanguageId()), appContext);
        Log.debug("", "the configuration has changed " + getCurrentLanguageId());
    }

    @Override
    public void onCreate() {
        // Order matters: appContext first, because every preference helper needs it; the URLs
        // before initParse reads getApiUrl; the observables before Parse and OneSignal start
        // calling back; and initOneSignal before initParse.
        super.onCreate();
        appContext = getApplicationContext();
        // Recomputed now that appContext is set; the values from class loading used the 666
        // fallback version code.
        serviceUrlKey = "MMPC" + getVersionCode();
        fallbackServiceUrlKey = "FMPC" + getVersionCode();
        TokProxyUtils.Companion.ensureInstance();
        CallAudioManager.Companion.init(appContext);
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        SessionActivity.sessionIdle = true;
        // Seeds each URL only when nothing is stored yet, so a value saved through the setters
        // persists across launches.
        if (getApiUrl().isEmpty()) {
            setApiUrl(apiL());
        }
        if (getServiceUrl().isEmpty()) {
            setServiceUrl(getString(R.string.service_url));
        }
        if (getFallbackServiceUrl().isEmpty()) {
            setFallbackApiUrl(getString(R.string.fallback_service_url));
        }
        isEnglishApp = appContext.getResources().getBoolean(R.bool.is_app_english);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        loadLanguageOrder();
        appDisplayName = appContext.getResources().getString(R.string.real_future_gazing_n_with_real_psychics);
        // Applies the stored or device-derived language before any observable or SDK callback can
        // read resources.
        applyLocale(getLanguageLocaleValue(getCurrentLanguageId()), appContext);
        finishAffinityObservable = new FinishAffinityObservable();
        notificationObservable = new PushObservable();
        pushCallbackObservable = new PushObservable();
        phoneCallObservable = new PhoneCallObservable();
        smsObservable = new SMSObservable();
        languageObservable = new LanguageObservable();
        notificationActionObservable = new NotificationActionObservable();
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Branch.getAutoInstance(this).disableTracking(false);
        initDecimalFormat();
        MyParseBroadCastReceiver.init(appContext);
        CallNotificationUtils.createNotificationChannels(appContext);
        registerSessionLifecycle(this);
        TimeUtils.INSTANCE.init();
        HttpCacheUtils.INSTANCE.installHttpCache(appContext);
        initOneSignal();
        initParse();
        new NetworkChangeReceiver().register(appContext);
    }
}
