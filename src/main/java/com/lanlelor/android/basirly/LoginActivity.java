/*
 * Login screen that either forwards straight to email login or offers phone and email login, and
 * afterwards routes a signed-in Parse user onward. onCreate picks the mode from the app version
 * code and DefaultConfig.SMSVerificationFlag. Both login buttons first check the device blacklist
 * and log out any current Parse user. After login, decideWhereToLogin chooses between pushing
 * Facebook details, the edit-profile screen, the home page (possibly after an ad) or a forced
 * update. The ParseUserUpdateListener callbacks hide the shared loader and move on to profile
 * editing.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.ParseUserUpdateListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.BranchCampaignUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyFacebookUtils;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.ParseQueryUtils;
import com.lanlelor.android.utils.RewardAdUtils;
import com.lanlelor.android.widgets.Popup;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.branch.referral.Branch;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends GeneralActivity implements ParseUserUpdateListener {

    private TextView loginWithFacebook;
    private TextView normalUserLogin;
    private TextView phoneLogin;
    /**
     * Created in onCreate with the package name as the Mixpanel token; used only to identify a
     * returning user whose profile is complete.
     */
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("", "the activity is recreated: " + System.currentTimeMillis());
        mixpanel = MixpanelAPI.getInstance(this, getPackageName());
        setContentView(R.layout.activity_login);
        initializeBackButton();
        loginWithFacebook = (TextView) findViewById(R.id.login_with_facebook);
        normalUserLogin = (TextView) findViewById(R.id.login_with_email);
        phoneLogin = (TextView) findViewById(R.id.login_with_phone);
        // Routed through onBackPressed so the on-screen back button follows the same version and
        // flag rules as the system back key.
        backButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                onBackPressed();
            }
        });
        // A version code above 500, or the SMS flag, clears any session, opens email login and
        // closes this screen; otherwise the phone option replaces Facebook and the back button is
        // hidden. finish() does not end this method, so the listeners below are still attached.
        if(MyUtility.getVersionCode() > 500){
            ParseUser.logOut();
            startActivity(new Intent(this, EmailLoginActivity.class));
            finish();
        }else if (DefaultConfig.SMSVerificationFlag) {
            ParseUser.logOut();
            startActivity(new Intent(this, EmailLoginActivity.class));
            finish();
        } else {
            loginWithFacebook.setVisibility(View.GONE);
            phoneLogin.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
        phoneLogin.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                // Blacklisted devices get a popup instead of a login screen, and the current
                // session is left in place because the return comes before logOut.
                if (MyUtility.isBlackListedDevice) {
                    GeneralActivity.showBlackListedPopup(LoginActivity.this, loader);
                    return;
                }
                ParseUser.logOut();
                Intent intent = new Intent(LoginActivity.this, PhoneLoginActivity.class);
                startActivity(intent);
            }
        });

        normalUserLogin.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                if (MyUtility.isBlackListedDevice) {
                    GeneralActivity.showBlackListedPopup(LoginActivity.this, loader);
                    return;
                }
                ParseUser.logOut();
                Intent intent = new Intent(LoginActivity.this, EmailLoginActivity.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onForeground() {
        super.onForeground();
        // Config is fetched again on every return to the foreground, with no callback to act on
        // the result.
        MyUtility.fetchConfig(null);
    }

    public void showLoginWithPhone(String parseId) {
        final Popup pup = new Popup(LoginActivity.this);
        // The string resource's ##value## placeholder is filled with the given Parse id; pressing
        // OK logs the user out through logoutUser before closing the popup.
        pup.setPopupTitle(getString(R.string.login_with_phone_from_fb_login).replace("##value##", parseId));
        pup.setRightButtonText(getString(R.string.ok));
        pup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                logoutUser(LoginActivity.this, loader);
                pup.hide();
            }
        });
        pup.show();
    }

    public void showContactUsPopup() {
        final Popup pup = new Popup(this);
        pup.setPopupTitle(getString(R.string.facebook_login_not_available));
        pup.setRightButtonText(getString(R.string.ok));
        pup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                pup.hide();
            }
        });
        pup.setLeftButtonText(getString(R.string.contact_us));
        pup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                launchContactUsIntent();
                pup.hide();
            }
        });
        pup.show();
    }

    private void launchContactUsIntent() {

        Intent intent = new Intent(this, ContactUsActivity.class);
        intent.putExtra(Constants.SHOW_PHONE, true);
        intent.putExtra(Constants.CONTACT_US_ENABLE_EMAIL, true);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // Same split as onCreate: above 500 is a plain back, otherwise the SMS flag opens phone
        // signup before the default back closes this screen. At exactly 500 the first check fails,
        // so the flag decides.
        if (MyUtility.getVersionCode() > 500) {
            super.onBackPressed();
            return;
        }
        if (DefaultConfig.SMSVerificationFlag) {
            Intent intent = new Intent(this, PhoneSignupActivity.class);
            startActivity(intent);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Writes the current language code into both lang and appLanguage, then saves in the
     * background. A successful save hides the loader and continues with decideWhereToLogin; a
     * failed save calls this method again, so saving repeats until it succeeds.
     */
    private void updateParseUserLanguage(final ParseUser user) {
        user.put(User.lang, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.put(User.appLanguage, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (loader != null) {
                        loader.hide();
                    }
                    if (user != null) {
                        decideWhereToLogin(user);
                    } else {
                        parseUserIsNull();
                    }
                } else {
                    if (user != null) {
                        updateParseUserLanguage(user);
                    } else {
                        parseUserIsNull();
                    }
                }
            }
        });
    }

    /**
     * Shared failure exit: hides the loader, drops the session, records a client error with an
     * empty message and shows the error popup.
     */
    private void parseUserIsNull() {
        if (loader != null) {
            loader.hide();
        }
        ParseUser.logOut();
        ClientErrorLogUtils.logError("");
        showErrorPopup();
    }

    /**
     * New users first get a saved Branch campaign registered, or a plain signup event logged when
     * none is saved, then have their Facebook details pushed while the loader shows. Returning
     * users are routed by profileComplete: if it is missing, the same Facebook update runs with
     * the last flag false; if it is false, profile editing opens; if it is true, login either
     * finishes or an update is forced.
     */
    private void decideWhereToLogin(ParseUser user) {
        if (user.isNew()) {
            JSONObject campaignObject = BranchCampaignUtils.getSavedCampaign();
            if (campaignObject != null) {
                BranchCampaignUtils.registerCampaign(getDeviceIdentifier(), campaignObject, false, null);
            } else {
                AnalyticsUtils.logSignupEvent(AppSignupEvents.Signup);
            }
            if (loader != null) {
                loader.show();
            }
            // This activity is passed in and implements ParseUserUpdateListener, whose two
            // callbacks below hide the loader shown here.
            MyFacebookUtils.updateParseFacebookDetails(AccessToken.getCurrentAccessToken(), this, false, true);
        } else {
            if (user.get(User.profileComplete) != null) {
                if (user.getBoolean(User.profileComplete)) {
                    // Only versions below 500 complete login. For example, version 499 runs the
                    // campaign registration, last-login update, subscription check and ad check,
                    // then sets the Branch and Mixpanel identity. Version 500 falls to the forced
                    // logout and update dialog, even though onCreate's above-500 check would not
                    // have redirected it.
                    if (MyUtility.getVersionCode() < 500) {
                        BranchCampaignUtils.registerSavedRegularCampaign(getDeviceIdentifier());
                        updateLastLogin(getDeviceIdentifier());
                        ParseQueryUtils.INSTANCE.checkSubscription(null);
                        checkIfToShowAd();
                        Branch.getInstance().setIdentity(user.getObjectId());
                        mixpanel.identify(user.getObjectId());
                        MyUtility.sendMixPanelProfile(mixpanel);
                    }else{
                         logout();
                         Splash.showUpdateDialog(LoginActivity.this, false);
                    }
                } else {
                    goToEditProfileActivity();
                }
            } else {
                if (loader != null) {
                    loader.show();
                }
                MyFacebookUtils.updateParseFacebookDetails(AccessToken.getCurrentAccessToken(), this, false, false);
            }
        }
    }

    /**
     * The runnable opens the home page and closes this screen. When an app-open interstitial has
     * loaded and the user has ads, it is handed to RewardAdUtils before the ad is shown; otherwise
     * it runs at once.
     */
    private void checkIfToShowAd() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoginActivity.this, NewHomePageActivity.class));
                LoginActivity.this.finish();
            }
        };
        if(RewardAdUtils.didLoadInterstitialAdAppOpen() && MyUtility.userHasAds()){
            RewardAdUtils.setForAppOpen(runnable);
            RewardAdUtils.showAd();
        }
        else {
            runnable.run();
        }
    }

    public void showValidator(String message) {
        final Popup validatorPopup = new Popup(this);
        validatorPopup.setPopupTitle(message);
        validatorPopup.setRightButtonText(getString(R.string.ok));
        validatorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                validatorPopup.hide();
            }
        });
        validatorPopup.show();
    }

    private void updateParseFacebookUserForTutorial(){
        // Called with an empty parameter map; both the result and any error are ignored.
        ParseCloud.callFunctionInBackground("addFbUserVideoTutorial", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a new signup triggers the tutorial cloud call; both new and returning users then go to
     * profile editing.
     */
    @Override
    public void parseUserUpdateSuccessful(boolean newUserSignup) {
        if (loader != null) {
            loader.hide();
        }
        if(newUserSignup) {
            updateParseFacebookUserForTutorial();
        }
        goToEditProfileActivity();
        Log.i("", "parse user update is successful " + ParseUser.getCurrentUser().get("userImage"));
    }

    /**
     * When getEditProfileIntent returns null nothing happens and this screen stays open; otherwise
     * the FROM_LOGIN extra is added and this screen is closed.
     */
    private void goToEditProfileActivity() {
        Intent intent = getEditProfileIntent(this);
        if (intent != null) {
            intent.putExtra(Constants.FROM_LOGIN, true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A failure only hides the loader, leaving the user on this screen.
     */
    @Override
    public void parseUserUpdateFailure(Object o) {
        if (loader != null) {
            loader.hide();
        }
    }

    @Override
    public int getAdLayoutId() {
        return 0;
    }
}
