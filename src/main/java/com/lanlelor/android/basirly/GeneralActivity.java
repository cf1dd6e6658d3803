/*
 * Gives every screen shared services and shared state. onCreate builds the loader and the billing
 * helper, which stays null when billing cannot start. onResume and startSession call empty hooks
 * that subclasses fill in. Failed Parse calls go through handleParseError, which picks one of the
 * OK popups. Call state lives in static fields read by every screen: showVideoCall sets it,
 * hideVideoLayout and cleanUpCall clear it, and setAudioSetitngs must be paired with
 * setPreviousAudioSettings so the audio mode is put back. Every logout path ends in
 * logOutAllServices.
 */
package com.lanlelor.android.basirly;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dordanor.management.DordaNorManager;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.database.Installation;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyBillingUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NotificationUtils;
import com.lanlelor.android.widgets.Loader;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.stripe.android.paymentsheet.PaymentSheet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base of most screens: the loader, the shared popups (errors, blocked, login expired), logout,
 * deep-link routing, the audio routing of calls and media, and the call state shared by all
 * screens (the "return to call" bar).
 */
public abstract class GeneralActivity extends AnalyticsActivity implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * onRequestPermissionsResult matches this request code to tell that the answer is for the
     * notification permission.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1801;

    /**
     * Kind of the current call: 0 voice (OpenTok), 1 video (user side), 2 voice (SIP), 3 video
     * (professional side).
     */
    public static int callType = -1;
    /**
     * These flags are static, so they survive moving between screens. showVideoCall sets them, and
     * hideVideoLayout and clearSessionState clear them.
     */
    public static boolean videoCallActive = false;
    public static boolean callInProgress = false;
    /** True while a notification progress dialog is up. */
    public static boolean notificationPending = false;
    /** The "return to call" bar of the screen in front, hidden when the call ends. */
    public static View videoLayout;
    public static View returnToVideo;

    /**
     * These hold the audio state from before the first setAudioSetitngs. audioSettingsSaved guards
     * them, so later calls cannot overwrite them with call audio.
     */
    private static int previousAudioMode = AudioManager.MODE_NORMAL;
    private static boolean previousSpeakerOn = false;
    private static boolean audioSettingsSaved = false;

    /**
     * Built in onCreate. Subclasses must test billingUtils for null before using it.
     */
    public Loader loader;
    public MyBillingUtils billingUtils;
    protected View backButton;
    /** False only while the notification permission dialog is waiting for an answer. */
    protected boolean notificationsChecked = true;
    /**
     * Kept per screen, unlike the static call flags.
     */
    private boolean callConnected = false;
    /** Set while the screen is being re-created for a language change; cleared once it is. */
    protected boolean restartPending = false;

    /**
     * The shared value of the live-user hash (SessionActivity); it is hidden in the native
     * library.
     */
    public static String mps() {
        return MyUtility.mpSec();
    }

    /**
     * The token the validateEmailAddress cloud function expects with an email; a setting the
     * backend shares.
     */
    public static String emailS() {
        return MyUtility.appContext.getString(R.string.email_validation_token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is built before any subclass code that follows super.onCreate, so subclasses
        // can use it in their own onCreate.
        loader = new Loader(this);
        try {
            // This screen is passed for every argument, as the activity and as its billing
            // listeners. The empty billing methods below therefore run unless a screen overrides
            // them.
            billingUtils = new MyBillingUtils(this, this, this);
        } catch (RuntimeException e) {
            // Without Play services there is no billing; the screens test for a null helper.
            billingUtils = null;
            Log.error("Billing", "billing not available: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // A loader left showing by a pending request is hidden before the screen is destroyed.
        if (loader != null)
            loader.hide();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageShown runs on every resume, including the first one after onCreate.
        onPageShown();
    }

    @Override
    public void startSession() {
        // After the base session starts, the foreground hook runs before the tab refresh.
        super.startSession();
        onForeground();
        onRefreshTabs();
    }

    /**
     * Called each time the app comes back to the foreground on this screen.
     */
    protected void onForeground() {
    }

    /**
     * Called each time this screen is shown; screens with live lists refresh them here.
     */
    public void onPageShown() {
    }

    /**
     * Called when the app comes back to the foreground; screens with tabs refresh those that
     * pushes marked stale meanwhile.
     */
    public void onRefreshTabs() {
    }

    public int getAdLayoutId() {
        return 0;
    }

    public Loader getLoader() {
        return loader;
    }

    // ---- identifiers passed to the logs, the backend and the analytics ----

    public String getAnalyticsToken() {
        // Falls back to the getOpenUdid device id when analytics or its token is missing.
        if (analytics != null && analytics.getToken() != null)
            return analytics.getToken();
        return MyUtility.getOpenUdid();
    }

    public String getDeviceIdentifier() {
        return MyUtility.getOpenUdid();
    }

    public String getActivityContext() {
        return getAnalyticsToken();
    }

    public String getLogContext() {
        return getAnalyticsToken();
    }

    public String updateLogEvent() {
        return getAnalyticsToken();
    }

    // ---- billing (SubscribeActivity and the stores override these) ----

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
    }

    // ---- back button ----

    /**
     * Finds the screen's back button (R.id.back_button); callers set its listener themselves.
     */
    protected void initializeBackButton() {
        backButton = findViewById(R.id.back_button);
    }

    /**
     * The back button, when the layout has one, closes the screen.
     */
    protected void setupBackButton() {
        initializeBackButton();
        if (backButton != null) {
            backButton.setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    finish();
                }
            });
        }
    }

    // ---- permissions ----

    /**
     * Asks for the notification permission (Android 13 and later) once it is missing;
     * notificationsChecked stays false until the answer arrives.
     */
    public void checkNotificationPermission() {
        // Below API 33 the permission is not a runtime one, so it counts as already checked.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationsChecked = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        } else {
            notificationsChecked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // Any answer, granted or denied, marks the check done and starts the link session that
            // was waiting for it.
            notificationsChecked = true;
            initBranchSession();
        }
    }

    /**
     * Screens that read Branch links start their session here (DeepLinkActivity).
     */
    protected void initBranchSession() {
    }

    // ---- deep links ----

    /**
     * Opens the screen a Branch link names in its GoTo value (an activity of this app, by class
     * name); the value is used once. An empty or unknown value leaves the user where they are.
     */
    public void handleDeepLink() {
        String goTo = Constants.DeepLinkGoTo;
        // The value is cleared before the checks, so it is used at most once, even when nobody is
        // logged in.
        Constants.DeepLinkGoTo = "";
        if (goTo == null || goTo.isEmpty() || ParseUser.getCurrentUser() == null)
            return;
        // Example: GoTo "Settings" becomes SettingsActivity, while "SettingsActivity" stays as it
        // is. The class is looked up in the package of the running screen's class.
        String name = goTo.endsWith("Activity") ? goTo : goTo + "Activity";
        Intent intent = new Intent();
        intent.setClassName(this, getClass().getPackage().getName() + "." + name);
        // resolveActivity returns null for a name the app does not declare, so an unknown value is
        // only logged and never passed to startActivity.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Log.debug("DEEP_LINKING", "No screen for GoTo " + goTo);
        }
    }

    // ---- login and logout ----

    /**
     * Links this installation (and its push subscription) to the logged-in user.
     */
    public void saveTokenToUser() {
        if (ParseUser.getCurrentUser() == null)
            return;
        HashMap<String, Object> params = new HashMap<>();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        params.put("installationId", installation.getInstallationId());
        // The push subscription id is sent only when the installation has one.
        if (installation.getString(Installation.PUSH_SUBSCRIPTION_ID) != null)
            params.put("pushSubscriptionId", installation.getString(Installation.PUSH_SUBSCRIPTION_ID));
        ParseCloud.callFunctionInBackground("saveTokenToUser", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null)
                    ClientErrorLogUtils.logError(e);
            }
        });
    }

    /**
     * Stores the analytics token on this installation (field f) when it has none yet.
     */
    public void saveInstallationToken() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Runs at most once per installation; a value already in the field is never replaced.
        if (installation == null || installation.has(Installation.f))
            return;
        String token = analytics != null ? analytics.getToken() : null;
        // Nothing is stored until analytics has a non-empty token. A save error caused by an
        // expired session shows the login-expired popup.
        if (token != null && !token.isEmpty()) {
            installation.put(Installation.f, token);
            installation.saveInBackground(e -> {
                if (e != null)
                    handleSessionError(e);
            });
        }
    }

    /**
     * Records a login: the user's last-login fields and a login-history row.
     */
    public void updateLastLogin(String deviceIdentifier) {
        Log.debug("Login", "updating the last login of " + deviceIdentifier);
        updateParseUserLastLogin();
        saveLiveUserObject();
    }

    public void onUserLoggedIn() {
        updateLastLogin(getDeviceIdentifier());
    }

    public void onLoginSucceeded() {
        updateLastLogin(getDeviceIdentifier());
    }

    /**
     * A fresh login counts as a live user, and the home screen it opens is not locked again.
     */
    public void onLoginFinished() {
        registerLiveUserSession(analyticsManager);
        skipLockCheck = true;
    }

    /**
     * Drops what a previous session left in memory before a new user's home opens.
     */
    public void clearSessionState() {
        // These static flags belong to the process, not to a screen, so a logout does not reset
        // them by itself.
        LockScreenActivity.locked = false;
        callInProgress = false;
        videoCallActive = false;
        notificationPending = false;
    }

    /**
     * Ends the session everywhere on this device: Parse, the saved payment customer
     * and the per-user preferences (the language and the "immortal" settings stay).
     */
    public static void logOutAllServices() {
        // The user is read before logOut so the background fetch below can compare against it.
        ParseUser user = ParseUser.getCurrentUser();
        ParseUser.logOut();
        // A save of this user still under way (the last login, saved at login) makes Parse store
        // it as the current user again when it ends; the fetch runs after it: log out again then.
        if (user != null)
            user.fetchInBackground((object, e) -> {
                // The comparison is by reference: the user is logged out again only if that same
                // object became current again.
                if (ParseUser.getCurrentUser() == user)
                    ParseUser.logOut();
            });
        Context context = MyUtility.appContext;
        if (context != null) {
            PaymentSheet.Companion.resetCustomer(context);
            String languageId = MyUtility.getPreferenceString(Constants.LANGUAGE_ID);
            // The preferences file is emptied and only the language id is written back. commit
            // writes synchronously, so a restart right after sees the cleared file.
            SharedPreferences.Editor editor = context.getSharedPreferences("Basserly_Preferences", Context.MODE_PRIVATE).edit();
            editor.clear();
            if (languageId != null)
                editor.putString(Constants.LANGUAGE_ID, languageId);
            editor.commit();
        }
    }

    public void logout() {
        logOutAllServices();
    }

    /**
     * Unlinks this installation from the user on the server, logs out of every service and
     * restarts at the splash screen. The local logout happens whether or not the server answers.
     */
    public static void logOut2(final Activity activity, final Loader loader) {
        if (loader != null)
            loader.show();
        HashMap<String, Object> params = new HashMap<>();
        // The installation id tells the backend which device to unlink.
        params.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        ParseCloud.callFunctionInBackground("logOut2", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null)
                    Log.error("Logout", "logOut2 failed: " + e.getMessage());
                if (loader != null)
                    loader.hide();
                // Runs in the callback whether or not e is set, after the loader is hidden.
                logOutAllServices();
                if (activity != null)
                    MyUtility.restartApp(activity);
            }
        });
    }

    /**
     * As above, also removing this device from the live users first.
     */
    public static void logOut2(final Activity activity, DordaNorManager analyticsManager) {
        Loader loader = null;
        // Only a SessionActivity removes its live-user entry. The loader is taken from a
        // GeneralActivity; otherwise the overload runs without one.
        if (activity instanceof SessionActivity)
            ((SessionActivity) activity).removeLiveUserSession(analyticsManager);
        if (activity instanceof GeneralActivity)
            loader = ((GeneralActivity) activity).loader;
        logOut2(activity, loader);
    }

    public static void logoutUser(Activity activity, Loader loader) {
        logOut2(activity, loader);
    }

    // ---- profile ----

    public static Intent getEditProfileIntent(Context context) {
        return new Intent(context, EditProfileActivityNew.class);
    }

    public static Intent createEditProfileIntent(Context context) {
        return getEditProfileIntent(context);
    }

    public static void hideKeyboard(Activity activity) {
        MyUtility.hideKeyboard(activity);
    }

    // ---- popups ----

    private static void showOkPopup(final Activity activity, CharSequence text, final Runnable onOk) {
        // A null or finishing activity gets no popup, and its onOk never runs.
        if (activity == null || activity.isFinishing())
            return;
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(text);
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                if (onOk != null)
                    onOk.run();
            }
        });
        popup.show();
    }

    /**
     * A blocked account is told so and logged out; it cannot go on.
     */
    public static void showBlockedUserDialog(final Activity activity, final Loader loader) {
        if (loader != null)
            loader.hide();
        // The logout runs only once OK is tapped.
        showOkPopup(activity, activity.getString(R.string.blocked_user_message), () -> logOut2(activity, loader));
    }

    /**
     * A black-listed device can't use the app: the message closes it.
     */
    public static void showBlackListedPopup(final Activity activity, final Loader loader) {
        if (loader != null)
            loader.hide();
        // finishAffinity closes this screen and the ones below it in the task.
        showOkPopup(activity, activity.getString(R.string.black_listed_device), activity::finishAffinity);
    }

    public static void showNotAuthorizedPopup(final Activity activity, final Loader loader) {
        if (loader != null)
            loader.hide();
        showOkPopup(activity, activity.getString(R.string.not_authorized), null);
    }

    public void showMessagePopup(String message) {
        showOkPopup(this, message, null);
    }

    /**
     * The code limit message; buttonText null means OK.
     */
    public void showCodeLimitPopup(String message, String buttonText, Runnable onOk) {
        if (isFinishing())
            return;
        final Popup popup = new Popup(this);
        popup.setPopupTitle(message);
        popup.setRightButtonText(buttonText != null ? buttonText : getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                if (onOk != null)
                    onOk.run();
            }
        });
        popup.show();
    }

    public void showGenericErrorPopup() {
        if (loader != null)
            loader.hide();
        showOkPopup(this, getString(R.string.something_went_wrong), null);
    }

    public void showErrorPopup() {
        showGenericErrorPopup();
    }

    /**
     * The message of an app error code (Errors).
     */
    public void showErrorPopup(int errorCode) {
        if (loader != null)
            loader.hide();
        showOkPopup(this, ErrorUtil.getErrorMessage(errorCode, this), null);
    }

    public void showNoInternetPopup() {
        if (loader != null)
            loader.hide();
        showOkPopup(this, getString(R.string.no_internet), null);
    }

    /**
     * The app language is no longer served: the user is asked to pick another; with
     * finishActivity the screen closes after.
     */
    public void showLanguageNotSupportedPopup(final boolean finishActivity) {
        if (loader != null)
            loader.hide();
        showOkPopup(this, getString(R.string.language_not_supported), finishActivity ? this::finish : null);
    }

    /**
     * The session is no longer valid: logs out and restarts at the splash screen.
     */
    public void showLoginExpiredPopup() {
        if (loader != null)
            loader.hide();
        // The logout and restart wait for OK, so the user sees the message first.
        showOkPopup(this, getString(R.string.login_expired), () -> {
            logOutAllServices();
            MyUtility.restartApp(GeneralActivity.this);
        });
    }

    /**
     * Returns true when the error was an expired session (and the login-expired popup is shown).
     */
    public boolean handleSessionError(ParseException e) {
        // Only INVALID_SESSION_TOKEN counts; a null error returns false.
        if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            showLoginExpiredPopup();
            return true;
        }
        return false;
    }

    /**
     * The common answer to a failed Parse call: expired session, no connection, a language the
     * backend no longer serves, or the generic error (logged).
     */
    public void handleParseError(ParseException e) {
        if (loader != null)
            loader.hide();
        // A null error still tells the user that something went wrong.
        if (e == null) {
            showGenericErrorPopup();
            return;
        }
        // Order matters: an expired session is handled before the connection check, and only an
        // unrecognised error is logged.
        if (handleSessionError(e))
            return;
        if (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.TIMEOUT) {
            showNoInternetPopup();
        } else if (e.getCode() == ParseException.SCRIPT_ERROR
                && String.valueOf(Errors.LanguageChanged.getCode()).equals(e.getMessage())) {
            // Reached when a cloud script error's message is exactly the number of
            // Errors.LanguageChanged's code; the screen stays open afterwards.
            showLanguageNotSupportedPopup(false);
        } else {
            ClientErrorLogUtils.logError(e);
            showGenericErrorPopup();
        }
    }

    // ---- calls and audio ----

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Media of voice replies: the speaker, or the earpiece (in-communication mode) when the phone
     * is held to the ear.
     */
    public void setSpeakerPhoneForMedia(boolean speakerOn) {
        AudioManager audioManager = getAudioManager();
        // getSystemService can return null, and the audio is then left alone.
        if (audioManager == null)
            return;
        if (speakerOn) {
            // Normal mode with the speaker on plays through the loudspeaker. In-communication mode
            // with the speaker off routes the sound to the earpiece.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Saves the current audio mode and speaker state and switches to call audio.
     */
    public void setAudioSetitngs() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null)
            return;
        // The state is saved only on the first call after a restore, so a second call during a
        // call does not save call audio as the state to restore.
        if (!audioSettingsSaved) {
            previousAudioMode = audioManager.getMode();
            previousSpeakerOn = audioManager.isSpeakerphoneOn();
            audioSettingsSaved = true;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setSpeakerPhone(boolean speakerOn) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null)
            audioManager.setSpeakerphoneOn(speakerOn);
    }

    /**
     * Puts back the audio mode and speaker state saved by setAudioSetitngs.
     */
    public static void setPreviousAudioSettings() {
        // There is nothing to restore when no state was saved or the application context is not
        // set. The flag is reset after restoring, so the next setAudioSetitngs saves afresh.
        if (!audioSettingsSaved || MyUtility.appContext == null)
            return;
        AudioManager audioManager = (AudioManager) MyUtility.appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(previousAudioMode);
            audioManager.setSpeakerphoneOn(previousSpeakerOn);
        }
        audioSettingsSaved = false;
    }

    /**
     * Coming back from a call is not a return from the background: the next start skips the
     * lock check once.
     */
    public void handleBiometricProtection() {
        skipLockCheck = true;
    }

    /**
     * Marks a call of the given kind as running, so other screens show the "return to call" bar.
     */
    public void showVideoCall(int type) {
        // callType takes the codes listed on its field.
        callType = type;
        videoCallActive = true;
        callInProgress = true;
        // videoLayout is the bar of whichever screen set it last; null means no screen has
        // registered one.
        if (videoLayout != null)
            videoLayout.setVisibility(View.VISIBLE);
    }

    public void hideVideoLayout() {
        // The flags are cleared whether or not a bar view is registered.
        videoCallActive = false;
        callInProgress = false;
        if (videoLayout != null)
            videoLayout.setVisibility(View.GONE);
        if (returnToVideo != null)
            returnToVideo.setVisibility(View.GONE);
    }

    public void cleanUpCall() {
        // Order: the flags and the bar first, then the audio is put back, then the call
        // notification is removed.
        hideVideoLayout();
        setPreviousAudioSettings();
        NotificationUtils.removeCallNotification();
    }

    public void setCallConnected(boolean connected) {
        callConnected = connected;
    }

    public boolean isCallConnected() {
        return callConnected;
    }

    public static boolean isExpired(Date date) {
        // A null date is never expired, and neither is a date equal to now, since before is
        // strict.
        return date != null && date.before(new Date());
    }

    /**
     * The device is already in a phone call: the call can't be answered here.
     */
    public void handleActiveCall() {
        showOkPopup(this, getString(R.string.receiving_phone_call), this::finish);
    }

    /**
     * A call screen opened without what it needs starts the app again.
     */
    public void restartToSplash() {
        // finish also closes this screen once the restart has been launched.
        MyUtility.restartApp(this);
        finish();
    }
}
