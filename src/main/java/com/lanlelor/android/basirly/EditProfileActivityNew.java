/*
 * Fills the form from the current Parse user, checks it on save and writes it back. onSaveClicked
 * checks the email format and the phone's country code, and asks the backend to check an email
 * that differs from the stored contact email. Only after that does saveProfile put the fields and
 * save in the background. From a login, a successful save opens the home as a fresh task;
 * otherwise it returns RESULT_OK to the caller.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.lanlelor.android.widgets.PhoneInputView;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Locale;

/**
 * The user's profile: name, contact email and phone number. Opened from Settings, after a
 * provider login (Constants.FROM_LOGIN: the home follows) and when a call needs the phone number
 * (Constants.COMPLETE_PROFILE: back to the caller once saved).
 */
public class EditProfileActivityNew extends GeneralActivity {

    private EditText nameField;
    private EditText emailField;
    private PhoneInputView phoneInputView;
    /**
     * Read from Constants.FROM_LOGIN. It hides the up arrow and decides where a successful save
     * goes.
     */
    private boolean fromLogin;

    /**
     * Runs onValid once the backend accepts the address (cloud validateEmailAddress); a refused
     * address gets the validation message.
     */
    public static void validateEmailAddress(GeneralActivity activity, String email, Runnable onValid) {
        EmailSignupActivity.checkEmailAvailable(activity, email, onValid);
    }

    /**
     * An account without an email is offered its contact email as the account email; onYes saves
     * it.
     */
    public static void askForEmail(Activity activity, String contactEmail, Runnable onYes) {
        // No popup is shown when there is no email to offer or the activity is finishing.
        if (contactEmail == null || contactEmail.isEmpty() || activity.isFinishing())
            return;
        final Popup popup = new Popup(activity);
        // The string's ##value## placeholder is replaced by the contact email.
        popup.setPopupTitle(activity.getString(R.string.ask_for_email).replace("##value##", contactEmail));
        popup.setRightButtonText(activity.getString(R.string.yes));
        popup.setLeftButtonText(activity.getString(R.string.no));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                onYes.run();
            }
        });
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseUser user = ParseUser.getCurrentUser();
        // Without a logged-in user the form has nothing to edit, so the app restarts.
        if (user == null) {
            MyUtility.restartApp(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_profile_new);
        fromLogin = getIntent().getBooleanExtra(Constants.FROM_LOGIN, false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.edit_profile));
            getSupportActionBar().setDisplayHomeAsUpEnabled(!fromLogin);
        }
        nameField = findViewById(R.id.edit_profile_name);
        emailField = findViewById(R.id.edit_profile_email);
        phoneInputView = findViewById(R.id.edit_profile_phone_input_view);
        // setupInput runs before any dial code or number is set.
        phoneInputView.setupInput();

        nameField.setText(user.getString(User.NAME));
        // The contact email is shown when it is set, else the account email.
        emailField.setText(user.getString(User.CONTACT_EMAIL) != null ? user.getString(User.CONTACT_EMAIL) : user.getEmail());
        String countryCode = user.getString(User.COUNTRY_CODE);
        String phone = user.getString(User.PHONE_NUMBER);
        if (countryCode != null && !countryCode.isEmpty()) {
            phoneInputView.setDialCode(countryCode);
            if (phone != null) {
                // Example: code 44 with a stored "+44 123" gives digits 44123, shown as 123.
                // Digits that do not start with the code are shown whole.
                String digits = phone.replaceAll("[^0-9]", "");
                phoneInputView.getInputTextView().setText(digits.startsWith(countryCode) ? digits.substring(countryCode.length()) : digits);
            }
        }

        findViewById(R.id.edit_profile_save).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                hideKeyboard(EditProfileActivityNew.this);
                onSaveClicked();
            }
        });
    }

    private void onSaveClicked() {
        // The email is lower-cased with an English locale, so locale case rules such as the
        // Turkish dotless i do not change it, then trimmed.
        final String email = emailField.getText().toString().toLowerCase(new Locale("EN")).trim();
        // An empty email passes, which clears the contact email.
        if (!email.isEmpty() && !MyUtility.isValidEmail(email)) {
            showMessagePopup(getString(R.string.edit_profile_email_validation));
            return;
        }
        // A number needs a country code, because the stored number is the code followed by the
        // digits.
        if (!phoneInputView.getPhoneNumber().isEmpty() && phoneInputView.getPhoneCode().isEmpty()) {
            showMessagePopup(getString(R.string.select_country_code));
            return;
        }
        // The backend check runs only for a new, non-empty address; an unchanged one saves at
        // once.
        if (email.isEmpty() || email.equals(ParseUser.getCurrentUser().getString(User.CONTACT_EMAIL)))
            saveProfile(email);
        else
            validateEmailAddress(this, email, () -> saveProfile(email));
    }

    private void saveProfile(String email) {
        ParseUser user = ParseUser.getCurrentUser();
        user.put(User.NAME, nameField.getText().toString().trim());
        user.put(User.CONTACT_EMAIL, email);
        // An empty phone field leaves the stored code and number as they were. The "+" is dropped,
        // so dial code +44 with number 123 stores 44 and 44123.
        if (!phoneInputView.getPhoneNumber().isEmpty()) {
            String countryCode = phoneInputView.getPhoneCode().replace("+", "");
            user.put(User.COUNTRY_CODE, countryCode);
            user.put(User.PHONE_NUMBER, countryCode + phoneInputView.getPhoneNumber());
        }
        // Set on every save, whichever fields were filled.
        user.put(User.profileComplete, true);
        if (loader != null)
            loader.show();
        user.saveInBackground((ParseException e) -> {
            if (loader != null)
                loader.hide();
            if (e != null) {
                handleParseError(e);
                return;
            }
            if (fromLogin) {
                Intent intent = new Intent(this, NewHomePageActivity.class);
                // NEW_TASK with CLEAR_TASK removes the login screens, so back from the home leaves
                // the app.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // A caller waiting for the phone number gets RESULT_OK. A failed save returns
                // before this point and keeps the default result.
                setResult(RESULT_OK);
            }
            finish();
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
