package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job B6 (email login) and the professional variant's login (D29). */
public class EmailLoginTest extends AppTestBase {

    private EmailLoginActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        // As PhoneSignupActivity's "email login" opens it.
        return launch(EmailLoginActivity.class, new Intent(app, EmailLoginActivity.class)).get();
    }

    private static void logIn(EmailLoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.login_username)).setText(email);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        tap(a.findViewById(R.id.login_button));
    }

    private static void setVersionCode(int code) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
    }

    @Test
    public void customerLogsInAndReachesHome() {
        EmailLoginActivity a = open();
        logIn(a, CUSTOMER_EMAIL, CUSTOMER_PASSWORD);

        waitForStart(NewHomePageActivity.class);
        assertEquals(CUSTOMER_EMAIL, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongPasswordIsRefused() {
        EmailLoginActivity a = open();
        logIn(a, CUSTOMER_EMAIL, "Wrong-password-1");

        waitForPopup(a, a.getString(R.string.invalid_account));
        assertNull(ParseUser.getCurrentUser());
        assertNull(nextStarted());
    }

    @Test
    public void emptyEmailIsRejectedBeforeAnyLogin() {
        EmailLoginActivity a = open();
        logIn(a, "", CUSTOMER_PASSWORD);

        waitForPopup(a, a.getString(R.string.edit_profile_email_validation));
        assertNull(ParseUser.getCurrentUser());
    }

    /** The customer app (version code 72) does not serve professionals. */

    /** The professional app: the same code with a version code above 500. */
    @Test
    public void professionalInProfessionalAppReachesProfessionalHome() {
        setVersionCode(572);
        try {
            EmailLoginActivity a = open();
            logIn(a, PRO_EMAIL, PRO_PASSWORD);

            waitForStart(ProfHomePageActivity.class);
            assertEquals(PRO_EMAIL, ParseUser.getCurrentUser().getUsername());
        } finally {
            setVersionCode(72);
        }
    }
}
