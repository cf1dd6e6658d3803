/*
 * Signs a new user up through Parse with an email address and password, then runs a post-signup
 * flow held in SignupViewModel that ends in a success popup. A tap on the sign-up button validates
 * the three fields and asks the validateEmailAddress cloud function whether the email may be used.
 * Only then does it call signUpInBackground. On success it stores the new session's id, email and
 * profile locally, saves the email to preferences, and observes the view model's status until it
 * reports FINISHED. The signingUp flag ties this to the lifecycle: stopping mid-signup removes the
 * observer, cancels the campaign job, finishes the activity and logs out.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.lanlelor.android.basirly.databinding.ActivityEmailSignupBinding;
import com.lanlelor.android.model.SignupViewModel;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.FlowStatus;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class EmailSignupActivity extends GeneralActivity {
    private SignupViewModel viewModel;

    /**
     * Set to true just before the Parse signup starts and cleared in onStart, so onStop abandons
     * only a signup begun since the activity last became visible.
     */
    private boolean signingUp = false;
    /**
     * Kept so onStop can detach it from the view model's status; it stays null until
     * startSignupFlow runs.
     */
    @Nullable
    private Observer<FlowStatus> statusObserver;

    private ActivityEmailSignupBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityEmailSignupBinding.inflate(getLayoutInflater());
        viewModel = new ViewModelProvider(this).get(SignupViewModel.class);

        setContentView(binding.getRoot());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.edit_profile_new_user));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show up button.
        }
        initViews();
    }

    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        signingUp = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen mid-signup abandons the attempt: the observer is removed and the
        // campaign job cancelled so flow results stop arriving here, then the activity finishes
        // and the freshly created Parse session is logged out.
        if (signingUp) {
            if (statusObserver != null)
                viewModel.getStatus().removeObserver(statusObserver);
            if (viewModel.getCampaignJob() != null)
                viewModel.getCampaignJob().cancel(null);
            finish();
            ParseUser.logOut();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // up button goes back
                goBack();
                break;
            default:
                break;
        }

        // Both branches fall through here, so the up button runs goBack and then still reaches the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    public void initViews() {
        // Caps input at 500 characters for the email and 200 for each password field; setFilters
        // replaces any filters the field already had.
        setMaxLength(binding.email, 500);
        setMaxLength(binding.password, 200);
        setMaxLength(binding.confirmPassword, 200);

        binding.signUp.setOnClickListener(this::onSubmitClicked);
    }

    private void startSignupFlow() {
        // save the entered email
        MyUtility.putPreferenceString(Constants.SIGNUP_EMAIL, binding.email.getText().toString().toLowerCase(new Locale("EN")).trim());

        // track signup events
        AnalyticsUtils.logSignupEvent(AppSignupEvents.EmailSignupProfileComplete);

        AnalyticsUtils.logSignupEvent(AppSignupEvents.Signup);

        // observe the post-signup flow and start it
        statusObserver = status -> onFlowStatus(status);
        // With this activity as lifecycle owner, status updates are delivered only while it is at
        // least started; the observer is attached before the campaign begins.
        viewModel.getStatus().observe(this, statusObserver);

        // The saved campaign and the analytics token are what the view model needs to start the
        // flow whose statuses are observed above.
        JSONObject cm = BranchCampaignUtils.getSavedCampaign();
        viewModel.beginSignupCampaign(getAnalyticsToken(), cm);
    }

    private void onFlowStatus(FlowStatus status) {
        // Only FINISHED is acted on; any other status is ignored by this observer.
        if (status == FlowStatus.FINISHED) {
            if (loader != null)
                loader.hide();
            // The session is dropped after the flow completes (once the success popup has saved the
            // user), so the user must log in again after the popup.
            showSignupSuccess();
            ParseUser.logOut();
        }
    }

    private void onSubmitClicked(View view) {
        MyUtility.hideKeyboard(this);
        attemptSignup();
    }

    // utility
    private void setMaxLength(@Nullable EditText view, int length) {
        if (view != null)
            view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * A failed check has already shown its popup. Otherwise the email check runs asynchronously,
     * and its continuation marks the signup in progress, shows the loader and signs up with no
     * profile picture.
     */
    private void attemptSignup() {
        if (!validateInputs())
            return;
        checkEmailAvailable(EmailSignupActivity.this, binding.email.getText().toString(), new Runnable() {
            public void run() {
                signingUp = true;
                if (loader != null)
                    loader.show();
                signUpUser(null);
            }
        });
    }

    /**
     * Username and email both hold the lowercased, trimmed email; the password is trimmed, and the
     * current app language is stored as both the language and the signup language.
     */
    private void signUpUser(@Nullable ParseFile profilePicture) {
        ParseUser user = new ParseUser();
        user.setUsername(binding.email.getText().toString().toLowerCase(new Locale("EN")).trim());
        user.put(User.EMAIL, binding.email.getText().toString().toLowerCase(new Locale("EN")).trim());
        user.setPassword(binding.password.getText().toString().trim());
        user.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.put(User.SIGNUP_LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.put(User.ANALYTICS_TOKEN, getAnalyticsToken());
        user.put(User.EMAIL_SIGNUP, true);

        user.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(ParseException e) {
                // If the activity is already closing when signup returns, the session just created
                // is logged out and nothing else runs.
                if (isFinishing()) {
                    ParseUser.logOut();
                    return;
                }
                if (e == null) {
                    // A fresh ParseUser carries only the object id, the email and, when present,
                    // the profile pointer copied from the current user before MyUtility.saveUser
                    // stores it with true.
                    ParseUser parseUser = new ParseUser();
                    parseUser.setObjectId(ParseUser.getCurrentUser().getObjectId());
                    parseUser.setEmail(ParseUser.getCurrentUser().getEmail());
                    if (ParseUser.getCurrentUser().getParseObject(User.PROFILE) != null)
                        parseUser.put(User.PROFILE, ParseUser.getCurrentUser().getParseObject(User.PROFILE));
                    MyUtility.saveUser(parseUser, true);

                    startSignupFlow();
                } else {
                    if (loader != null)
                        loader.hide();

                    Log.debug("", "the error in signup is: " + e.getCode() + " " + e.getMessage());

                    // Error codes map to popups: connection failure, username or email taken, and
                    // a cloud script error whose message equals the LanguageChanged code, which
                    // opens the language popup instead; everything else goes to handleParseError.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        showError(getString(R.string.no_internet));
                    } else if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
                        showError(getString(R.string.account_already_exist));
                    } else if (e.getCode() == ParseException.SCRIPT_ERROR) {
                        if (Objects.equals(e.getMessage(), String.valueOf(Errors.LanguageChanged.getCode()))) {
                            showLanguageNotSupportedPopup(false);
                        } else {
                            handleParseError(e);
                        }
                    } else {
                        handleParseError(e);
                    }
                }
            }
        });
    }

    private void goBack() {
        super.onBackPressed();
    }

    /**
     * Runs c at once when the email equals the logged-in user's email. Otherwise it calls
     * validateEmailAddress: a true result runs c, and false shows the email-validation popup
     * without running c. An error, a null result, or an exception while handling the reply is
     * logged and still runs c.
     */
    public static void checkEmailAvailable(@NonNull final GeneralActivity a, @NonNull final String email, @NonNull final Runnable c) {
        if (ParseUser.getCurrentUser() != null
                && email.equals(ParseUser.getCurrentUser().getEmail())) {
            c.run();
            return;
        }
        // show the loader while the email is validated
        if (a.loader != null)
            a.loader.show();

        HashMap<String, Object> params2 = new HashMap<>();
        params2.put(User.EMAIL, email);
        params2.put(User.EMAIL_TOKEN, emailS());

        ParseCloud.callFunctionInBackground("validateEmailAddress",
                params2, new FunctionCallback<Boolean>() {

                    public void done(Boolean result, ParseException e) {

                        // The loader is hidden before any branch; attemptSignup's continuation
                        // shows it again for the signup itself.
                        if (a.loader != null)
                            a.loader.hide();

                        try {
                            if (e == null && result != null) {
                                if (result) {
                                    c.run();
                                } else {
                                    final Popup popup = new Popup(a);
                                    popup.setPopupTitle(a.getString(R.string.edit_profile_email_validation));
                                    popup.setRightButtonText(a.getString(R.string.ok));
                                    popup.getRightButton().setOnTouchListener(
                                            new DegradeAlphaTouchListener() {

                                                @Override
                                                public void viewIsClicked(View v) {
                                                    super.viewIsClicked(v);
                                                    popup.dismiss();
                                                }
                                            });
                                    popup.show();
                                }
                            } else {
                                if (e != null) {
                                    ClientErrorLogUtils.logError(e);
                                }

                                if (result == null) {
                                    ClientErrorLogUtils.logError("Edit Profile boolean is null" + email);
                                }

                                c.run();
                            }

                        } catch (Exception ex) {
                            c.run();
                            ClientErrorLogUtils.logError(ex);
                        }
                    }
                });
    }

    // actions
    public boolean validateInputs() {
        // Checks email format, then a non-empty password, then a matching confirmation, showing
        // one popup for the first failure; returns true only when all three pass.
        if (MyUtility.isValidEmail(
                binding.email.getText().toString())) {
            if (hasPassword()) {
                if (passwordsMatch()) {
                    return true;
                } else
                    showError(getString(R.string.not_matching_password));
            } else
                showError(getString(R.string.invalid_password));
        } else
            showError(getString(R.string.edit_profile_email_validation));
        return false;
    }

    public boolean passwordsMatch() {
        // Exact, case-sensitive comparison of the untrimmed texts.
        return binding.password.getText().toString().equals(binding.confirmPassword.getText().toString());
    }

    public boolean hasPassword() {
        return !binding.password.getText().toString().equals("");
    }

    public void showSignupSuccess() {
        // The current user is saved with false before the popup appears; pressing OK dismisses it
        // and finishes the activity.
        MyUtility.saveUser(ParseUser.getCurrentUser(), false);
        final Popup popup = new Popup(this);
        popup.setRightButtonText(getString(R.string.ok));
        popup.setPopupTitle(getString(R.string.edit_profile_signup));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                finish();
            }
        });
        popup.show();
    }

    public void showError(@NonNull String message) {
        // Unlike the success popup, dismissing this one leaves the activity open so the form can
        // be corrected.
        final Popup popup = new Popup(this);
        popup.setPopupTitle(message);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.show();
    }
}
