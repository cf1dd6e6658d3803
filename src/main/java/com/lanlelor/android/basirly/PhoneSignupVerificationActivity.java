/*
 * Runs the one-time-code step of phone signup and login. It takes a phone number, or a link-flow
 * token, from the launching intent and shows a resend countdown. It then collects a six-digit
 * code, either typed into six single-character fields or pushed through MyUtility.smsObservable.
 * VerificationUtils checks the code and reports back through the three SmsVerificationListener
 * fields registered in onCreate. On success the activity logs out and logs in again with a
 * password derived from the phone number plus the code, optionally links a Google or Apple
 * identity, and routes to a home screen or an update dialog. The countdown handler,
 * secondsRemaining and the label visibilities are shared by every listener and popup.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanlelor.android.fragments.ProfessionalDashboardFragment;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.ParseLoginProvider;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.SmsVerificationListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.ParseQueryUtils;
import com.lanlelor.android.utils.RewardAdUtils;
import com.lanlelor.android.utils.VerificationUtils;
import com.lanlelor.android.widgets.Popup;
import com.lanlelor.android.widgets.VoiceCallPopup;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits loader, showMessagePopup, showCodeLimitPopup, showGenericErrorPopup, handleParseError,
 * saveTokenToUser, onUserLoggedIn, onLoginFinished and the Observer update hook, since none of
 * them is declared here.
 */
public class PhoneSignupVerificationActivity extends LoginParentActivity {

    /**
     * remainingLabel shows the ticking countdown and resendLabel the resend link; the code keeps
     * exactly one of them visible at a time, except where showPhoneEntryMode hides both.
     */
    private TextView remainingLabel, resendLabel, editPhoneLabel, enterTitleLabel;
    /**
     * Entry order runs from otpDigitSix to otpDigitOne. otpDigitSix holds the first character of
     * the code, as both getEnteredCode and update() assume.
     */
    private EditText otpDigitSix, otpDigitFive, otpDigitFour,
            otpDigitThree, otpDigitTwo, otpDigitOne;
    private View continueButton;
    /**
     * sessionToken is non-null only when TOKEN_DATA carried a "token". Every VerificationUtils
     * call passes it with flag true instead of the phone number with flag false. enteredCode is
     * appended to the phone number to derive the login password.
     */
    private String phoneNumber, sessionToken, enteredCode, verificationSecret;
    private boolean requestIdle = true;
    private ImageView linkAccountTypeIcon;
    private View linkParentView;
    private TextView linkTextView;
    private TextView linkPhoneView;
    /**
     * Filled from the USE_PREVIOUS_CODE extra; when true, onCreate switches straight to
     * showPhoneEntryMode.
     */
    private boolean showLinkFlow = false;
    private ParseLoginProvider loginProvider2;
    /**
     * Parsed from TOKEN_DATA only when LINK_DATA is present. Its presence switches on the link
     * prompt, the different hourly-limit popup, and replacing phoneNumber with the verify
     * response.
     */
    private JSONObject tokenData = null;
    /**
     * Every key/value is copied as strings into the auth data passed to linkWithInBackground. Its
     * "id" also goes into APPLE_ID or GOOGLE_ID.
     */
    private JSONObject linkData = null;
    /**
     * Length every code must reach before it is submitted or used for login; both checks compare
     * getEnteredCode() against it.
     */
    public static int codeLength = 6;
    private int secondsRemaining = 60; // default wait 60 s before resend

    /**
     * Bound to the main looper, so countdownTask runs on the UI thread and may update views
     * directly.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run lowers secondsRemaining by one and reposts itself one second later, until the count
     * reaches zero. Posting it while a chain is already running would start a second chain and
     * make the count fall twice as fast, so restartCodeEntry stops the old ticks before a new
     * send.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the first tick lands after one second and shows 0:59. The sixtieth
            // tick reaches 0 and hands over to showResendOption.
            secondsRemaining--;

            // Fills the ##value## placeholder of the resend text with "0:" plus the remaining
            // seconds, both passed through MyUtility.localizeDigits, followed by the localized
            // word for seconds.
            remainingLabel.setText(getString(R.string.resend_code_in_value)
                    .replace("##value##",
                            MyUtility.localizeDigits("0")
                                    + ":" + MyUtility.localizeDigits(String.valueOf(secondsRemaining))
                                    + " " + getString(R.string.seconds)));

            if (secondsRemaining > 0) {
                // keep updating every second
                countdownHandler.postDelayed(this, 1000);
            } else {
                // time is up: hide countdown and show resend
                showResendOption();
            }
        }
    };


    /**
     * Receives the outcome of VerificationUtils.sendCode, which sendCodeOrStartTimer(true)
     * triggers.
     */
    SmsVerificationListener sendCodeListener = new SmsVerificationListener() {
        @Override
        public void success(String response) {
            if (loader != null) loader.hideLoading();
            // Keeps the secret returned by the send call; submitEnteredCode, update() and the call
            // request all pass it back to VerificationUtils.
            verificationSecret = response;
            remainingLabel.setVisibility(View.VISIBLE);
            resendLabel.setVisibility(View.GONE);
            // The caller is expected to have stopped any earlier chain already; on the resend path
            // restartCodeEntry does this and resets the count to 60.
            countdownHandler.postDelayed(countdownTask, 1000);
            showMessagePopup2(getString(R.string.sms_sent));

            requestIdle = false;
            updateSubtitle();
        }

        @Override
        public void onError(Object error) {
            if (loader != null) loader.hideLoading();

            updateSubtitle();
            requestIdle = false;
            // A ParseException with INVALID_SESSION_TOKEN only shows the expired-login message and
            // restarts no countdown. Every other failure shows an error and restarts the
            // countdown, except the hourly limit, which opens a popup instead.
            if (error instanceof ParseException) {
                if (((ParseException) error).getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    showMessagePopup(getString(R.string.login_expired));
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                    showResendAfterError();
                }
            } else if (error instanceof Integer) {
                if (((Integer) error) == Errors.VerificationUnhandledError.getCode() || ((Integer) error) == Errors.InvalidKey.getCode()) {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                    showResendAfterError();
                } else if (((Integer) error) == Errors.ExceededHourlyLimit.getCode()) {
                    // Without link data the user is offered the previous-code dialog. With link
                    // data, showCodeLimitPopup gets a callback that hides the countdown label.
                    if (tokenData == null) {
                        showPreviousCodeDialog(getString(R.string.limit_reached));
                    } else {
                        showCodeLimitPopup(getString(R.string.limit), null, () -> hideRemainingLabel());
                    }
                } else if (((Integer) error) == Errors.SmsFailed.getCode()) {
                    // SMS failures are reported through ErrorUtil.reportError with the tag "Sms
                    // Failed" instead of being shown with showError.
                    ErrorUtil.reportError(PhoneSignupVerificationActivity.this, null, error, "Sms Failed", (Integer) error, true);
                    showResendAfterError();
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                    showResendAfterError();
                }
            } else {
                ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                showResendAfterError();
            }
        }

        private void hideRemainingLabel() {
            remainingLabel.setVisibility(View.GONE);
        }

        @Override
        public void onCallStarted() {
            // not used in send listener
        }
    };

    /**
     * Receives the outcome of VerificationUtils.requestCall; success has no body because
     * onCallStarted carries the positive path.
     */
    private SmsVerificationListener callCodeListener = new SmsVerificationListener() {
        @Override
        public void success(String response) {

        }

        @Override
        public void onError(Object error) {
            if (loader != null) loader.hideLoading();

            requestIdle = false;
            if (error instanceof ParseException) {
                if (((ParseException) error).getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    showMessagePopup(getString(R.string.login_expired));
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                }
            } else if (error instanceof Integer) {
                if (((Integer) error) == Errors.VerificationUnhandledError.getCode() ||
                        ((Integer) error) == Errors.VerificationWrongSecret.getCode()) {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                } else if (((Integer) error) == Errors.VerificationNotFound.getCode()) {
                    showMessagePopup2(getString(R.string.code_expired));
                } else if (((Integer) error) == Errors.CallAlreadyInitiated.getCode()) {
                    showMessagePopup2(getString(R.string.exceeded_max_call_allowed));
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                }
            } else {
                ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
            }
            // Runs after every error branch, so the resend link is offered again at once and no
            // countdown runs.
            showResendOption();
        }

        @Override
        public void onCallStarted() {
            if (loader != null) loader.hideLoading();
            // Mirrors the SMS success path: the countdown restarts and the subtitle says a call is
            // coming instead of showing the number.
            remainingLabel.setVisibility(View.VISIBLE);
            resendLabel.setVisibility(View.GONE);
            countdownHandler.postDelayed(countdownTask, 1000);
            setSubtitle(getString(R.string.receiving_phone_call));
            requestIdle = false;
        }
    };

    /**
     * Receives the outcome of VerificationUtils.verifyCode, which submitEnteredCode and update()
     * trigger.
     */
    SmsVerificationListener verifyCodeListener = new SmsVerificationListener() {
        @Override
        public void success(String response) {
            if (loader != null) loader.hideLoading();
            if (tokenData != null) {
                // response is phone num
                if (response != null)
                    phoneNumber = response;
            }
            // Passing true delays the logout and re-login by five seconds. Passing false for
            // userEnteredCode means a missing account opens the retry dialog, not the wrong-number
            // one.
            logOutAndRelogin(true, false);
        }

        @Override
        public void onError(Object error) {
            if (loader != null) loader.hideLoading();
            if (error instanceof ParseException) {
                if (((ParseException) error).getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    showMessagePopup(getString(R.string.login_expired));
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                }
            } else if (error instanceof Integer) {
                // Both code-rejection errors paint all six fields with the error background;
                // clearCodeFields resets them on the next resend.
                if (((Integer) error) == Errors.InvalidCode.getCode()) {
                    markCodeFieldsInvalid();
                    showMessagePopup2(getString(R.string.wrong_code));
                } else if (((Integer) error) == Errors.VerificationNotAllowed.getCode()) {
                    markCodeFieldsInvalid();
                    showMessagePopup2(getString(R.string.code_expired));
                } else {
                    ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
                }
            } else {
                ErrorUtil.showError(PhoneSignupVerificationActivity.this, error, null);
            }
        }

        @Override
        public void onCallStarted() {

        }
    };

    /**
     * Starts nextActivity at once unless a reward ad is loaded and this is a test build. In that
     * case the start is registered with RewardAdUtils.setOnAdFinished and the ad is shown instead.
     */
    private void launchWithAd(Intent nextActivity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startActivity(nextActivity);
            }
        };
        if (RewardAdUtils.isAdLoaded() && MyUtility.isTestBuild()) {
            RewardAdUtils.setOnAdFinished(r);
            RewardAdUtils.showAd();
        } else {
            r.run();
        }
    }

    /**
     * Copies the username into PHONE_NUMBER and its country code into COUNTRY_CODE when
     * PHONE_NUMBER is missing or differs from the username. For example, username "15551234567" is
     * parsed as "+15551234567" and gives COUNTRY_CODE "1". On a parse failure the message goes to
     * stderr and both fields stay untouched. The same object is returned, and null input returns
     * null.
     */
    private ParseUser fillPhoneFields(ParseUser user) {
        if (user != null) {
            if (user.getString(User.PHONE_NUMBER) == null) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                int countryCode = 0;
                try {
                    // The empty default region works only because the leading "+" makes the number
                    // carry its own country code.
                    Phonenumber.PhoneNumber number = phoneUtil.parse("+" + user.getUsername(), "");
                    countryCode = number.getCountryCode();
                    user.put(User.PHONE_NUMBER, user.getUsername());
                    user.put(User.COUNTRY_CODE, String.valueOf(countryCode));
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }
            } else if (!user.getString(User.PHONE_NUMBER).equals(user.getUsername())) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                int countryCode = 0;
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse("+" + user.getUsername(), "");
                    countryCode = number.getCountryCode();
                    user.put(User.PHONE_NUMBER, user.getUsername());
                    user.put(User.COUNTRY_CODE, String.valueOf(countryCode));
                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }
            }
        }
        return user;
    }

    /**
     * Always starts PhoneSignupActivity with the current number as an extra after the default back
     * handling, so the previous screen can show it again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, PhoneSignupActivity.class);
        intent.putExtra(Constants.PHONE_NUMBER, phoneNumber);
        startActivity(intent);
    }

    private void clearCodeFields() {
        otpDigitOne.setText("");
        otpDigitTwo.setText("");
        otpDigitThree.setText("");
        otpDigitFour.setText("");
        otpDigitFive.setText("");
        otpDigitSix.setText("");
        // reset enteredCode buffer
        enteredCode = getEnteredCode();

        resetCodeFieldBackgrounds();
    }

    /**
     * Version codes below 500 go to NewHomePageActivity; 500 and above log out of all services and
     * show the update dialog. saveTokenToUser runs in both cases.
     */
    private void navigateAfterLogin(ParseUser user) {
        if (MyUtility.getVersionCode() < 500)
            finishToActivity(new Intent(getApplicationContext(), NewHomePageActivity.class), user);
        else {
            GeneralActivity.logOutAllServices();
            Splash.showUpdateDialog(this, false);
        }
        saveTokenToUser();
    }

    /**
     * With nullifyTokenInfo true, the logout and phone login wait five seconds on the main looper
     * with the loader showing; otherwise they run immediately. A blacklisted device only sees the
     * not-authorized popup. userEnteredCode only selects which dialog appears if the account is
     * not found.
     */
    private void logOutAndRelogin(boolean nullifyTokenInfo, boolean userEnteredCode) {
        if (MyUtility.isBlackListedDevice) {
            GeneralActivity.showNotAuthorizedPopup(PhoneSignupVerificationActivity.this, loader);
        } else {
            if (loader != null)
                loader.showLoading();
            if (nullifyTokenInfo) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ParseUser.logOut();
                        MyUtility.hideKeyboard(PhoneSignupVerificationActivity.this);
                        logInWithPhone(userEnteredCode);
                    }
                }, 5000);
            } else {
                ParseUser.logOut();
                MyUtility.hideKeyboard(PhoneSignupVerificationActivity.this);
                logInWithPhone(userEnteredCode);
            }
        }
    }

    /**
     * Asks for an email only when the user has none, MyUtility.isFacebookLoggedIn() and
     * MyUtility.hasFeatureFlag() both hold. The prompt is prefilled with the current user's
     * CONTACT_EMAIL, and confirming calls saveEmailToUser.
     */
    private void requestEmailIfMissing(ParseUser user) {
        if (user != null && MyUtility.isFacebookLoggedIn() && MyUtility.hasFeatureFlag() && (user.getEmail() == null || user.getEmail().isEmpty())) {
            // Ask for an email when the account has none
            EditProfileActivityNew.askForEmail(this, ParseUser.getCurrentUser().getString(User.CONTACT_EMAIL), () -> saveEmailToUser(user));
        }
    }

    private void markCodeFieldsInvalid() {
        otpDigitSix.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
        otpDigitFive.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
        otpDigitFour.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
        otpDigitThree.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
        otpDigitTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
        otpDigitOne.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_sms_error_background));
    }

    /**
     * Returns "" unless all six fields have text; otherwise it concatenates them in entry order,
     * six through one. For example, if update() receives "123456", otpDigitSix holds "1" and
     * otpDigitOne holds "6", and this returns "123456". Callers reject any result whose length
     * differs from codeLength.
     */
    private String getEnteredCode() {
        if (otpDigitOne.getText() != null && !otpDigitOne.getText().toString().isEmpty()
                && otpDigitTwo.getText() != null && !otpDigitTwo.getText().toString().isEmpty()
                && otpDigitThree.getText() != null && !otpDigitThree.getText().toString().isEmpty()
                && otpDigitFour.getText() != null && !otpDigitFour.getText().toString().isEmpty()
                && otpDigitFive.getText() != null && !otpDigitFive.getText().toString().isEmpty()
                && otpDigitSix.getText() != null && !otpDigitSix.getText().toString().isEmpty()) {
            return otpDigitSix.getText().toString() + otpDigitFive.getText().toString() + otpDigitFour.getText().toString() + otpDigitThree.getText().toString() + otpDigitTwo.getText().toString() + otpDigitOne.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Turns the screen into a direct login with a previously received code. The countdown and
     * resend UI are hidden, all pending handler callbacks are dropped, and the continue button is
     * rebound. It now skips VerificationUtils and logs in with the typed code.
     */
    private void showPhoneEntryMode() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        remainingLabel.setVisibility(View.GONE);
        resendLabel.setVisibility(View.GONE);
        editPhoneLabel.setVisibility(View.GONE);

        enterTitleLabel.setText(getString(R.string.login_with_phone).replace("##value##", phoneNumber));
        // This drops every pending message on the handler, including the countdown, but leaves
        // secondsRemaining unchanged.
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacks(countdownTask);

        continueButton.setOnClickListener(v -> {
            if (MyUtility.isBlackListedDevice) {
                GeneralActivity.showNotAuthorizedPopup(PhoneSignupVerificationActivity.this, loader);
            } else if (getEnteredCode().isEmpty() || getEnteredCode().length() != codeLength) {
                showMessagePopup2(getString(R.string.enter_last_code_login));
            } else {
                // No delay is used, and true means a missing account opens the wrong-number dialog
                // with its forgot-code option.
                logOutAndRelogin(false, true);
            }
        });
    }

    /**
     * Logs the user out before logging the error (an empty message when e is null) and showing the
     * generic popup.
     */
    private void logoutWithError(ParseException e) {
        ParseUser.logOut();
        if (e != null) {
            ClientErrorLogUtils.logError(e);
        } else {
            ClientErrorLogUtils.logError("");
        }
        showGenericErrorPopup();
    }

    /**
     * Resets the count to 60 and shows the countdown label with an empty value ending in ":". The
     * first tick replaces this text once a send or call succeeds.
     */
    private void restartCodeEntry() {
        stopCountdown();
        remainingLabel.setText(getString(R.string.resend_code_in_value).replace("##value##", "") + ":");
        remainingLabel.setVisibility(View.VISIBLE);
        resendLabel.setVisibility(View.GONE);

        clearCodeFields();
    }

    /**
     * true shows the loader, initialises VerificationUtils with this activity and sends a code by
     * session token or by phone number; the countdown starts only in sendCodeListener.success.
     * false just starts the countdown, which is how onCreate opens the screen without sending.
     */
    private void sendCodeOrStartTimer(boolean sendNow) {
        if (sendNow) {
            if (loader != null)
                loader.showLoading();
            VerificationUtils.init(this);

            if (sessionToken != null) {
                VerificationUtils.sendCode(sessionToken, true);
            } else {
                VerificationUtils.sendCode(phoneNumber, false);
            }
        } else {
            remainingLabel.setVisibility(View.VISIBLE);
            resendLabel.setVisibility(View.GONE);
            countdownHandler.postDelayed(countdownTask, 1000);
        }
    }

    /**
     * Wires one code field: the keyboard's Done action presses continue, a typed character moves
     * focus to digitFieldBefore, and backspace on an empty field moves focus to digitFieldAfter.
     * digitFieldBefore is the next field in entry order and digitFieldAfter the previous one.
     */
    private void linkDigitField(EditText digitField, EditText digitFieldBefore, EditText digitFieldAfter) {
        digitField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    continueButton.performClick();
                }
                // Returning false lets the keyboard carry on with its default handling of the
                // action.
                return false;
            }
        });

        digitField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only additions update the buffer here; deletions are caught by the key listener,
                // because clearing a field gives a zero-length sequence.
                if (s.length() >= 1) {
                    digitFieldBefore.requestFocus();
                    // Update enteredCode whenever a digit is added
                    enteredCode = getEnteredCode();
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        digitField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // A field with one character is emptied explicitly. A field that is
                        // already empty passes focus back, so repeated backspaces walk from
                        // otpDigitOne toward otpDigitSix.
                        if (digitField.getText().length() == 1)
                            digitField.setText("");
                        else if (digitField.getText().length() == 0)
                            digitFieldAfter.requestFocus();
                        // Update enteredCode whenever a digit is deleted
                        enteredCode = getEnteredCode();
                    }
                }
                // Returning false lets the EditText still receive the key event.
                return false;
            }
        });
    }

    /**
     * Puts the phone number, passed through MyUtility.localizeDigitsEn, into the ##value##
     * placeholder of the "code sent to" text. The call listener replaces this text while a call is
     * in progress.
     */
    private void updateSubtitle() {
        String remaining = MyUtility.localizeDigitsEn(phoneNumber + "");
        setSubtitle(getString(R.string.enter_code_sent_to).replace("##value##", remaining));
    }

    private void setSubtitle(String msg) {
        enterTitleLabel.setText(msg);
    }

    /**
     * Shown only for link flows. It picks the Google or Apple icon and replaces the title with the
     * link text. In Arabic the number goes into linkPhoneView and the format gets an empty second
     * argument; in other languages the number is placed inside the text.
     */
    private void showLinkPrompt() {
        if (loginProvider2 == ParseLoginProvider.Google) {
            linkAccountTypeIcon.setImageResource(R.drawable.shape_google_link);
        } else if (loginProvider2 == ParseLoginProvider.Apple) {
            linkAccountTypeIcon.setImageResource(R.drawable.shape_apple_link);
        }
        editPhoneLabel.setVisibility(View.GONE);
        enterTitleLabel.setVisibility(View.GONE);
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            linkTextView.setText(getString(R.string.link_with_phone, getString(loginProvider2.getNameRes()), ""));
            linkPhoneView.setVisibility(View.VISIBLE);
            linkPhoneView.setText(phoneNumber);
        } else {
            linkTextView.setText(getString(R.string.link_with_phone, getString(loginProvider2.getNameRes()), phoneNumber));
        }
        linkTextView.setVisibility(View.VISIBLE);
        linkParentView.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after setContentView, and after onCreate has parsed tokenData, because it ends by
     * choosing the link prompt from that field.
     */
    private void bindViews() {
        remainingLabel = findViewById(R.id.otp_remaining);
        resendLabel = findViewById(R.id.otp_resend);
        editPhoneLabel = findViewById(R.id.otp_edit_phone);

        enterTitleLabel = findViewById(R.id.otp_enter_title);
        enterTitleLabel.setVisibility(View.VISIBLE);

        otpDigitOne = findViewById(R.id.otp_one);
        otpDigitTwo = findViewById(R.id.otp_two);
        otpDigitThree = findViewById(R.id.otp_three);
        otpDigitFour = findViewById(R.id.otp_four);
        otpDigitFive = findViewById(R.id.otp_five);
        otpDigitSix = findViewById(R.id.otp_six);

        continueButton = findViewById(R.id.phone_signup_continue);

        linkAccountTypeIcon = findViewById(R.id.link_account_type);
        linkParentView = findViewById(R.id.link_parent);
        linkTextView = findViewById(R.id.link_text);
        linkPhoneView = findViewById(R.id.link_phone);
        linkPhoneView.setVisibility(View.GONE);

        // Link digit navigation
        linkDigitField(otpDigitSix, otpDigitFive, otpDigitSix);
        linkDigitField(otpDigitFive, otpDigitFour, otpDigitSix);
        linkDigitField(otpDigitFour, otpDigitThree, otpDigitFive);
        linkDigitField(otpDigitThree, otpDigitTwo, otpDigitFour);
        linkDigitField(otpDigitTwo, otpDigitOne, otpDigitThree);
        linkDigitField(otpDigitOne, otpDigitOne, otpDigitTwo);

        updateSubtitle();

        continueButton.setOnClickListener(v -> {
            submitEnteredCode();
            GeneralActivity.hideKeyboard(PhoneSignupVerificationActivity.this);
        });

        // Stops and resets the countdown before leaving, so no tick runs against the closing
        // screen.
        editPhoneLabel.setOnClickListener(v -> {
            stopCountdown();
            onBackPressed();
        });

        if (tokenData != null) {
            showLinkPrompt();
        }
    }

    /**
     * Rejects incomplete codes with a popup. Otherwise it verifies the code with the stored
     * secret, by session token when one exists and by phone number when not. The result arrives in
     * verifyCodeListener.
     */
    private void submitEnteredCode() {
        if (getEnteredCode().isEmpty() || getEnteredCode().length() != codeLength) {
            showMessagePopup2(getString(R.string.please_enter_code));
        } else {
            if (loader != null)
                loader.showLoading();
            if (sessionToken != null) {
                VerificationUtils.verifyCode(sessionToken, verificationSecret, getEnteredCode(), true);
            } else {
                VerificationUtils.verifyCode(phoneNumber, verificationSecret, getEnteredCode(), false);
            }
        }
    }

    /**
     * Copies the current user's CONTACT_EMAIL into the account email and saves it in the
     * background. If the server answers EMAIL_TAKEN, the current session token is used again
     * through becomeInBackground; any other outcome is ignored.
     */
    private void saveEmailToUser(ParseUser parseUser) {
        parseUser.setEmail(ParseUser.getCurrentUser().getString(User.CONTACT_EMAIL));
        parseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null && e.getCode() == ParseException.EMAIL_TAKEN) {
                    // The email is taken on another account
                    ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            // result is not used
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs in with the phone number as username and a password derived from phoneNumber +
     * enteredCode, so the buffer must already hold the full code. A returned user is checked for
     * the unauthorized flag, linked to the pending provider if there is link data, and then
     * routed. Routing fetches the professional object for professionals and otherwise saves the
     * language and navigates. When MyUtility.isUserFlagSet is false, nothing more happens in this
     * callback.
     */
    private void logInWithPhone(boolean userEnteredCode) {
        ParseUser.logInInBackground(phoneNumber, InitConfigActivity.derivePassword(phoneNumber + enteredCode), new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null) {
                    Log.logEvent("Login", "No Error in login ", getActivityContext());
                }
                if (parseUser != null) {
                    boolean unauthorizedUser = parseUser.getBoolean(User.UNAUTHORIZED);
                    if (unauthorizedUser) {
                        GeneralActivity.showNotAuthorizedPopup(PhoneSignupVerificationActivity.this, loader);
                    } else {
                        if (linkData != null) {
                            // Every linkData value is read with getString, so non-string JSON
                            // values are converted to text before they are passed as provider auth
                            // data.
                            HashMap<String, String> labels = new HashMap<>();
                            try {
                                Iterator<String> keys = linkData.keys();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    labels.put(k, linkData.getString(k));
                                }
                                if (loginProvider2 == ParseLoginProvider.Apple) {
                                    parseUser.put(User.APPLE_ID, linkData.getString("id"));
                                } else if (loginProvider2 == ParseLoginProvider.Google) {
                                    parseUser.put(User.GOOGLE_ID, linkData.getString("id"));
                                }
                                parseUser.put(User.ACCOUNT_LINKED, true);
                                if (tokenData != null) {
                                    parseUser.put(User.LINKED_EMAIL, tokenData.getString("email"));
                                }

                                // The link request is started without a callback, so login
                                // continues immediately, whatever the linking outcome.
                                parseUser.linkWithInBackground(loginProvider2.getValue(), labels);
                            } catch (JSONException je) {
                                throw new RuntimeException(je);
                            }
                        }
                        BranchCampaignUtils.registerSavedRegularCampaign(getActivityContext());

                        if (parseUser.getBoolean(User.MOBILE_VERIFIED))
                            AnalyticsUtils.logSignupEvent(AppSignupEvents.MobileVerified);
                        if (MyUtility.isUserFlagSet(parseUser)) {
                            onUserLoggedIn();
                            // For professionals, the fetch callback decides the next screen. Call
                            // options are applied to ProfessionalDashboardFragment, and a language
                            // mismatch switches the language and finishes this screen. A matching
                            // language is saved and leads to ProfHomePageActivity. Version codes
                            // of 500 or below log out and show the update dialog.
                            if (parseUser.getParseObject(User.PROFESSIONAL) != null) {
                                final ParseUser user = parseUser;
                                if (parseUser.getParseObject(User.PROFESSIONAL) != null) {
                                    parseUser.getParseObject(User.PROFESSIONAL).fetchInBackground(new GetCallback<ParseObject>() {
                                        public void done(ParseObject NatObject, ParseException e) {
                                            if (e == null) {
                                                Log.logEvent("Login", "No Error in Fetch ", getActivityContext());
                                                if (MyUtility.getVersionCode() > 500) {
                                                    ProfessionalDashboardFragment.updateVoiceCallEnabled(NatObject.getJSONArray(Professional.CALL_OPTIONS));
                                                    ProfessionalDashboardFragment.updateVideoCallEnabled(NatObject.getJSONArray(Professional.CALL_OPTIONS));
                                                    if (MyUtility.getLanguageIdFromCode(NatObject.getString(User.LANGUAGE)) != MyUtility.getCurrentLanguageId()) {
                                                        MyUtility.switchUserLanguage(PhoneSignupVerificationActivity.this, user, MyUtility.getLanguageIdFromCode(NatObject.getString(User.LANGUAGE)), getActivityContext());
                                                        finish();
                                                    } else {
                                                        MyUtility.saveUserLanguage(user, MyUtility.getLanguageIdFromCode(NatObject.getString(User.LANGUAGE)), getActivityContext());
                                                        finishToActivity(new Intent(getApplicationContext(), ProfHomePageActivity.class), user);
                                                    }
                                                } else {
                                                    GeneralActivity.logOutAllServices();
                                                    Splash.showUpdateDialog(PhoneSignupVerificationActivity.this, false);
                                                }
                                            } else {
                                                handleParseError(e);
                                            }
                                        }
                                    });
                                }
                                // Runs right after the fetch is started, before its callback, so
                                // the token save does not wait for the professional data.
                                saveTokenToUser();
                            } else {
                                saveLanguageAndLogin(parseUser);
                            }
                        }
                    }
                } else {
                    // This branch assumes e is non-null whenever no user is returned.
                    // OBJECT_NOT_FOUND picks its dialog from userEnteredCode; a typed code offers
                    // the forgot-code route, while the other cases offer a retry.
                    Log.debug("", "login is failed: " + e.getMessage());
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        if (userEnteredCode) {
                            showWrongNumberDialog(getString(R.string.incorrect_mobile_number_password));
                        } else {
                            showRetryLoginDialog(getString(R.string.incorrect_mobile_number_password));
                        }
                    } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        showMessagePopup2(getString(R.string.no_internet));
                    } else {
                        handleParseError(e);
                    }
                }
            }
        });
    }

    /**
     * Finishes login for a user: it hides the loader, sets the analytics user, resets the query
     * cache, refreshes the installation and records the login. It then launches mainIntent as a
     * fresh task and finishes this activity. The login event and the Branch identity, set from the
     * user's objectId, follow the finish call.
     */
    private void finishToActivity(Intent mainIntent, ParseUser user) {
        if (loader != null) loader.hideLoading();
        MyUtility.setAnalyticsUser(PhoneSignupVerificationActivity.this);
        ParseQueryUtils.INSTANCE.resetCache(null);
        MyUtility.refreshInstallation(true);
        MyUtility.loginUser(user, false);
        onLoginFinished();
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchWithAd(mainIntent);
        finish();
        AnalyticsUtils.logSignupEvent(AppSignupEvents.Login);
        Branch.getInstance().setIdentity(user.getObjectId());
    }

    /**
     * Removes the countdown and every other pending message on the handler and restores the
     * 60-second count; each restart path calls this first.
     */
    private void stopCountdown() {
        countdownHandler.removeCallbacks(countdownTask); // stop ticking
        countdownHandler.removeCallbacksAndMessages(null); // remove any pending
        secondsRemaining = 60; // reset to original wait time

    }

    /**
     * Continues the countdown from the current secondsRemaining rather than resetting it; after a
     * resend that value is 60, because restartCodeEntry ran first.
     */
    private void showResendAfterError() {
        remainingLabel.setVisibility(View.VISIBLE);
        resendLabel.setVisibility(View.GONE);
        countdownHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * Swaps the countdown label for the resend link and binds the link each time it is shown.
     */
    private void showResendOption() {
        remainingLabel.setVisibility(View.GONE);
        resendLabel.setVisibility(View.VISIBLE);
        resendLabel.setOnClickListener(v -> {
            onResendClicked();
        });
    }

    /**
     * With voice calls enabled, a popup offers two routes. The first button resends a code through
     * sendCodeOrStartTimer(true); the second requests a call, whose result arrives in
     * callCodeListener. Both reset the fields and countdown first. Without voice calls the code is
     * resent directly.
     */
    private void onResendClicked() {
        if (VerificationUtils.voiceCallEnabled) {
            VoiceCallPopup popup = new VoiceCallPopup(PhoneSignupVerificationActivity.this, R.layout.widget_phone_or_sms);
            popup.getFirstButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View view) {
                    super.viewIsClicked(view);
                    restartCodeEntry();
                    sendCodeOrStartTimer(true);
                    popup.dismiss();
                }
            });
            popup.getSecondButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View view) {
                    super.viewIsClicked(view);
                    if (loader != null) loader.showLoading();
                    restartCodeEntry();
                    if (sessionToken != null) {
                        VerificationUtils.requestCall(sessionToken, verificationSecret, true);
                    } else {
                        VerificationUtils.requestCall(phoneNumber, verificationSecret, false);
                    }
                    popup.dismiss();
                }
            });
            popup.show();
        } else {
            restartCodeEntry();
            sendCodeOrStartTimer(true);
        }
    }

    /**
     * Restores the normal rounded background on all six fields, undoing markCodeFieldsInvalid.
     */
    private void resetCodeFieldBackgrounds() {
        otpDigitSix.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
        otpDigitFive.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
        otpDigitFour.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
        otpDigitThree.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
        otpDigitTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
        otpDigitOne.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_white_background_rounded_corners));
    }

    /**
     * Fills the phone fields, writes the current language code to both APP_LANGUAGE and LANGUAGE,
     * and leaves MOBILE_VERIFIED false (it is changed only when it was true). It then saves in the
     * background. On success it may ask for an email and then navigates; on failure it logs out
     * with the error.
     */
    private void saveLanguageAndLogin(ParseUser parseUser) {
        parseUser = fillPhoneFields(parseUser);
        parseUser.put(User.APP_LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        parseUser.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        if (parseUser.getBoolean(User.MOBILE_VERIFIED))
            parseUser.put(User.MOBILE_VERIFIED, false);
        final ParseUser user = parseUser;
        parseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.logEvent("Login", "No Error in language update ", getActivityContext());
                    if (user != null) {
                        requestEmailIfMissing(user);
                        navigateAfterLogin(user);
                    } else {
                        logoutWithError(null);
                    }
                } else {
                    logoutWithError(e);
                }
            }
        });
    }

    /**
     * Shown after a failed login with a typed code: OK just closes, and the forgot-code button
     * opens ForgotPhoneCodeActivity.
     */
    public void showWrongNumberDialog(String title) {
        Popup popup = new Popup(PhoneSignupVerificationActivity.this);
        popup.setPopupTitle(title);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.forgot_code_title));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                startActivity(new Intent(PhoneSignupVerificationActivity.this, ForgotPhoneCodeActivity.class));
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Shown after a failed login that followed server verification. Retry repeats the logout and
     * login at once, without the five-second delay.
     */
    public void showRetryLoginDialog(String title) {
        Popup popup = new Popup(PhoneSignupVerificationActivity.this);
        popup.setPopupTitle(title);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.retry));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                logOutAndRelogin(false, false);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Offered when the hourly send limit is hit outside a link flow. "Previous code" switches to
     * showPhoneEntryMode; "other methods" stops the countdown and goes back to phone entry.
     */
    public void showPreviousCodeDialog(String title) {
        Popup popup = new Popup(PhoneSignupVerificationActivity.this);
        popup.setPopupTitle(title);
        popup.setRightButtonText(getString(R.string.previous_code));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                showPhoneEntryMode();
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.other_methods));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                stopCountdown();
                onBackPressed();
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * A one-button message popup used for non-fatal notices; dismissing it changes no state.
     */
    public void showMessagePopup2(String errorMessage) {
        Popup popup = new Popup(PhoneSignupVerificationActivity.this);
        popup.setPopupTitle(errorMessage);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("SIGNUP", "The signup verification activity created");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString(Constants.PHONE_NUMBER);
            showLinkFlow = extras.getBoolean(Constants.USE_PREVIOUS_CODE);
            verificationSecret = extras.getString(Constants.VERIFICATION_SECRET);
            // The token data is parsed only when LINK_DATA is present. Any JSONException is
            // swallowed, leaving whatever had been assigned before the failure. For example,
            // tokenData may be set while sessionToken stays null when the "token" key is missing.
            if (extras.getString(Constants.LINK_DATA) != null) {
                try {
                    tokenData = new JSONObject(extras.getString(Constants.TOKEN_DATA));
                    sessionToken = tokenData.getString("token");
                    linkData = new JSONObject(extras.getString(Constants.LINK_DATA));
                    loginProvider2 = ParseLoginProvider.valueOf(extras.getString(Constants.LOGIN_PROVIDER));
                } catch (JSONException e) {
                }
            }
        }
        setContentView(R.layout.activity_phone_signup_verification);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.enter_code));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        VerificationUtils.setSendCodeListener(sendCodeListener);
        VerificationUtils.setCallListener(callCodeListener);
        VerificationUtils.setVerifyListener(verifyCodeListener);
        bindViews();
        // false means no code is sent on entry: the screen opens with the 60-second countdown
        // running.
        sendCodeOrStartTimer(false);
        // The previous-code mode replaces the continue handler that bindViews installed, so this
        // must run after bindViews.
        if (showLinkFlow) {
            showPhoneEntryMode();
        }
    }

    /**
     * The toolbar's up arrow follows the same path as the back key, returning to
     * PhoneSignupActivity with the number.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is registered only while the screen is resumed, so codes pushed through
        // smsObservable while it is paused are not received.
        MyUtility.smsObservable.deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyUtility.smsObservable.addObserver(this);
    }

    /**
     * Accepts only String values of exactly six characters; other lengths and types are ignored.
     * Character 0 goes into otpDigitSix and character 5 into otpDigitOne, matching the order
     * getEnteredCode reads. The buffer is set from the whole value, and verification starts at
     * once without pressing continue.
     */
    @Override
    public void update(Observable observable, Object arg) {
        super.update(observable, arg);
        if (arg instanceof String) {
            if (((String) arg).length() == 6) {
                otpDigitSix.setText(String.valueOf(((String) arg).charAt(0)));
                otpDigitFive.setText(String.valueOf(((String) arg).charAt(1)));
                otpDigitFour.setText(String.valueOf(((String) arg).charAt(2)));
                otpDigitThree.setText(String.valueOf(((String) arg).charAt(3)));
                otpDigitTwo.setText(String.valueOf(((String) arg).charAt(4)));
                otpDigitOne.setText(String.valueOf(((String) arg).charAt(5)));
                this.enteredCode = (String) arg;
                if (loader != null) loader.showLoading();
                if (sessionToken != null) {
                    VerificationUtils.verifyCode(sessionToken, verificationSecret, getEnteredCode(), true);
                } else {
                    VerificationUtils.verifyCode(phoneNumber, verificationSecret, getEnteredCode(), false);
                }
            }
        }
    }
}
