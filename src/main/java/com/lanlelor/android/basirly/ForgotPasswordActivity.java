/*
 * Sends a Parse password-reset email to an address the user types. The submit button refuses
 * blacklisted devices with the shared not-authorized popup. Otherwise requestReset normalizes the
 * address, checks its format and has EditProfileActivityNew.validateEmailAddress vet it. Only
 * after that does sendResetEmail show the loader and call requestPasswordResetInBackground.
 * onResetResult hides the loader and shows a popup that closes the screen only after success.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Locale;

public class ForgotPasswordActivity extends GeneralActivity {

    private EditText emailField;
    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.forgot_password));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show up button.
        }

        emailField = findViewById(R.id.forgot_password_username);
        submitButton = findViewById(R.id.forgot_password_button);
        submitButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // The blacklist flag is read on every tap, so its value at tap time decides the
                // outcome.
                if (MyUtility.isBlackListedDevice)
                    GeneralActivity.showNotAuthorizedPopup(ForgotPasswordActivity.this, loader);
                else
                    requestReset();
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // up button goes back
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateEmail(String email) {
        if (!MyUtility.isValidEmail(email)) {
            showMessage(getString(R.string.edit_profile_email_validation), false);
            return false;
        }
        return true;
    }

    private void requestReset() {
        MyUtility.hideKeyboard(this);
        String email = emailField.getText().toString().toLowerCase(new Locale("EN")).trim();
        if (validateEmail(email))
            EditProfileActivityNew.validateEmailAddress(this, email, () -> sendResetEmail(email));
    }

    private void onResetResult(@Nullable ParseException e) {
        if (loader != null)
            loader.hide();

        if (e == null) {
            showMessage(getString(R.string.verification_email_sent), true);
        } else {
            // An unregistered address gets its own message and is not logged; any other failure is
            // logged and shown as a generic error.
            if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                showMessage(getString(R.string.email_not_registered), false);
            } else {
                ClientErrorLogUtils.logError(e);
                showMessage(getString(R.string.error_occured), false);
            }
        }
    }

    private void sendResetEmail(@NonNull String email) {
        if (loader != null)
            loader.show();

        ParseUser.requestPasswordResetInBackground(email, e -> onResetResult(e));
    }

    // utils
    public void showMessage(@NonNull String message, boolean finishOnClose) {
        // finishOnClose decides whether dismissing the popup also closes the activity; in this
        // class only the success result passes true.
        final Popup popup = new Popup(this);
        popup.setPopupTitle(message);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                if (finishOnClose)
                    finish();
            }
        });
        popup.show();
    }
}
