/*
 * Collects a phone number and sends it a verification code. The continue button checks the country
 * code and the input, logs out any current user, shows the loader and starts VerificationUtils
 * with sendCodeListener. On success, the number and the returned secret go to
 * PhoneSignupVerificationActivity and this screen finishes. On failure, the inherited
 * handleLoginError hides the loader and shows the error.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.listeners.SmsVerificationListener;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.VerificationUtils;
import com.lanlelor.android.widgets.PhoneInputView;
import com.parse.ParseUser;

/**
 * Login with a phone number: the number gets a code (VerificationUtils.sendCode) and
 * PhoneSignupVerificationActivity takes the code and logs in, as after a phone signup.
 */
public class PhoneLoginActivity extends LoginParentActivity {

    private PhoneInputView phoneInputView;

    /**
     * A field, so the same listener object is registered on every tap. It reads phoneInputView
     * only when called, so it relies on onCreate having run.
     */
    private final SmsVerificationListener sendCodeListener = new SmsVerificationListener() {
        @Override
        public void success(String secret) {
            if (loader != null)
                loader.hide();
            Intent intent = new Intent(PhoneLoginActivity.this, PhoneSignupVerificationActivity.class);
            intent.putExtra(Constants.PHONE_NUMBER, phoneInputView.getInputValue());
            intent.putExtra(Constants.VERIFICATION_SECRET, secret);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(Object error) {
            handleLoginError(error, phoneInputView.getInputValue());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.login));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        phoneInputView = findViewById(R.id.phone_login_input_view);
        phoneInputView.setupInput();
        findViewById(R.id.phone_login_continue).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                hideKeyboard(PhoneLoginActivity.this);
                // An empty country code is reported first; only after that is the whole input
                // checked with MyUtility.isValidPassword.
                if (phoneInputView.getPhoneCode().isEmpty()) {
                    showMessagePopup(getString(R.string.select_country_code));
                } else if (!MyUtility.isValidPassword(phoneInputView.getInputValue())) {
                    showMessagePopup(getString(R.string.number_is_incorrect));
                } else {
                    ParseUser.logOut();
                    if (loader != null)
                        loader.show();
                    // The listener is set before init and sendCode, so it is already in place when
                    // the send reports back.
                    VerificationUtils.setSendCodeListener(sendCodeListener);
                    VerificationUtils.init(PhoneLoginActivity.this);
                    VerificationUtils.sendCode(phoneInputView.getInputValue(), false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
