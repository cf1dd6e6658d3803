/*
 * Runs the launch screen: it waits for several independent signals and then routes the signed-in
 * user to the right next screen. Analytics configurations (ConfigurationsLoaded), the view model's
 * batch of API results (onResultsLoaded), the Branch session callback and, for push launches, the
 * push observable each set a ready flag and call tryProceed. tryProceed runs handleApiResults only
 * once every required flag is set. Navigation is posted on handler as proceedRunnable, which calls
 * openLoginOrHome. The routes chosen there, in routeLoggedInUser and in scheduleNavigation are
 * stored in the nextIntent field and started through launchNextIntent, optionally behind a reward
 * ad. The blocked flag is set by the ending dialogs, by onStop and by launchRunnable, and is
 * cleared only in onStart; while it holds, result handling and launches stop.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dordanor.classes.Analytics;
import com.dordanor.classes.AnalyticsLoaded;
import com.dordanor.classes.LoadingConfigurations;
import com.dordanor.classes.MPConfigurations;
import com.dordanor.classes.OpenUDID_manager;
import com.dordanor.management.DordaNorManager;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.fragments.ProfessionalDashboardFragment;
import com.lanlelor.android.model.SplashViewModel;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Installation;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.BiometricUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PushObservable;
import com.lanlelor.android.utils.RewardAdUtils;
import com.lanlelor.android.utils.pushhandler.PushDeepLinkHandler;
import com.lanlelor.android.utils.pushhandler.PushHandler;
import com.lanlelor.android.widgets.InitialLanguageChoice;
import com.lanlelor.android.widgets.Loader;
import com.lanlelor.android.widgets.Popup;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.stripe.android.paymentsheet.PaymentSheet;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lanlelor.android.raw.MpLanguages.Arabic;
import static com.lanlelor.android.raw.MpLanguages.English;
import static com.lanlelor.android.raw.MpLanguages.French;
import static com.lanlelor.android.raw.MpLanguages.Portuguese;
import static com.lanlelor.android.raw.MpLanguages.Spanish;
import static com.lanlelor.android.raw.MpLanguages.Turkey;

/**
 * Acts as its own configuration listener, analytics-load listener and push observer, so callbacks
 * from the analytics manager and the push observable land on this instance and feed the shared
 * ready flags.
 */
public class Splash extends SessionActivity implements LoadingConfigurations, AnalyticsLoaded, Observer {

    /**
     * Main-looper handler that carries proceedRunnable. onStop and launchRunnable clear every
     * callback and message on it, so a pending navigation does not fire after the screen stops or
     * has launched.
     */
    private Handler handler;

    /**
     * Copy of the view model's result map, keyed by table names such as DatabaseTables.users and
     * by call names such as ParseConfig. It is set before resultsReady, so handleApiResults can
     * read it once the gate opens.
     */
    private HashMap results;
    private SplashViewModel viewModel;
    private Runnable proceedRunnable;
    private Popup popup;
    private boolean configurationsLoaded = false;
    private boolean minorVersionChanged = false;

    /**
     * When true, handleApiResults and launchNextIntent return at once. Dialogs that end the flow,
     * onStop and launchRunnable set it, and only onStart clears it.
     */
    private boolean blocked = false;
    /**
     * True between onStart and onStop; the no-internet and network error dialogs are shown only
     * while it holds.
     */
    private boolean visible = false;
    /**
     * Set by onStop, so the next startAnalyticsSessions also schedules a fallback navigation
     * before clearing it.
     */
    private boolean needsSessionRestart = false;
    /**
     * Records that a language exists, either read from storage in onCreate or set by a tap in
     * chooseLanguage; handleApiResults schedules navigation only when it is true.
     */
    private boolean languageChosen = false;
    /**
     * deepLinkReady, resultsReady and pushReceived are the ready flags tryProceed checks alongside
     * configurationsLoaded.
     */
    private boolean deepLinkReady = false;
    private boolean resultsReady = false;
    private boolean pushReceived = false;
    /**
     * Both come from intent extras in onCreate. fromAppRestart skips the biometric branch and
     * makes onStart re-initialise Branch; fromPush makes tryProceed also wait for the push
     * payload.
     */
    private boolean fromAppRestart = false;
    private boolean fromPush = false;
    private ImageView splashImage;
    private ViewGroup choiceLayout;
    private View languageLayout;
    private TextView languageDesc;
    private InitialLanguageChoice arabicChoice;
    private InitialLanguageChoice englishChoice;
    private InitialLanguageChoice turkeyChoice;
    private InitialLanguageChoice portugueseChoice;
    private InitialLanguageChoice spanishChoice;
    private InitialLanguageChoice frenchChoice;
    private ProgressBar loader;

    private MPConfigurations configurations;

    private DordaNorManager analyticsManager;

    private Analytics analytics;
    /**
     * Fires once, 15 seconds after onCreate, to set timedOut and launch any intent already chosen
     * without waiting for a reward ad.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Drops the intent's data when it is an app-scheme link, so a launch from recents does not
     * hand the same deep link to the Branch init, which reads getIntent().getData(). Other URIs
     * are kept.
     */
    private void clearDeepLinkUri() {
        Uri uri = getIntent().getData();
        Log.debug("URI", "the uri is " + uri);
        if (uri != null && uri.toString().startsWith("basirly://")) {
            getIntent().setData(null);

        }
    }
    /**
     * A tap passes through DegradeAlphaTouchListener first and then commits the given language.
     */
    private void setLanguageTouchListener(View languageChoice, MpLanguages language) {
        languageChoice.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                chooseLanguage(language);
            }
        });
    }
    /**
     * Styles the title from the first entry of MyUtility.languages. Arabic gets its own font asset
     * and the larger Arabic text size; every other first language gets the other font. With a null
     * or empty list, the text keeps its layout style.
     */
    private void applyLanguageFont() {
        if(MyUtility.languages != null && MyUtility.languages.size() > 0) {

            MpLanguages mostCommonLang = (MpLanguages) MyUtility.languages.get(0);
            String fontPath = mostCommonLang == Arabic ? "fonts/GE Dinar One Bold.otf" : "fonts/Redressed.ttf";

            if(mostCommonLang == Arabic)
                languageDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.initial_language_text_size_ar));
            Typeface font = Typeface.createFromAsset(getAssets(), fontPath);
            languageDesc.setTypeface(font);
        }
    }

    /**
     * Makes the chooser visible. Each of Arabic, English, Portuguese, Spanish and Turkey gets a
     * tap listener and becomes visible only when its code occurs in the string form of
     * DefaultConfig.availableLanguages; the test is a substring search on that string.
     */
    private void showLanguageChoices() {
        languageLayout.setVisibility(View.VISIBLE);
        if(DefaultConfig.availableLanguages.toString().contains(Arabic.getCode())) {
            setLanguageTouchListener(arabicChoice, Arabic);
            arabicChoice.setVisibility(View.VISIBLE);
        }
        if(DefaultConfig.availableLanguages.toString().contains(English.getCode())){
            setLanguageTouchListener(englishChoice, English);
            englishChoice.setVisibility(View.VISIBLE);
        }
        if(DefaultConfig.availableLanguages.toString().contains(Portuguese.getCode())){
            setLanguageTouchListener(portugueseChoice, Portuguese);
            portugueseChoice.setVisibility(View.VISIBLE);
        }
        if(DefaultConfig.availableLanguages.toString().contains(Spanish.getCode())){
            setLanguageTouchListener(spanishChoice, Spanish);
            spanishChoice.setVisibility(View.VISIBLE);
        }
        if(DefaultConfig.availableLanguages.toString().contains(Turkey.getCode())){
            setLanguageTouchListener(turkeyChoice, Turkey);
            turkeyChoice.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Static so any activity can show it. Pressing OK stores the given URL through
     * MyUtility.setApiUrl, finishes every activity in the task's affinity and ends the process
     * with status 1. ConfigurationsLoaded shows it when MyUtility.getApiUrl differs from the
     * configured getBAC value.
     */
    public static void showOpenAgainDialog(Activity activity, String url) {

        Popup popup = new Popup(activity);
        popup.setPopupTitle(activity.getString(R.string.open_app_again));
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                MyUtility.setApiUrl(url);
                if (activity != null)
                    activity.finishAffinity();
                System.exit(1);

            }
        });
        popup.show();
    }
    /**
     * With logOut true, the OK button logs the user out through GeneralActivity.logOut2 before
     * dismissing. Both calls in routeLoggedInUser pass true: one for a professional account on
     * builds at or below 500, one for a non-professional account on builds above 500.
     */
    public static void showUpdateDialog(Activity activity, boolean logOut){

        Popup popup = new Popup(activity);
        popup.setPopupTitle(activity.getString(R.string.update_application_for_professional));
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                if (logOut)
                    GeneralActivity.logOut2(activity, new Loader(activity));
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * LiveData observer registered in onCreate. It keeps a shallow copy as results, marks results
     * ready, then re-checks the gate.
     */
    private void onResultsLoaded(java.util.Map results) {
        this.results = new HashMap(results);
        resultsReady = true;
        tryProceed();
    }
    /**
     * Schedules the normal navigation unless MyUtility reports it already handled. The 3000 ms
     * delay applies only on builds at or below 500, because scheduleNavigation uses 100 ms above
     * that.
     */
    protected void maybeScheduleNavigation() {
        boolean uriClear = MyUtility.isNavigationHandled(this);
        if (!uriClear) {
            scheduleNavigation(3000);
        }
    }
    /**
     * Starts the batch of splash API calls for this device id. The answers come back through the
     * LiveData observed in onCreate and reach onResultsLoaded.
     */
    private void requestResults() {
        viewModel.fetchSplashCalls(MyUtility.getOpenUdid());
        startAnalyticsSessions();
    }

    /**
     * After a stop (needsSessionRestart, set by onStop), it first posts a fallback navigation,
     * then restarts the manager's sessions. The flag is cleared on every call, so callers that run
     * this and then requestResults schedule only once.
     */
    private void startAnalyticsSessions() {
        if (needsSessionRestart) {
            scheduleLoginTimeout();
        }
        if (analyticsManager != null) {
            analyticsManager.startAnalyticsSessions();
        }
        needsSessionRestart = false;
    }
    /**
     * Only users who already picked a language get this fallback; on a first run, chooseLanguage
     * drives navigation. On builds above 500 the 30000 ms becomes 100 ms inside
     * scheduleNavigation.
     */
    private void scheduleLoginTimeout() {
        boolean languageSelected = MyUtility.getImmortalBoolean(Constants.LanguageSelected);
        if (languageSelected) {
            scheduleNavigation(30000);
        }
    }
    /**
     * Clearing lockScreenAllowed keeps onStop from finishing this activity while the lock screen
     * covers it. Request code 135 is the one onActivityResult waits for, and that handler sets the
     * flag back.
     */
    private void showLockScreen() {
        lockScreenAllowed = false;
        Intent intent = new Intent(this, LockScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 135);
    }

    /**
     * Storing the LanguageSelected flag first makes handleApiResults stop showing the chooser, and
     * makes later startAppFlow and scheduleLoginTimeout calls post their fallback navigation. The
     * manager is created here only when none exists yet, and the gate is re-checked last.
     */
    private void chooseLanguage(MpLanguages language) {
        languageChosen = true;
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
        if (loader != null)
            loader.setVisibility(View.VISIBLE);

        MyUtility.saveLanguage(String.valueOf(language.getId()), this);
        MyUtility.applyRemoteConfig(ParseConfig.getCurrentConfig());
        MyUtility.updateInstallationLanguage();
        MyUtility.loginUser(ParseUser.getCurrentUser(), false);
        maybeScheduleNavigation();
        if (analyticsManager == null)
            initAnalytics();
        tryProceed();
    }
    /**
     * Reached from every ready signal, so it may run many times; each call after all required
     * flags are true runs handleApiResults again on the UI thread. A standard launch on a build
     * above 500 never waits for Branch, because deepLinkReady is forced true. Example: build 600,
     * non-push launch, configurations and results loaded, Branch not yet back: the check passes.
     * On build 400 the same state waits for branchInitListener.
     */
    public void tryProceed() {
        Log.debug("Splash", "The calls are here: " + configurationsLoaded + " " + deepLinkReady + " " + resultsReady + " " + MyUtility.appStarted);
        if (fromPush) {
            // Launches from a push also wait for the push payload
            if (configurationsLoaded && deepLinkReady && resultsReady && pushReceived)
                runOnUiThread(this::checkResultsForLinkFlow);
        } else {
            if (MyUtility.getVersionCode() > 500) {
                deepLinkReady = true;
            }
            if (configurationsLoaded && deepLinkReady && resultsReady) {
                runOnUiThread(this::checkResultsForStandardFlow);
            }
        }
    }
    /**
     * Checks the batched results in a fixed order. A failed users call ends it with the
     * login-expired dialog. Otherwise ParseConfig decides between the chooser and subscription
     * check or an error dialog, and the bids result is checked last in either case. Returns at
     * once when blocked, so a dialog raised during configuration suppresses all of this.
     */
    private void handleApiResults() {
        if (blocked)
            return;
        if (results.get(DatabaseTables.users) instanceof ApiCallResult.Error) {
            showLoginExpiredDialog();
            return;
        }

        applyProxy();

        // On success, a first-run user sees the chooser with the loader hidden. Navigation comes
        // from here only when a language exists and the subscription call did not fail.
        if (results.get("ParseConfig") instanceof ApiCallResult.Success) {
            boolean languageSelected = MyUtility.getImmortalBoolean(Constants.LanguageSelected);
            if (!languageSelected) {
                showLanguageChoices();
                loader.setVisibility(View.GONE);
            }

            ApiCallResult subscriptionResult = (ApiCallResult) results.get("getActiveSubscriptions");
            // An invalid session token or a validation error from the subscription call means the
            // login expired. Any other error code blocks the flow and offers retry or contact.
            if (subscriptionResult instanceof ApiCallResult.Error) {
                @NonNull ApiCallResult.Error error = (ApiCallResult.Error) subscriptionResult;
                if (error.getException().getCode() == ParseException.INVALID_SESSION_TOKEN
                        || error.getException().getCode() == ParseException.VALIDATION_ERROR) {
                    showLoginExpiredDialog();
                } else {
                    blocked = true;
                    showNetworkErrorDialog(error.getException().getCode());
                }
            } else if (languageChosen) {
                // This is 200 ms on builds at or below 500, and 100 ms above that after the
                // minimum-version check in scheduleNavigation.
                scheduleNavigation(200);
            }
        } else if (results.get("ParseConfig") instanceof ApiCallResult.Error) {
            boolean languageSelected = MyUtility.getImmortalBoolean(Constants.LanguageSelected);
            if (!languageSelected) {
                loader.setVisibility(View.GONE);
            }
            @NonNull ApiCallResult.Error error = (ApiCallResult.Error) results.get("ParseConfig");
            if (error.getException().getCode() == ParseException.INVALID_SESSION_TOKEN) {
                showLoginExpiredDialog();
            } else {
                blocked = true;
                showNetworkErrorDialog(error.getException().getCode());
            }
        }
        // Checked even after an earlier branch showed a dialog; showLoginExpiredDialog ignores a
        // second call while its popup is showing.
        ApiCallResult bidsResult = (ApiCallResult) results.get(DatabaseTables.bids);
        if (bidsResult instanceof ApiCallResult.Error) {
            @NonNull ApiCallResult.Error error = (ApiCallResult.Error) bidsResult;
            if (error.getException() != null && error.getException().getCode() == ParseException.INVALID_SESSION_TOKEN) {
                showLoginExpiredDialog();
            }
        }
    }

    /**
     * Sets OpenForFirstTime once. The Branch callback uses it when the launch did not come from a
     * clicked link, or came from one outside the first session.
     */
    private void markOnboardingShown() {
        if (!MyUtility.getPreferenceBoolean(Constants.OpenForFirstTime)) {
            MyUtility.putPreferenceBoolean(Constants.OpenForFirstTime, true);
        }
    }

    /**
     * Starts Branch only when nobody is signed in or the user has no professional object.
     * Otherwise deepLinkReady is set only by the version rule in tryProceed. reInit serves
     * onNewIntent and app restarts; a fresh init marks the intent with branch_force_new_session
     * and passes its data URI.
     */
    private void initBranchSession(boolean reInit) {
        if (ParseUser.getCurrentUser() == null || ParseUser.getCurrentUser().getParseObject(User.professional) == null) {
            if (reInit) {
                Branch.sessionBuilder(this).withCallback(branchInitListener).reInit();
            } else {
                if (getIntent() != null)
                    getIntent().putExtra("branch_force_new_session", true);
                Branch.sessionBuilder(this).withCallback(branchInitListener).withData(getIntent() != null ? getIntent().getData() : null).init();
            }
        }
    }
    /**
     * Reads the link parameters. A non-empty GoTo value replaces Constants.DeepLinkGoTo. A first
     * session stores first-session data under the device id, while any other clicked session marks
     * the first open done; every clicked link saves its campaign. A JSONException, such as a
     * missing +clicked_branch_link key, and a Branch error are only logged. It then sets
     * deepLinkReady and re-checks the gate, so a failed link still counts as ready.
     */
    private Branch.BranchReferralInitListener branchInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                try {
                    boolean clickedBranchLink = referringParams.getBoolean("+clicked_branch_link");
                    if (clickedBranchLink) {

                        if (referringParams.has("GoTo")) {
                            if (referringParams.getString("GoTo").length() > 0)
                                Constants.DeepLinkGoTo = referringParams.getString("GoTo");
                        }
                        boolean isFirstSession = referringParams.getBoolean("+is_first_session");
                        if (isFirstSession) {
                            String deviceId = OpenUDID_manager.getOpenUDID();
                            BranchCampaignUtils.saveFirstSessionData(deviceId, referringParams);
                        } else {
                            markOnboardingShown();
                        }
                        BranchCampaignUtils.saveCampaign(referringParams);
                    } else
                        markOnboardingShown();
                    Log.debug("BranchConfigTest", "deep link data: " + referringParams.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.debug("BranchConfigTest", "deep link data: " + error.getMessage());
            }
            Log.debug("DEEP_LINKING", "The deep link is " + Constants.DeepLinkGoTo + " and calling activity is: " + Splash.this.getClass().getName());
            deepLinkReady = true;
            tryProceed();
        }
    };
    /**
     * Builds at or below 500 sign in through PhoneSignupActivity, later builds through
     * ProvidersLoginActivity. Also used when an unverified user is logged out.
     */
    public static Class getLoginActivityClass() {
        if (MyUtility.getVersionCode() <= 500)
            return PhoneSignupActivity.class;
        else
            return ProvidersLoginActivity.class;
    }
    /**
     * Body of proceedRunnable. It resets nextIntent first, so a route from an earlier run is not
     * reused, then either routes the signed-in user or opens the login screen.
     */
    private void openLoginOrHome() {
        nextIntent = null;
        if (ParseUser.getCurrentUser() != null) {
            routeLoggedInUser(ParseUser.getCurrentUser());
        } else {
            nextIntent = new Intent(this, getLoginActivityClass());
            launchNextIntent(nextIntent);
        }
    }

    /**
     * A blocked account stops at a dialog with no navigation. A professional account is fetched in
     * the background and routed in its callback. Any other account is routed at once, gated by
     * build number and verification.
     */
    private void routeLoggedInUser(ParseUser user) {
        if (user.getBoolean(User.blocked)) {
            GeneralActivity.showBlockedUserDialog(this, null);
            return;
        }
        if (user.getParseObject(User.professional) != null) {
            user.getParseObject(User.professional).fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject professional, ParseException e) {
                    // The call flags are refreshed from the fetched services array before a route
                    // is chosen, so they are set even when the update dialog follows.
                    if (e == null) {
                        ProfessionalDashboardFragment.updateVoiceCallEnabled(professional.getJSONArray(Professional.services));
                        ProfessionalDashboardFragment.updateVideoCallEnabled(professional.getJSONArray(Professional.services));
                        if (MyUtility.getVersionCode() <= 500) {
                            Splash.showUpdateDialog(Splash.this, true);
                            return;
                        }
                        // When the saved language differs from the current one,
                        // switchUserLanguage takes over the navigation instead of this
                        // activity.
                        if (MyUtility.getLanguageIdFromCode(professional.getString(User.language)) == MyUtility.getCurrentLanguageId()) {
                            // When the languages match, the installation is refreshed with false
                            // before opening the professional home; the non-professional path
                            // below passes true.
                            MyUtility.refreshInstallation(false);
                            nextIntent = new Intent(Splash.this, ProfHomePageActivity.class);
                            launchNextIntent(nextIntent);
                        } else {
                            MyUtility.switchUserLanguage(Splash.this, ParseUser.getCurrentUser(),
                                    MyUtility.getLanguageIdFromCode(professional.getString(User.language)), getAnalyticsToken());
                        }
                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        showLoginExpiredDialog();
                    }
                }
            });
        } else {
            // A customer account on a professional build has to update
            if (MyUtility.getVersionCode() > 500) {
                showUpdateDialog(this, true);
                return;
            }
            // Verification applies unless it is disabled globally or skipped for this user.
            // Example: verification enabled, skipVerification false, verified false, build 400:
            // the user is logged out and sent to PhoneSignupActivity. With verified true, the
            // saved campaign is registered with the analytics token and NewHomePageActivity opens.
            MyUtility.refreshInstallation(true);
            if (!MyUtility.isVerificationDisabled() && !user.getBoolean(User.skipVerification)) {
                if (user.getBoolean(User.verified)) {
                    BranchCampaignUtils.registerSavedRegularCampaign(analytics.getToken());
                    nextIntent = new Intent(this, NewHomePageActivity.class);
                    launchNextIntent(nextIntent);
                } else {
                    ParseUser.logOut();
                    nextIntent = new Intent(this, getLoginActivityClass());
                    launchNextIntent(nextIntent);
                }
            } else {
                BranchCampaignUtils.registerSavedRegularCampaign(analytics.getToken());
                nextIntent = new Intent(this, NewHomePageActivity.class);
                launchNextIntent(nextIntent);
            }
        }
    }

    /**
     * Reuses one popup field. The isShowing check makes repeated calls in one pass show a single
     * dialog, since users, subscriptions and bids can each report an expired session. OK resets
     * the Stripe PaymentSheet customer, logs out and restarts the app.
     */
    private void showLoginExpiredDialog() {
        if (popup == null)
            popup = new Popup(this);
        if (popup.isShowing)
            return;
        popup.setPopupTitle(getString(R.string.login_expired));
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                PaymentSheet.Companion.resetCustomer(Splash.this);
                ParseUser.logOut();
                MyUtility.restartApp(Splash.this);
            }
        });
        popup.show();
    }
    /**
     * On builds above 500 the delay argument is ignored: a build below
     * DefaultConfig.minVersionCode goes to UpdateActivity, and any other build posts
     * proceedRunnable after 100 ms. Example: scheduleNavigation(30000) on build 600 with
     * minVersionCode 550 navigates after 100 ms; on build 400 it waits the full 30 seconds.
     */
    private void scheduleNavigation(long delay) {
        // Builds above 500 first check the minimum supported version
        if (MyUtility.getVersionCode() > 500) {
            if (DefaultConfig.minVersionCode <= MyUtility.getVersionCode())
                handler.postDelayed(proceedRunnable, 100);
            else {
                nextIntent = new Intent(this, UpdateActivity.class);
                launchNextIntent(nextIntent);
            }
        } else
            handler.postDelayed(proceedRunnable, delay);
    }

    /**
     * Creates a new manager on each call and points it at the primary and fallback service URLs,
     * each with the API suffix. It registers this activity so that ConfigurationsLoaded,
     * ConfigurationsError and dataBaseLoaded receive its results.
     */
    private void initAnalytics() {
        analyticsManager = new DordaNorManager(this, this, getString(R.string.app_guid), MyUtility.isDebugFlag);
        analyticsManager.setServiceUrls(MyUtility.getServiceUrl()+ getString(R.string.mp_api_suffix),
                MyUtility.getFallbackServiceUrl() + getString(R.string.mp_api_suffix));
        analyticsManager.setConfigurationsListener(this);
        analyticsManager.setAnalyticsLoadListener(this);
        analyticsManager.setupdateMinorVersion(true);
    }

    /**
     * Starts the analytics side. For users who already picked a language, it also posts a
     * navigation that runs openLoginOrHome whether or not the result gate has opened.
     */
    private void startAppFlow() {
        initAnalytics();
        boolean languageSelected = MyUtility.getImmortalBoolean(Constants.LanguageSelected);
        if (languageSelected) {
            scheduleNavigation(30000);
        }
    }
    /**
     * Push launches and standard launches handle results the same way; only the gate in tryProceed
     * differs.
     */
    private void checkResultsForLinkFlow() {
        handleApiResults();

    }
    private void checkResultsForStandardFlow() {
        handleApiResults();
    }
    /**
     * Opens ContactUsActivity marked as coming from an error, adds the user id when someone is
     * signed in, then finishes. A ParseException is logged and passed with its message, and a
     * String is passed as an MP error. Any other non-null value, such as the Integer code
     * handleApiResults passes, sends the fixed text Error is null. A null error adds no message.
     */
    private void contactSupport(Object error, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        intent.putExtra(Constants.FromErrorExtra, true);
        if (ParseUser.getCurrentUser() != null) {
            intent.putExtra(Constants.UserIdExtra,
                    ParseUser.getCurrentUser().getObjectId());
        }
        if (error != null) {
            if (error instanceof ParseException) {

                ParseException analyticsError = (ParseException) error;
                ClientErrorLogUtils
                        .logError("Error Retrieving Parse Configurations : "
                                + analyticsError.getMessage());
                intent.putExtra(Constants.ErrorMessageExtra, "Parse Error: "
                        + analyticsError.getMessage());
            } else if (error instanceof String) {
                intent.putExtra(Constants.ErrorMessageExtra, "Mp Error: " + error);
            } else {
                intent.putExtra(Constants.ErrorMessageExtra, "Error is null");
            }
        }

        startActivity(intent);
        finish();
    }

    /**
     * Starts the normal flow on the UI thread: analytics, sessions and the result requests, in
     * that order.
     */
    @Override
    public void onBiometricSetupNeeded() {
        super.onBiometricSetupNeeded();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startAppFlow();
                startAnalyticsSessions();
                requestResults();
            }
        });
    }

    /**
     * active is set in onStart and cleared in onStop; launchRequested records that a launch was
     * asked for.
     */
    private boolean active = true, pending = false, launchRequested = false;
    /**
     * Set only by timeoutRunnable; once true, launches skip the reward ad.
     */
    private boolean timedOut = false;
    /**
     * The parameter is not read: launchRunnable uses the nextIntent field, which every caller sets
     * just before. With reward ads on and no timeout, the launch waits for the ad to finish; if no
     * ad is loaded, nothing happens until the 15-second timeout calls this again with timedOut
     * set. Example: no ad loaded at 3 s, so the timeout at 15 s launches the stored intent
     * directly.
     */
    public void launchNextIntent(Intent nextIntent) {
        if (blocked) return;
        launchRequested = true;
        if (MyUtility.isRewardAdEnabled() && !timedOut) {
            if (RewardAdUtils.isAdLoaded()) {
                RewardAdUtils.setOnAdFinished(launchRunnable);
                RewardAdUtils.showAd();
            }
        } else {
            launchRunnable.run();
        }

    }
    /**
     * Sets blocked first, so no later launch or result check runs, then empties the content view.
     * When nextIntent is null it finishes with no new screen. Otherwise it starts the next screen
     * with no animation plus the minorVersionChanged and fromSplash extras, finishes, and clears
     * every pending post so a queued proceedRunnable cannot route again.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            blocked = true;
            FrameLayout layout = findViewById(android.R.id.content);
            layout.removeAllViews();
            Intent nextIntent = Splash.this.nextIntent;
            if (nextIntent == null) {
                finish();
                return;
            }
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            nextIntent.putExtra("minorVersionChanged", minorVersionChanged);
            nextIntent.putExtra("fromSplash", true);
            startActivity(nextIntent);
            finish();
            handler.removeCallbacks(proceedRunnable);
            handler.removeCallbacksAndMessages(null);
        }
    };
    private Intent nextIntent = null;
    /**
     * Cleared while LockScreenActivity is up, so onStop keeps this activity alive; restored in
     * onActivityResult.
     */
    private boolean lockScreenAllowed = true;
    @Override
    public void NewAnalyticsModuleLoaded() {
    }

    @Override
    public void ConfigurationsError(String err, String url) {
        // Only logs the URL and the message. configurationsLoaded stays false, so the gate cannot
        // open from this call.
        ClientErrorLogUtils.logError(url);
        ClientErrorLogUtils
                .logError("Error Retrieving MP Configurations with error: " + err
                        + " and url used: " + url);
    }
    /**
     * Valid configurations need a non-null minor version; otherwise the flow blocks on the
     * no-internet dialog. The checks run in order, and each can block the ones after it: a major
     * version change shows the major update dialog, otherwise maintenance is checked, and then an
     * API URL that differs from getBAC asks to open the app again. configurationsLoaded is set
     * even when blocked, but handleApiResults then returns at once.
     */
    @Override
    public void ConfigurationsLoaded(MPConfigurations configurations,
                                     Boolean minorVersionChanged, String url) {
        if (configurations != null
                && configurations.getMinorVersion() != null) {
            MyUtility.saveInstallationField(url);
            AnalyticsActivity.applyAdFlags(configurations);
            this.configurations = configurations;
            this.configurationsLoaded = true;
            MyUtility.saveCredentials(configurations.getPCR(), configurations.getPCG(), configurations.getPCB());
            MyUtility.applyServerLanguage(configurations.getLanguage(), Constants.ServerLanguage, this);
            Log.debug("", "who is first: configurations are now called " + configurations.getMajorVersion());
            if (MyUtility.checkMajorVersionChanged(this, configurations.getMajorVersion())) {
                blocked = true;
                showMajorUpdateDialog();
            } else
                handleMaintenance(configurations);
            if (!blocked) {
                // Only a matching URL registers the live user session, and only when the manager
                // exists.
                if (!MyUtility.getApiUrl().equals(configurations.getBAC())) {
                    blocked = true;
                    showOpenAgainDialog(this, configurations.getBAC());
                }
                else {
                    if (analyticsManager != null)
                        registerLiveUserSession(analyticsManager);
                }
            }
            // FirstLaunchDone is written once, whether or not the flow was blocked.
            boolean firstTime = MyUtility.getImmortalBoolean(Constants.FirstLaunchDone);
            if (!firstTime) {
                MyUtility.putImmortalBoolean(Constants.FirstLaunchDone, true);
            }
            // On this path, saving the installation token is what calls tryProceed, so a blocked
            // flow does not reach the gate from here.
            if (!blocked) {
                saveInstallationToken();
            }

        } else {
            blocked = true;
            showNoInternetDialog();
        }
    }
    /**
     * Not cancelable, so retry is the only way out; it finishes and restarts the app. The dialog
     * is built only while visible and not finishing, and its message is centred, coloured and
     * padded.
     */
    public void showNoInternetDialog() {
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_internet));
        builder.setPositiveButton(getString(R.string.retry),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                        MyUtility.restartApp(Splash.this);

                    }
                });
        builder.setCancelable(false);
        Dialog alertDialog = null;
        if (!isFinishing() && visible)
            alertDialog = builder.show();
        if (alertDialog != null) {
            TextView errorText = alertDialog
                    .findViewById(android.R.id.message);
            errorText
                    .setTextColor(ContextCompat.getColor(Splash.this, R.color.primary_color));
            errorText.setGravity(Gravity.CENTER_HORIZONTAL);
            int dim = (int) getResources()
                    .getDimension(
                            R.dimen.major_update_text_padding);
            errorText.setPadding(0, dim, 0, dim);

        }
    }
    /**
     * Same dialog as showNoInternetDialog, plus a contact button that hands the error to
     * contactSupport.
     */
    public void showNetworkErrorDialog(Object error) {
        if (isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_internet));
        builder.setPositiveButton(getString(R.string.retry),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                        MyUtility.restartApp(Splash.this);

                    }
                });
        builder.setNegativeButton(getString(R.string.contact_us),
                (dialog, which) -> contactSupport(error, dialog, which));
        builder.setCancelable(false);
        Dialog alertDialog = null;
        if (!isFinishing() && visible)
            alertDialog = builder.show();
        if (alertDialog != null) {
            TextView errorText = alertDialog
                    .findViewById(android.R.id.message);
            errorText
                    .setTextColor(ContextCompat.getColor(Splash.this, R.color.primary_color));
            errorText.setGravity(Gravity.CENTER_HORIZONTAL);
            int dim = (int) getResources()
                    .getDimension(
                            R.dimen.major_update_text_padding);
            errorText.setPadding(0, dim, 0, dim);

        }
    }
    /**
     * Keeps the analytics object whose token is read by saveInstallationToken, getAnalyticsToken
     * and campaign registration, and hands it to the client error log.
     */
    @Override
    public void dataBaseLoaded(Analytics analytics, boolean minorUpdate) {
        this.analytics = analytics;
        ClientErrorLogUtils.setPrimaryAnalytics(analytics);
    }
    /**
     * When the current installation already has field f, the gate is re-checked right away.
     * Otherwise a non-empty analytics token is stored there and saved in the background, and the
     * gate is re-checked only after a successful save. With an empty or null token nothing is
     * saved and no re-check happens here. A null installation finishes the activity.
     */
    private void saveInstallationToken() {
        ParseObject installation = ParseInstallation.getCurrentInstallation();
        if(installation != null) {
            if (installation.has(Installation.f))
                tryProceed();
            else if (analytics.getToken() != null && analytics.getToken().length() > 0) {
                installation.put(Installation.f, analytics.getToken());
                installation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            tryProceed();
                        } else {
                            // An expired session gets the login dialog; any other save error
                            // blocks the flow.
                            if (e.getCode() == ParseException.INVALID_SESSION_TOKEN){
                                showLoginExpiredDialog();
                            } else {
                                blocked = true;
                                showNetworkErrorDialog(e);
                            }
                        }
                    }
                });
            }
        } else
            finish();

    }
    /**
     * Builds at or below 500 read getUnderMaintenance; later builds read getUnderMaintenanceProf.
     * Only the exact texts True and False act. True blocks, sets
     * AnalyticsActivity.timelineAdsReady and shows the maintenance dialog; False clears the flag
     * and dismisses the dialog. Null or any other text changes nothing.
     */
    public void handleMaintenance(MPConfigurations configurations) {
        Log.debug("", "the undermaintenance flag is: " + configurations.getUnderMaintenance());
        if (MyUtility.getVersionCode() <= 500) {
            if (configurations.getUnderMaintenance() != null
                    && configurations.getUnderMaintenance().equals("True")) {
                blocked = true;
                AnalyticsActivity.timelineAdsReady = true;
                showMaintenanceDialog();
            } else if (configurations.getUnderMaintenance() != null
                    && configurations.getUnderMaintenance().equals("False")) {
                AnalyticsActivity.timelineAdsReady = false;
                dismissMaintenanceDialog();
            }
        } else {
            if (configurations.getUnderMaintenanceProf() != null
                    && configurations.getUnderMaintenanceProf().equals("True")) {
                blocked = true;
                AnalyticsActivity.timelineAdsReady = true;
                showMaintenanceDialog();
            } else if (configurations.getUnderMaintenanceProf() != null
                    && configurations.getUnderMaintenanceProf().equals("False")) {
                AnalyticsActivity.timelineAdsReady = false;
                dismissMaintenanceDialog();
            }
        }
    }
    /**
     * Null until dataBaseLoaded has stored the analytics object.
     */
    protected String getAnalyticsToken() {
        if (analytics != null)
            return analytics.getToken();
        return null;
    }
    /**
     * Request 135 is the lock screen from showLockScreen. RESULT_OK starts the normal flow; any
     * other result leaves it stopped, with lockScreenAllowed restored so the next onStop finishes
     * this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 135) {
            lockScreenAllowed = true;
            if (resultCode == RESULT_OK) {
                startAppFlow();
                startAnalyticsSessions();
                requestResults();
            }

        }
    }
    /**
     * The handler, proceedRunnable and the result observer exist before the task-root check. When
     * this Splash is not the root of its task, it finishes there, before any layout or analytics
     * work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper
                .getMainLooper());
        proceedRunnable = new Runnable() {
            @Override
            public void run() {

                openLoginOrHome();
            }
        };
        viewModel = new ViewModelProvider(this).get(SplashViewModel.class);
        viewModel.getResults().observe(this, this::onResultsLoaded);

        if (!isTaskRoot()) {
            finish();
            return;
        }

        int version = MyUtility.getVersionCode();
        // A relaunch from recents drops an app-scheme deep link, so it is not handled again.
        if (MyUtility.isReopenedFromRecents(this)) {
            clearDeepLinkUri();
        }
        MyUtility.initDecimalFormat();

        MyUtility.logKeyHashes(this);

        Bundle intentExtras = getIntent().getExtras();
        // The extras bundle read below is the one changed here, so a launch from history is
        // treated as a standard launch.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Launched from history: ignore the stale push extra
            if (intentExtras != null)
                intentExtras.putBoolean("from_push", false);
        }
        if (intentExtras != null) {
            fromAppRestart = intentExtras.getBoolean("from_app_restart");
            fromPush = intentExtras.getBoolean("from_push");
        }

        // Push launches register for the push callback, whose update method sets pushReceived. A
        // subscription push needs no payload and counts as received at once. Other pushes go to
        // PushHandler with their type, and an unknown type name becomes null.
        if (fromPush) {
            MyUtility.pushCallbackObservable.addObserver(this);
            String pushId = intentExtras.getString("push_id");
            if (pushId != null && pushId.equals("SUBSCRIPTION")) {
                PushDeepLinkHandler.getInstance().setFromSubscriptionPush(true);
                pushReceived = true;
            } else {
                String type = intentExtras.getString("push_type");
                PushHandler.PushQueryType pushType = null;
                if (type != null) {
                    try {
                        pushType = PushHandler.PushQueryType.valueOf(intentExtras.getString("push_type"));
                    } catch (IllegalArgumentException e) {
                        pushType = null;
                    }
                }
                PushHandler.getInstance().handlePush(this, intentExtras.getString("push_id"), pushType, null);
            }

        }

        // An app restart skips the biometric check and refreshes the last login. Otherwise,
        // biometric users on builds below 500 go through the lock flow, whose callbacks start the
        // app flow later.
        if (fromAppRestart) {
            updateParseUserLastLogin();
            startAppFlow();
        } else {
            // Example: with version 500 this branch is skipped, and onStart requests results
            // directly, matching its own >= 500 test.
            if (BiometricUtils.isBiometricEnabled(this) && version < 500) {
                biometricUtils.updateAttempt(BiometricUtils.defaultMode);
            } else {
                startAppFlow();
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        /** Enable Crashlytics Collection */
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        setContentView(R.layout.activity_splash);
        // It runs on its own handler, so the clearing of handler in onStop and launchRunnable
        // leaves it queued; a blocked flow makes its launch return early.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                if (nextIntent != null) {
                    launchNextIntent(nextIntent);
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 15000);
        splashImage = findViewById(R.id.splash_image);
        choiceLayout = findViewById(R.id.splash_initial_choice_layout);
        languageDesc = findViewById(R.id.splash_init_language_desc);
        languageDesc.setText(MyUtility.appDisplayName);
        applyLanguageFont();
        // Every choice is built, but only the languages in MyUtility.languages are added to the
        // layout, in that list's order. showLanguageChoices later decides which of them get shown
        // and a tap listener.
        arabicChoice = new InitialLanguageChoice(this);
        arabicChoice.setup(Arabic.getName(), Arabic.getLabel(), true);
        englishChoice = new InitialLanguageChoice(this);
        englishChoice.setup(English.getName(), English.getLabel(), false);
        turkeyChoice = new InitialLanguageChoice(this);
        turkeyChoice.setup(Turkey.getName(), Turkey.getLabel(), false);
        portugueseChoice = new InitialLanguageChoice(this);
        portugueseChoice.setup(Portuguese.getName(), Portuguese.getLabel(), false);
        spanishChoice = new InitialLanguageChoice(this);
        spanishChoice.setup(Spanish.getName(), Spanish.getLabel(), false);
        frenchChoice = new InitialLanguageChoice(this);
        frenchChoice.setup(French.getName(), French.getLabel(), false);
        for (int i = 0; i < MyUtility.languages.size(); i++) {
            if (MyUtility.languages.get(i) == Arabic) {
                arabicChoice.addTo(choiceLayout);
            } else if (MyUtility.languages.get(i) == English) {
                englishChoice.addTo(choiceLayout);
            } else if (MyUtility.languages.get(i) == Turkey) {
                turkeyChoice.addTo(choiceLayout);
            } else if(MyUtility.languages.get(i) == Portuguese){
                portugueseChoice.addTo(choiceLayout);
            } else if(MyUtility.languages.get(i) == Spanish){
                spanishChoice.addTo(choiceLayout);
            } else if(MyUtility.languages.get(i) == French) {
                frenchChoice.addTo(choiceLayout);
            }
        }
        languageLayout = findViewById(R.id.splash_initial_language);
        loader = findViewById(R.id.splash_loader);

        // A stored selection hides the chooser and schedules navigation now. A first run shows
        // only the loader until handleApiResults reveals the chooser after ParseConfig succeeds.
        if (MyUtility.getImmortalBoolean(Constants.LanguageSelected)) {
            languageChosen = true;
            languageLayout.setVisibility(View.GONE);
            splashImage.setVisibility(View.VISIBLE);
            maybeScheduleNavigation();
        } else {
            languageChosen = false;
            splashImage.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
        }
        MyUtility.loginUser(ParseUser.getCurrentUser(), false);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // deleteObserver ignores an observer that was never added, so this runs for every launch,
        // not only push ones.
        MyUtility.pushCallbackObservable.deleteObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the Branch init, see the new intent.
        // The force-new-session extra set by initBranchSession triggers a reInit.
        setIntent(intent);
        if (intent !=null && intent.hasExtra("branch_force_new_session")
                && intent.getBooleanExtra("branch_force_new_session", false)) {
            initBranchSession(true);
        }
    }

    @Override
    public void onStart() {
        // Each start clears blocked, marks the screen visible and active, and starts Branch. It
        // also requests results, except on the biometric path (biometric on, build below 500, no
        // restart), where the lock callbacks request them instead.
        super.onStart();
        final String tag = "TaskCheck";
        android.util.Log.i(tag, "The activity is created ID: " +  this.getClass().getName()+ " " + this.getTaskId());
        blocked = false;
        visible = true;
        active = true;
        initBranchSession(fromAppRestart);
        if (!BiometricUtils.isBiometricEnabled(this) || MyUtility.getVersionCode() >= 500 || fromAppRestart)
            requestResults();
    }

    ;

    @Override
    protected void onStop() {
        // Stopping blocks the flow, cancels pending navigation, stops analytics sessions and flags
        // a session restart for the next start. Unless the lock screen is what covered it, leaving
        // this screen finishes it.
        super.onStop();
        blocked = true;
        visible = false;
        active = false;
        needsSessionRestart = true;
        if (handler != null) {
            handler.removeCallbacks(proceedRunnable);
            handler.removeCallbacksAndMessages(null);
        }
        if (analyticsManager != null) {
            analyticsManager.stopAnalyticsSessions();
        }
        if (lockScreenAllowed) {
            finish();
        }
    };
    @Override
    public void stopSession() {
        // Also drops the live user session that ConfigurationsLoaded registered.
        super.stopSession();
        removeLiveUserSession(analyticsManager);
    }
    @Override
    public void update(Observable o, Object arg) {
        // Push callback from the registration in onCreate. It marks the payload received, tells
        // the deep-link handler the launch came from a push, passes on a notification payload when
        // present, and re-checks the gate.
        if (o instanceof PushObservable) {
            pushReceived = true;
            PushDeepLinkHandler.getInstance().setFromPush(true);
            if (arg instanceof UserNotificationAdapterObject) {
                PushDeepLinkHandler.getInstance().setNotification((UserNotificationAdapterObject) arg);
            }
            tryProceed();
        }

    }
    @Override
    public void onLockCheckPassed() {
        // Passing the lock check shows the lock screen.
        super.onLockCheckPassed();
        showLockScreen();
    }

    @Override
    public void onLockStateResult(int state) {
        // State 3 shows the lock screen; any other state finishes the activity.
        super.onLockStateResult(state);
        if (state == 3) {
            showLockScreen();
        } else {
            finish();
        }
    }

    @Override
    public void onLockTimeoutElapsed() {
        super.onLockTimeoutElapsed();
    }

    @Override
    public void onFingerprintSettingsEnabled() {
        // With biometrics enabled, the lock screen comes first; otherwise the normal flow starts
        // directly, on the UI thread.
        super.onFingerprintSettingsEnabled();
        if (BiometricUtils.isBiometricEnabled(this)) {
            runOnUiThread(this::showLockScreen);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAppFlow();
                    startAnalyticsSessions();
                    requestResults();
                }
            });
        }
    }
}
