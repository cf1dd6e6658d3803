/*
 * Login screen with Apple, Google, email and phone options. On creation it logs out any Parse
 * user, opens EmailLoginActivity and finishes in either branch of the version check; finish does
 * not return from onCreate, so the button setup below still runs. Each option click first shows
 * the not-authorized popup on a blacklisted device, then logs out and either opens another login
 * activity or starts a background Apple or Google login. That login's result is moved to the UI
 * thread and handed to onLoginSuccess. The ParseUserUpdateListener callbacks end the flow: success
 * hides the loader, calls a cloud function for new users and opens the edit-profile screen.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.lanlelor.android.login.ParseGoogleCredentialSignInUtils;
import com.lanlelor.android.model.SignupViewModel;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.ParseLoginProvider;
import com.lanlelor.android.raw.listeners.ParseUserUpdateListener;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.ParseAppleLoginUtils;
import com.lanlelor.android.widgets.Loader;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class ProvidersLoginActivity extends LoginParentActivity implements ParseUserUpdateListener {


    /**
     * This view model is passed to both the Apple and the Google login helpers.
     */
    private SignupViewModel signupViewModel;

    private TextView googleLoginButton;
    private TextView phoneLoginButton;
    private TextView emailLoginButton;
    private TextView appleLoginButton;

    private void callVideoTutorialFunction() {

        HashMap<String, Object> params = new HashMap<String, Object>();

        // The call is fire-and-forget with empty parameters; its result and any error are ignored.
        ParseCloud.callFunctionInBackground("addFbUserVideoTutorial", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
            }
        });
    }

    @Override
    public void startSession() {

        super.startSession();

        // After the base session starts, the current-activity reference held by MyUtility is
        // cleared.
        MyUtility.setCurrentActivity(null);

    }

    private void openMainScreen() {

        // When createEditProfileIntent returns null, nothing is started and this activity stays
        // open.
        Intent intent = GeneralActivity.createEditProfileIntent(this);
        if (intent != null) {
            intent.putExtra(Constants.FROM_LOGIN, true);
            startActivity(intent);
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        signupViewModel = new ViewModelProvider(this).get(SignupViewModel.class);

        appleLoginButton = findViewById(R.id.login_with_apple);
        googleLoginButton = findViewById(R.id.login_with_google);
        emailLoginButton = findViewById(R.id.login_with_email);
        phoneLoginButton = findViewById(R.id.login_with_phone);

        // Either branch logs out, forwards to EmailLoginActivity and finishes; the finish only
        // schedules destruction, so the listeners below are still attached.
        if (MyUtility.getVersionCode() > 500) {

            ParseUser.logOut();

            Intent intent = new Intent(this, EmailLoginActivity.class);
            startActivity(intent);
            finish();

        } else {

            ParseUser.logOut();

            Intent intent = new Intent(this, EmailLoginActivity.class);
            startActivity(intent);
            finish();
        }


        // The phone option is hidden, but its listener is still attached below.
        phoneLoginButton.setVisibility(View.GONE);


        // DegradeAlphaTouchListener turns a touch into viewIsClicked; the super call keeps its
        // base behavior.
        phoneLoginButton.setOnTouchListener(new DegradeAlphaTouchListener(){


            @Override
            public void viewIsClicked(View v) {

                super.viewIsClicked(v);

                // On a blacklisted device, every login option shows the not-authorized popup instead
                // of starting a login.
                if(MyUtility.isBlackListedDevice){

                    showNotAuthorizedPopup(ProvidersLoginActivity.this,loader);
                    return;
                }

                // Logging out first means the phone login screen starts with no current user.
                ParseUser.logOut();

                Intent intent = new Intent(ProvidersLoginActivity.this, PhoneLoginActivity.class);
                startActivity(intent);
            }
        });

        emailLoginButton.setOnTouchListener(new DegradeAlphaTouchListener(){


            @Override
            public void viewIsClicked(View v) {

                super.viewIsClicked(v);

                if(MyUtility.isBlackListedDevice){

                    showNotAuthorizedPopup(ProvidersLoginActivity.this,loader);
                    return;
                }

                ParseUser.logOut();

                Intent intent = new Intent(ProvidersLoginActivity.this, EmailLoginActivity.class);
                startActivity(intent);
            }
        });


        // The login providers are set up with this activity before the Apple and Google click
        // handlers are attached.
        MyUtility.initLoginProviders(this);

        appleLoginButton.setOnClickListener(view->this.onAppleLoginClick(view));

        googleLoginButton.setOnClickListener(view->this.onGoogleLoginClick(view));
    }

    private void onAppleLoginResult(ParseUser p_User, ParseException p_ParseException) {

        if (p_User == null || p_ParseException != null) {

            if (loader != null)
                loader.hide();

            // Error code 1001 ends the attempt silently; any other code goes to handleParseError.
            if (p_ParseException.getCode() == 1001) {

                // error code 1001 is ignored without showing an error

            } else {

                handleParseError(p_ParseException);
            }

        } else {

            // On success, the user is passed on with the Apple provider and an empty string as the
            // third argument.
            onLoginSuccess(p_User, ParseLoginProvider.Apple, "");
        }

    }

    private void handleAppleLoginResult(ParseUser p_User, ParseException p_ParseException) {

        // The result is posted to the main thread, because it hides the loader and may show error
        // UI.
        runOnUiThread(() -> ProvidersLoginActivity.this.onAppleLoginResult(p_User, p_ParseException));
    }

    private void onAppleLoginClick(View p_View) {

        if(MyUtility.isBlackListedDevice){

            showNotAuthorizedPopup(this, loader);
            return;
        }

        ParseUser.logOut();

        // The helper gets the shared view model, and its result comes back through
        // handleAppleLoginResult.
        ParseAppleLoginUtils.Companion.loginInBackground(signupViewModel,this::handleAppleLoginResult);
    }


    private void onGoogleLoginResult(ParseUser p_User, ParseException p_ParseException) {

        if (p_User == null || p_ParseException != null) {

            if (loader != null)
                loader.hide();

            // This follows the same rule as the Apple result: code 1001 is silent and other codes
            // are handled.
            if (p_ParseException.getCode() == 1001) {

                // error code 1001 is ignored without showing an error

            } else {

                handleParseError(p_ParseException);
            }

        } else {

            onLoginSuccess(p_User, ParseLoginProvider.Google, "");
        }

    }

    private void handleGoogleLoginResult(ParseUser p_User, ParseException p_ParseException) {

        runOnUiThread(() -> ProvidersLoginActivity.this.onGoogleLoginResult(p_User, p_ParseException));
    }

    private void onGoogleLoginClick(View p_View) {

        if(MyUtility.isBlackListedDevice){

            showNotAuthorizedPopup(this, loader);
            return;
        }

        ParseUser.logOut();

        // The Google result comes back through handleGoogleLoginResult, which moves it to the UI
        // thread.
        ParseGoogleCredentialSignInUtils.Companion.loginInBackground(signupViewModel,this::handleGoogleLoginResult);
    }

    @Override
    public void onUserUpdateFailure(Object obj) {

        // On failure the loader is only hidden; no message is shown here.
        if (loader != null)
            loader.hide();

    }

    @Override
    public void onUserUpdateSuccess(boolean isForNewUser) {

        if (loader != null)
            loader.hide();

        // The cloud call is made only for new users and is not awaited before the main screen
        // opens.
        if (isForNewUser == true) {

            callVideoTutorialFunction();
        }

        openMainScreen();

        Log.d("", "parse user update is successful " + ParseUser.getCurrentUser().get("userImage"));


    }

    @Override
    public void onBackPressed() {

        // Above version code 500 the back button behaves normally; otherwise PhoneSignupActivity
        // is opened first and then this screen is closed.
        if (MyUtility.getVersionCode() > 500) {

            super.onBackPressed();
        } else {

            Intent intent = new Intent(this, PhoneSignupActivity.class);

            startActivity(intent);
            super.onBackPressed();
        }
    }
}
