/*
 * Logs a user in with email and password through Parse and sends them to the right home screen.
 * The login button logs out any session, fetches config and, whatever the fetch result, calls
 * performLogin. performLogin validates the input, then calls ParseUser.logInInBackground and
 * branches: blocked, unverified, professional or regular user. Professionals have their
 * professional object fetched and go to ProfHomePageActivity, or switch language. Regular users
 * have their language saved, then go through navigateAfterLogin, and launchHomeAndFinish opens the
 * home screen in a cleared task. When the starting intent carries provider extras, the screen runs
 * in link mode and links that provider to the account on a successful login.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlelor.android.fragments.ProfessionalDashboardFragment;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.ParseLoginProvider;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.QueryListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.ParseQueryUtils;
import com.lanlelor.android.utils.RewardAdUtils;
import com.lanlelor.android.widgets.Popup;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity for the user to login using their email account.
 */
public class EmailLoginActivity extends GeneralActivity {

    private EditText emailField;
    private EditText passwordField;
    private View signupButton;
    private View loginButton;
    private View forgotPasswordButton;

    /**
     * Raw provider auth fields; set only in onCreate, and only when the intent has
     * EXTRA_PROVIDER_DATA. A non-null value makes performLogin link the provider.
     */
    private JSONObject providerData = null;
    /**
     * Provider profile; its "username" pre-fills the locked email field and its "email" becomes
     * the linked email.
     */
    private JSONObject providerProfile = null;
    private ImageView linkAccountTypeIcon;
    private TextView linkText;
    /**
     * Chooses which provider id field is written and which icon is shown in link mode.
     */
    private ParseLoginProvider loginProvider;
    private View linkParent;

    private void startActivityAfterAd(final Intent startActivityIntent) {
        Runnable onComplete = () -> startActivityNow(startActivityIntent);

        // The ad is shown only when one is loaded and this is a test build; in every other case
        // the intent starts at once.
        if (RewardAdUtils.isAdLoaded() && MyUtility.isTestBuild()) {
            RewardAdUtils.setOnAdFinished(onComplete);
            RewardAdUtils.showAd();
        } else {
            onComplete.run();
        }
    }

    private void navigateAfterLogin(ParseUser user, String username) {
        // Example: a version code of 499 opens NewHomePageActivity; 500 or more logs out every
        // service and shows the update dialog instead.
        if (MyUtility.getVersionCode() < 500) {

            Intent startActivityIntent = new Intent(getApplicationContext(), NewHomePageActivity.class);
            launchHomeAndFinish(startActivityIntent, user);
        } else {
            logOutAllServices();
            Splash.showUpdateDialog(EmailLoginActivity.this, false);
        }

        // Runs on both branches, after navigation has been started.
        saveTokenToUser();
        MyUtility.putPreferenceString("user_interface_e", username);
    }

    private void loginWithQueryCheck() {
        // performLogin runs on success and on failure alike, so a failed config fetch never blocks
        // login; it only decides whether fresh config is in place first.
        MyUtility.fetchConfig(new QueryListener() {
            @Override
            public void onSuccess(Object data) {
                performLogin();
            }

            @Override
            public void onFailure(Object error) {
                performLogin();
            }
        });
    }

    private boolean validateCredentials(String username, String password) {
        // Checks the email first, so a bad email and an empty password together report only the
        // email error.
        if (!MyUtility.isValidEmail(username)){
            showErrorPopup(getString(R.string.edit_profile_email_validation));
            return false;
        }

        // The password arrives trimmed, so "   " becomes "" and gets the invalid password popup.
        if (password.equals("")) {
            showErrorPopup(getString(R.string.invalid_password));
            return false;
        }

        return true;
    }

    private void startActivityNow(Intent intent) {
        startActivity(intent);
    }

    private void performLogin(){
        if (!MyUtility.isLanguageEnabled) {
            showLanguageNotSupportedPopup(false);
            return;
        }

        final String username = emailField.getText().toString().toLowerCase(new Locale("EN")).trim();
        String password = passwordField.getText().toString().trim();
        if (!validateCredentials(username, password))
            return;

        if (loader != null)
            loader.show();
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (loader != null)
                    loader.hide();
                if (user != null) {

                    if (user.getBoolean(User.BLOCKED)) {
                        showNotAuthorizedPopup(EmailLoginActivity.this, loader);
                    } else {

                        // Link provider with user if provider details are available
                        if (providerData != null) {
                            HashMap<String, String> loginData = new HashMap<String, String>();
                            try {

                                // Copies every provider field as a string into the auth data
                                // passed to linkWithInBackground. A field that is not readable as
                                // a string throws JSONException, which is rethrown below and
                                // crashes the activity.
                                Iterator keysToCopyIterator = providerData.keys();
                                while (keysToCopyIterator.hasNext()) {
                                    String key = (String) keysToCopyIterator.next();
                                    loginData.put(key, providerData.getString(key));

                                }
                                if (loginProvider == ParseLoginProvider.Apple) {
                                    user.put(User.APPLE_ID, providerData.getString("id"));
                                } else if (loginProvider == ParseLoginProvider.Google) {
                                    user.put(User.GOOGLE_ID, providerData.getString("id"));
                                }
                                user.put(User.IS_LINKED, true);
                                // The linked email is taken from the profile only when a profile
                                // was passed along with the data.
                                if (providerProfile != null)
                                    user.put(User.LINKED_EMAIL, providerProfile.getString("email"));

                                user.linkWithInBackground(loginProvider.getValue(), loginData);

                            } catch (JSONException e1) {
                                throw new RuntimeException(e1);
                            }
                        }

                        // Runs for every non-blocked login, verified or not, once a current user
                        // exists.
                        BranchCampaignUtils.registerSavedRegularCampaign(getAnalyticsToken());
                        if (MyUtility.isUserFlagSet(user)) {
                            // The user has been verified already
                            if (ParseUser.getCurrentUser().getBoolean(User.NEW_EMAIL_VERIFIED)) {
                                // On the regular-user path, updateLanguageThenContinue clears this
                                // flag on a successful save, so later logins there do not log the
                                // event again.
                                AnalyticsUtils.logSignupEvent(AppSignupEvents.EmailVerified);
                            }
                            AnalyticsUtils.logSignupEvent(AppSignupEvents.Login);
                            onLoginSucceeded();
                            // Stored in immortal storage; onResume uses it to pre-fill an empty
                            // email field.
                            MyUtility.putImmortalString(Constants.LAST_LOGIN_EMAIL, emailField.getText().toString().toLowerCase(new Locale("EN")).trim());

                            if (user.getParseObject(User.PROFESSIONAL) != null) {

                                // This callback runs after the two calls after it, so the token
                                // and "user_interface_e" are saved before navigation here.
                                user.getParseObject(User.PROFESSIONAL).fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {
                                            Log.info("Login", "No Error in Fetch " , getAnalyticsToken());
                                            // Unlike navigateAfterLogin, professionals go ahead
                                            // only above 500. Example: 501 continues; 500 or less
                                            // logs out and shows the update dialog.
                                            if (MyUtility.getVersionCode() > 500) {
                                                ProfessionalDashboardFragment
                                                        .updateVoiceCallEnabled(object.getJSONArray(Professional.SERVICES));
                                                ProfessionalDashboardFragment
                                                        .updateVideoCallEnabled(object.getJSONArray(Professional.SERVICES));


                                                // When the server language differs from the device
                                                // language, switchUserLanguage takes over navigation
                                                // and this screen just finishes. Otherwise the
                                                // language is saved and the professional home opens.
                                                if (MyUtility.getLanguageIdFromCode(object.getString(User.LANGUAGE)) !=
                                                        MyUtility.getCurrentLanguageId()) {
                                                    MyUtility.switchUserLanguage(
                                                            EmailLoginActivity.this,
                                                            user,
                                                            MyUtility.getLanguageIdFromCode(object.getString(User.LANGUAGE)),
                                                            getAnalyticsToken()
                                                    );
                                                    finish();
                                                } else {
                                                    MyUtility.saveUserLanguage(
                                                            user,
                                                            MyUtility.getLanguageIdFromCode(object.getString(User.LANGUAGE)),
                                                            getAnalyticsToken()
                                                    );
                                                    launchHomeAndFinish(
                                                            new Intent(getApplicationContext(), ProfHomePageActivity.class),
                                                            user);
                                                }
                                            } else {
                                                GeneralActivity.logOutAllServices();
                                                Splash.showUpdateDialog(EmailLoginActivity.this, false);
                                            }
                                        } else {

                                            // Any fetch failure goes to the shared Parse error
                                            // handler; no navigation happens.
                                            handleParseError(e);
                                        }
                                    }
                                });
                                saveTokenToUser();
                                MyUtility.putPreferenceString("user_interface_e", username);
                            } else {
                                updateLanguageThenContinue(user, username);
                            }

                        } else {
                            // The user has not been verified
                            showUnverifiedPopup();
                        }
                    }
                } else {
                    Log.error("", "login is failed: " + e.getMessage());
                    // Login didn't succeed. Look at the ParseException
                    // to figure out what went wrong
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        // Invalid email / password
                        showErrorPopup(getString(R.string.invalid_account));
                    } else if (e.getCode() == ParseException.CONNECTION_FAILED) {

                        // no network is available (perhaps the phone is in airplane mode)
                        showErrorPopup(getString(R.string.no_internet));
                    } else {
                        handleParseError(e);
                    }
                }
            }
        });
    }

    private void launchHomeAndFinish(Intent startActivityIntent, ParseUser user) {
        // Registers the user with analytics, Parse and local state before the home screen starts,
        // so it opens with a fresh cache and a refreshed installation.
        MyUtility.setAnalyticsUser(this);
        ParseQueryUtils.INSTANCE.resetCache(null);
        MyUtility.refreshInstallation(true);
        MyUtility.loginUser(user, false);
        clearSessionState();
        // Clearing the task removes the login screens, so back from home cannot return here.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAfterAd(startActivityIntent);
        // Finishes right away, even when the intent waits for the ad to end.
        finish();

        // The Branch identity is set after finish, using the Parse object id.
        Branch.getInstance().setIdentity(user.getObjectId());
    }

    private void handleLoginError(ParseException e) {
        // Logs out so a failed save does not leave a half-set-up current user behind.
        ParseUser.logOut();

        if (e != null) {
            ClientErrorLogUtils.logError(e);
        } else {
            // With no exception an empty message is logged, so the failure is still recorded.
            ClientErrorLogUtils.logError("");
        }
        showGenericErrorPopup();
    }

    private void showLinkAccountMode() {
        try {
            // A missing "username" throws JSONException, which is rethrown and crashes the
            // activity.
            emailField.setText(providerProfile.getString("username"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The email is locked to the provider's username, and signup is hidden, so the link can
        // only go to that account.
        emailField.setEnabled(false);
        signupButton.setVisibility(View.GONE);
        if (loginProvider == ParseLoginProvider.Google)
            linkAccountTypeIcon.setImageResource(R.drawable.shape_google_link);
        else if (loginProvider == ParseLoginProvider.Apple)
            linkAccountTypeIcon.setImageResource(R.drawable.shape_apple_link);

        // The provider's title string is inserted into the link explanation.
        linkText.setText(getString(R.string.link_existing_email, getString(loginProvider.getTitleRes())));
        linkText.setVisibility(View.VISIBLE);

        linkParent.setVisibility(View.VISIBLE);
    }

    private void updateLanguageThenContinue(final ParseUser user, final String username) {
        // Shows the loader only when it is not already visible, so a second show is avoided.
        if (loader != null && !loader.isShowing)
            loader.show();

        // Both language fields are overwritten with the device's current language before saving.
        user.put(User.APP_LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        // Clears the verified flag in the same save, so the EmailVerified event fires once on this
        // path.
        if (user.getBoolean(User.NEW_EMAIL_VERIFIED)) {
            user.put(User.NEW_EMAIL_VERIFIED, false);
        }
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (loader != null)
                    loader.hide();
                // On success, navigation continues; on any save error, handleLoginError logs out
                // and shows a generic error.
                if (e == null) {
                    Log.info("Login", "No Error in language update " , getAnalyticsToken());
                    if (user != null)
                        navigateAfterLogin(user, username);
                    else
                        handleLoginError(null);
                }
                else {
                    handleLoginError(e);
                }

            }
        });

    }

    /**
     * Sends an email confirmation link again to the email address that the user has signed up with.
     */
    public void resendVerificationEmail() {
        if (loader != null)
            loader.show();
        // Skipped when no user is current or a Facebook login is active.
        if (ParseUser.getCurrentUser() != null && !MyUtility.isFacebookLoggedIn()) {
            final String email = ParseUser.getCurrentUser().getEmail();
            // Reassigns the current email to itself and saves it; success is reported to the user
            // as a sent verification email.
            ParseUser.getCurrentUser().setEmail(email);
            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (loader != null)
                        loader.hide();
                    if (e == null) {
                        // A verification email was sent
                        showInfoPopup(getString(R.string.email_verification_sent));
                    } else {
                        Log.error("", "the error in confirmation: " + email + " " + e.getCode() + " " + e.getMessage());
                        // Something went wrong. Look at the ParseException to see what's up.
                        handleParseError(e);
                    }
                }
            });
        }
    }

    /**
     * Shows a popup explaining that this account has not been verified.
     */
    public void showUnverifiedPopup() {
        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.unverified_account));
        popup.setRightButtonText(getString(R.string.no));
        popup.setLeftButtonText(getString(R.string.yes));
        // The right button is labelled "no" and ends the session that the unverified login left
        // open.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                ParseUser.logOut();
                popup.dismiss();
            }
        });
        // The left button ("yes") keeps the session, since resendVerificationEmail needs a current
        // user.
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                resendVerificationEmail();
            }
        });

        popup.show();
    }

    /**
     * Shows an informative popup.
     */
    public void showInfoPopup(String infoMessage) {
        final Popup popup = new Popup(this);
        popup.setPopupTitle(infoMessage);
        popup.setRightButtonText(getString(R.string.ok));
        // Logs out on OK; after a resend, the unverified session ends here.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                ParseUser.logOut();
                popup.dismiss();
            }
        });

        popup.show();
    }

    /**
     * Shows a popup for an error message.
     *
     * @param errorMessage the error message.
     */
    public void showErrorPopup(String errorMessage) {
        final Popup popup = new Popup(this);
        popup.setPopupTitle(errorMessage);
        popup.setRightButtonText(getString(R.string.ok));
        // Only dismisses; unlike the info popup, it leaves any session in place.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });

        popup.show();
    }

    @Override
    public void onBackPressed() {
        // When below version 500 and nothing is under this screen, phone signup is started first,
        // so back lands there instead of leaving the app.
        if (MyUtility.getVersionCode() < 500 && isTaskRoot()) {
            startActivity(new Intent(this, PhoneSignupActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // EXTRA_PROVIDER_DATA alone gates link mode, and then the profile and provider extras are
        // read too. A provider name that is not a ParseLoginProvider constant makes valueOf throw.
        if (extras != null && extras.getString(Constants.EXTRA_PROVIDER_DATA) != null) {
            try {
                providerProfile = new JSONObject(extras.getString(Constants.EXTRA_PROVIDER_PROFILE));
                providerData = new JSONObject(extras.getString(Constants.EXTRA_PROVIDER_DATA));
                loginProvider = ParseLoginProvider.valueOf(extras.getString(Constants.EXTRA_LOGIN_PROVIDER));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // Any existing session is dropped before the screen is shown, so login always starts
        // signed out.
        ParseUser.logOut();
        setContentView(R.layout.activity_email_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.login));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up button is hidden when this is the task root and the version is above 500, as
            // there is nothing to go up to.
            if (isTaskRoot() && MyUtility.getVersionCode() > 500) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        emailField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);

        linkAccountTypeIcon = findViewById(R.id.link_account_type);
        linkParent = findViewById(R.id.link_parent);
        linkText = findViewById(R.id.link_text);

        signupButton = findViewById(R.id.login_signup);
        loginButton = findViewById(R.id.login_button);
        forgotPasswordButton = findViewById(R.id.login_forgot_password);

        signupButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Blacklisted devices get the not-authorized popup and cannot reach signup.
                if (MyUtility.isBlackListedDevice) {
                    showNotAuthorizedPopup(EmailLoginActivity.this, loader);
                    return;
                }

                ParseUser.logOut();
                AnalyticsUtils.logSignupEvent(AppSignupEvents.EmailSignupAttempt);
                Intent intent = new Intent(EmailLoginActivity.this, EmailSignupActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                if (MyUtility.isBlackListedDevice) {
                    showNotAuthorizedPopup(EmailLoginActivity.this, loader);
                    return;
                }

                if (!MyUtility.isLanguageEnabled) {
                    showLanguageNotSupportedPopup(false);
                    return;
                }

                // The previous session is cleared before logging in, so the login result alone
                // decides the current user.
                ParseUser.logOut();
                MyUtility.hideKeyboard(EmailLoginActivity.this);
                loginWithQueryCheck();
            }
        });

        forgotPasswordButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                Intent intent = new Intent(EmailLoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // Link mode is set up after the views are bound, because it fills emailField and changes
        // the other views.
        if (providerProfile != null) {
            showLinkAccountMode();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so it gets the same phone-signup redirect.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (emailField != null) {
            // Pre-fills only an empty field, so typed text or the link-mode username set in
            // onCreate is kept.
            if (emailField.getText().length() == 0) {
                MyUtility.isValidEmail(MyUtility.getImmortalString(Constants.LAST_LOGIN_EMAIL));
                emailField.setText(MyUtility.getImmortalString(Constants.LAST_LOGIN_EMAIL));
            }
        }

    }
}
