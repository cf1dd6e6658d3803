/*
 * Shared post-login routing for the sign-in screens. onLoginSuccess hides the loader, stops
 * blocked accounts and records the login. It then either hands a brand-new user to a subclass that
 * is a ParseUserUpdateListener, or calls routeUser. routeUser picks the home from two things:
 * whether the user points to a Professional object, and the build's version code. openHome
 * finishes the session setup and replaces the task with that home. handleLoginError and
 * showLinkOldAccountPopup serve the phone-code and provider-linking flows of the subclasses, and
 * all of them use the inherited loader.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.view.View;

import com.lanlelor.android.fragments.ProfessionalDashboardFragment;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.ParseLoginProvider;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.ParseUserUpdateListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the sign-in screens (phone signup, code verification, provider login): the routing
 * after a login. A blocked account stops; a professional goes to the professional home in the
 * professional build (version code above 500) and is told to update and logged out in the
 * customer build; a customer goes to NewHomePageActivity in the customer build.
 */
public abstract class LoginParentActivity extends GeneralActivity {

    /**
     * A Google or Apple login succeeded. message is a note the provider login passed along (code
     * 1004), logged only.
     */
    public void onLoginSuccess(final ParseUser user, ParseLoginProvider provider, String message) {
        if (loader != null)
            loader.hide();
        if (message != null && !message.isEmpty())
            Log.debug("Login", provider + " login: " + message);
        // Checked before any analytics or session work, so a blocked account is never marked as
        // logged in by this method.
        if (user.getBoolean(User.BLOCKED)) {
            showBlockedUserDialog(this, loader);
            return;
        }
        BranchCampaignUtils.registerSavedRegularCampaign(getAnalyticsToken());
        AnalyticsUtils.logSignupEvent(AppSignupEvents.Login);
        // onUserLoggedIn runs for every login that isn't blocked, including new users sent on to
        // profile completion instead of routeUser.
        onUserLoggedIn();
        // A new account made by a provider screen that completes profiles goes there first.
        if (user.isNew() && this instanceof ParseUserUpdateListener) {
            ((ParseUserUpdateListener) this).onUserUpdateSuccess(true);
            return;
        }
        routeUser(user);
    }

    /**
     * Professional or customer routing of a logged-in user (see the class comment).
     */
    protected void routeUser(final ParseUser user) {
        // A user with a Professional pointer takes this branch whatever the build. The object is
        // fetched so that CALL_OPTIONS and LANGUAGE are read from the server before any decision.
        if (user.getParseObject(User.PROFESSIONAL) != null) {
            user.getParseObject(User.PROFESSIONAL).fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject professional, ParseException e) {
                    if (e != null) {
                        handleParseError(e);
                        return;
                    }
                    // Example: a version code of 501 or more keeps the professional and opens the
                    // professional home; 500 logs out and shows the update dialog.
                    if (MyUtility.getVersionCode() > 500) {
                        ProfessionalDashboardFragment.updateVoiceCallEnabled(professional.getJSONArray(Professional.CALL_OPTIONS));
                        ProfessionalDashboardFragment.updateVideoCallEnabled(professional.getJSONArray(Professional.CALL_OPTIONS));
                        int languageId = MyUtility.getLanguageIdFromCode(professional.getString(User.LANGUAGE));
                        // When the professional's stored language differs from the app's,
                        // switchUserLanguage takes over and this screen finishes without openHome.
                        // Only a matching language is saved and leads to ProfHomePageActivity.
                        if (languageId != MyUtility.getCurrentLanguageId()) {
                            MyUtility.switchUserLanguage(LoginParentActivity.this, user, languageId, getAnalyticsToken());
                            finish();
                        } else {
                            // Objects.toString turns a missing country code into an empty string
                            // before it is saved.
                            MyUtility.saveUserLanguage(user, languageId, java.util.Objects.toString(user.getString(User.COUNTRY_CODE), ""));
                            openHome(new Intent(getApplicationContext(), ProfHomePageActivity.class), user);
                        }
                    } else {
                        logOutAllServices();
                        Splash.showUpdateDialog(LoginParentActivity.this, false);
                    }
                }
            });
        } else if (MyUtility.getVersionCode() <= 500) {
            MyUtility.saveUserLanguage(user, MyUtility.getCurrentLanguageId(), java.util.Objects.toString(user.getString(User.COUNTRY_CODE), ""));
            openHome(new Intent(getApplicationContext(), NewHomePageActivity.class), user);
        } else {
            logOutAllServices();
            Splash.showUpdateDialog(this, false);
            // The only path in routeUser that returns before saveTokenToUser.
            return;
        }
        // Reached right after the professional fetch is started, before its callback has run, and
        // after the customer home has been opened.
        saveTokenToUser();
    }

    /**
     * Opens the home in a new task, so back can't return to the login screens.
     */
    protected void openHome(Intent intent, ParseUser user) {
        if (loader != null)
            loader.hide();
        MyUtility.setAnalyticsUser(this);
        MyUtility.refreshInstallation(true);
        MyUtility.loginUser(user, false);
        clearSessionState();
        onLoginFinished();
        // NEW_TASK together with CLEAR_TASK empties the task before the home starts, which is what
        // leaves nothing behind it for back.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // The Branch identity is set to the user's objectId after the home has been started and
        // this screen finished.
        Branch.getInstance().setIdentity(user.getObjectId());
    }

    /**
     * Sending the phone code failed: a Parse error goes through the common handling, a
     * verification error code (Integer) gets its message.
     */
    public void handleLoginError(Object error, String phone) {
        if (loader != null)
            loader.hide();
        Log.debug("Login", "sending the code to " + phone + " failed: " + error);
        // Only a ParseException goes to handleParseError; any other error object, such as an
        // Integer code, goes to ErrorUtil.showError.
        if (error instanceof ParseException) {
            handleParseError((ParseException) error);
        } else {
            ErrorUtil.showError(this, error, null);
        }
    }

    /**
     * A Google or Apple account whose email already belongs to an email or phone account: the
     * user may log in to that account, which links the new provider to it (EmailLoginActivity or
     * PhoneSignupVerificationActivity in link mode). responseJson: provider, username, email,
     * token (phone accounts); authJson: the provider's auth data (id, id_token).
     */
    public void showLinkOldAccountPopup(final ParseLoginProvider newProvider, final ParseLoginProvider oldProvider,
                                        final String responseJson, final String authJson) {
        String username = "";
        // Malformed responseJson is only logged. The name stays empty, so the popup still shows,
        // with a blank account.
        try {
            username = new JSONObject(responseJson).optString("username", "");
        } catch (JSONException e) {
            Log.error("Login", "bad link data: " + e.getMessage());
        }
        final String accountName = username;
        final Popup popup = new Popup(this);
        // The title template's ##value## and ##provider## are replaced by the account name and by
        // the old provider's display name.
        popup.setPopupTitle(getString(R.string.link_old_account)
                .replace("##value##", accountName)
                .replace("##provider##", getString(oldProvider.getNameRes())));
        popup.setRightButtonText(getString(R.string.yes));
        popup.setLeftButtonText(getString(R.string.no));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                Intent intent;
                // A phone account passes its number (the username) plus both JSON strings and the
                // new provider's enum name. Any other old provider goes to email login with the
                // same data under the provider extras.
                if (oldProvider == ParseLoginProvider.Phone) {
                    intent = new Intent(LoginParentActivity.this, PhoneSignupVerificationActivity.class);
                    intent.putExtra(Constants.PHONE_NUMBER, accountName);
                    intent.putExtra(Constants.LINK_DATA, authJson);
                    intent.putExtra(Constants.TOKEN_DATA, responseJson);
                    intent.putExtra(Constants.LOGIN_PROVIDER, newProvider.name());
                } else {
                    intent = new Intent(LoginParentActivity.this, EmailLoginActivity.class);
                    intent.putExtra(Constants.EXTRA_PROVIDER_DATA, authJson);
                    intent.putExtra(Constants.EXTRA_PROVIDER_PROFILE, responseJson);
                    intent.putExtra(Constants.EXTRA_LOGIN_PROVIDER, newProvider.name());
                }
                startActivity(intent);
            }
        });
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // Declining dismisses the popup and logs out the current Parse user.
                ParseUser.logOut();
            }
        });
        popup.show();
    }
}
