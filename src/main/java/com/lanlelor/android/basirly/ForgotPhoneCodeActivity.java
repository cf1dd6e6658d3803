/*
 * Lets a user who lost their phone code send a support request with their name and phone number.
 * submitRequest validates the form, shows the loader and builds a contact JSON through
 * ContactUsObject with device details. It adds version and device-language fields and posts the
 * JSON through ServiceManager.sendContactRequest. A ResponseData body of exactly "sent", JSON
 * quotes included, shows a success popup that closes the screen; any other body logs an error and
 * shows the generic error popup.
 */
package com.lanlelor.android.basirly;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.dordanor.classes.ContactUsObject;
import com.dordanor.classes.MPConfigurations;
import com.lanlelor.android.service.CallBack;
import com.lanlelor.android.service.ResponseData;
import com.lanlelor.android.service.ServiceManager;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.RootUtil;
import com.lanlelor.android.widgets.PhoneInputView;
import com.lanlelor.android.widgets.Popup;

import emoji4j.EmojiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPhoneCodeActivity extends GeneralActivity {

    private EditText nameField;
    private PhoneInputView phoneInput;
    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_phone_code);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.forgot_code_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show up button.
        }

        nameField = findViewById(R.id.forgot_password_name);
        phoneInput = findViewById(R.id.signup_phone);
        submitButton = findViewById(R.id.forgot_password_button);
        submitButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                submitRequest();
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

    private boolean validateForm(@NonNull String phoneCode, @NonNull String phone) {
        // The name needs at least 3 characters counted untrimmed, and a country code must be
        // chosen before the number itself is checked.
        if (nameField.getText().toString().length() < 3) {
            showMessage(getString(R.string.contact_us_invalid_name), false);
            return false;
        }
        if (phoneCode.length() == 0) {
            showMessage(getString(R.string.select_country_code), false);
            return false;
        }
        // The code and number are validated as one string, e.g. "+1" and "5551234" are checked as
        // "+15551234".
        if (!MyUtility.isValidPhone(phoneCode + phone)) {
            showMessage(getString(R.string.number_is_incorrect), false);
            return false;
        }
        return true;
    }

    private void submitRequest() {
        MyUtility.hideKeyboard(this);
        if (!validateForm(phoneInput.getPhoneCode(), phoneInput.getPhoneNumber()))
            return;

        if (loader != null)
            loader.show();

        try {
            // prepare billing state
            String billing = "";
            // billing stays empty without a billing client; otherwise hasAccount picks "Enabled"
            // or "No Account".
            if (billingUtils != null && billingUtils.getBillingClient() != null)
                billing = billingUtils.hasAccount ? "Enabled" : "No Account";

            // prepare data to be posted
            JSONObject contactObj = new ContactUsObject(ForgotPhoneCodeActivity.this, MyUtility.getCurrentLanguageId(),
                    EmojiUtils.htmlify(nameField.getText().toString()), phoneInput.getInputValue(),
                    getString(R.string.forgot_mobile_code), "",
                    MyUtility.getAvailableMemoryMb(this), billing, "", "",
                    0, "", RootUtil.isDeviceRooted()).getObject();

            // add analytics configurations
            MPConfigurations configurations = AnalyticsActivity.configurations;
            // Without analytics configurations, both version fields are sent as the string "0".
            if (configurations != null) {
                contactObj.put("MajorVersion", configurations.getMajorVersion());
                contactObj.put("MinorVersion", AnalyticsActivity.configurations.getMinorVersion());
            } else {
                contactObj.put("MajorVersion", "0");
                contactObj.put("MinorVersion", "0");
            }

            // The system locale is sent here, separately from the app language already passed to
            // ContactUsObject.
            contactObj.put("DeviceLanguage", Resources.getSystem().getConfiguration().locale.toString());

            // send contact service request
            new ServiceManager(false).sendContactRequest(contactObj.toString(), new CallBack() {
                @Override
                public void run(Object... data) {
                    Object response = data[0];
                    // Only a ResponseData first argument is handled; its body is compared with the
                    // quoted JSON string, so a bare sent does not match.
                    if (response instanceof ResponseData) {
                        if (((ResponseData) response).body.equals("\"sent\"")) {
                            ForgotPhoneCodeActivity.this.loader.hide();
                            showMessage(getString(R.string.contact_us_succeeded), true);

                        } else {
                            ClientErrorLogUtils.logError("");

                            showGenericErrorPopup();
                            ForgotPhoneCodeActivity.this.loader.hide();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A JSONException while building the payload is printed and the request is never sent.
            e.printStackTrace();
        }
    }

    // utils
    public void showMessage(@NonNull String message, boolean finishOnClose) {
        // Only the success reply passes true, so only it closes the screen; validation failures
        // leave the form open.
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
