/*
 * Drives EmailLoginActivity under Robolectric and checks where each login attempt ends: the next
 * started activity, a popup's text, or the cached Parse user. Each test opens the screen, fills
 * the username and password fields, taps the login button, and then waits with the inherited
 * helpers while the app talks to the Parse backend. The tests also use rest and query to seed and
 * read that backend directly. The package version code decides whether the app behaves as the
 * customer or the professional variant. The link test creates its own user over REST and deletes
 * it in a finally block.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lanlelor.android.raw.Constants;
import com.parse.ParseUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job B6 (email login) and the professional variant's login (D29). */
public class EmailLoginTest extends AppTestBase {

    /**
     * Uses a plain explicit intent with no extras, so the activity opens in its ordinary mode;
     * link mode needs the provider extras that the link test adds.
     */
    private EmailLoginActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        // As PhoneSignupActivity's "email login" opens it.
        return launch(EmailLoginActivity.class, new Intent(app, EmailLoginActivity.class)).get();
    }

    /**
     * Fires the tap and returns at once without waiting, so every caller follows with waitForStart
     * or waitForPopup to let the asynchronous login settle.
     */
    private static void logIn(EmailLoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.login_username)).setText(email);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        tap(a.findViewById(R.id.login_button));
    }

    /**
     * Writes the version code directly into Robolectric's package info for this app, so any later
     * PackageManager lookup in the test sees the new value.
     */
    private static void setVersionCode(int code) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
    }

    @Test
    public void customerLogsInAndReachesHome() {
        EmailLoginActivity a = open();
        logIn(a, CUSTOMER_EMAIL, CUSTOMER_PASSWORD);

        // Success is judged by which activity starts next and by the cached user's username, not
        // by any text on the screen.
        waitForStart(NewHomePageActivity.class);
        assertEquals(CUSTOMER_EMAIL, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongPasswordIsRefused() {
        EmailLoginActivity a = open();
        logIn(a, CUSTOMER_EMAIL, "Wrong-password-1");

        waitForPopup(a, a.getString(R.string.invalid_account));
        // A refused login must leave no cached user, and nextStarted returning null shows that no
        // further activity was started.
        assertNull(ParseUser.getCurrentUser());
        assertNull(nextStarted());
    }

    @Test
    public void emptyEmailIsRejectedBeforeAnyLogin() {
        EmailLoginActivity a = open();
        logIn(a, "", CUSTOMER_PASSWORD);

        waitForPopup(a, a.getString(R.string.edit_profile_email_validation));
        // The validation popup appears and no user ends up logged in, so an empty email never
        // produces a session.
        assertNull(ParseUser.getCurrentUser());
    }

    /** The customer app (version code 72) does not serve professionals. */
    @Test
    public void professionalInCustomerAppGetsUpdateDialogAndIsLoggedOut() {
        EmailLoginActivity a = open();
        logIn(a, PRO_EMAIL, PRO_PASSWORD);

        waitForPopup(a, a.getString(R.string.update_application_for_professional));
        // the saves started by the login (last login, live user) must not bring the session back
        idle(3000);
        assertNull(ParseUser.getCurrentUser());
    }

    /** The professional app: the same code with a version code above 500. */
    @Test
    public void professionalInProfessionalAppReachesProfessionalHome() {
        // 572 is above 500, so the same app code takes the professional path; the finally block
        // puts back 72, the customer value, even if an assertion fails.
        setVersionCode(572);
        try {
            EmailLoginActivity a = open();
            logIn(a, PRO_EMAIL, PRO_PASSWORD);

            // Reaching ProfHomePageActivity rather than NewHomePageActivity shows that the variant
            // switch took effect.
            waitForStart(ProfHomePageActivity.class);
            assertEquals(PRO_EMAIL, ParseUser.getCurrentUser().getUsername());
        } finally {
            setVersionCode(72);
        }
    }

    /** Link mode, as LoginParentActivity opens it when a Google account's email has an email
     *  account (1003): the email is fixed, and the password links Google to that account. */
    @Test
    public void linkModeLinksGoogleToTheEmailAccount() throws Exception {
        // The clock-based email and nanoTime subject make both values unique per run, so the
        // googleId query below matches only this run's link.
        String email = "link" + System.currentTimeMillis() + "@basirly.local", sub = "g" + System.nanoTime();
        // The account is created over REST with verified set, so it already exists when the screen
        // opens; its objectId is kept for the final match and for deletion.
        String id = rest("POST", "users", new JSONObject().put("username", email).put("email", email)
                .put("password", "Link12345!").put("verified", true)).getString("objectId");
        try {
            // Builds a token in JWT form: a base64url header, a base64url payload carrying sub and
            // email, and an empty third segment, without padding as JWT segments use.
            Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
            String token = b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b.encodeToString(("{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailLoginActivity.class);
            // The provider data pairs the token with an id equal to sub, and the profile names the
            // existing email account; together with the Google provider name, these extras put the
            // screen in link mode.
            intent.putExtra(Constants.EXTRA_PROVIDER_DATA, new JSONObject().put("id_token", token).put("id", sub).toString());
            intent.putExtra(Constants.EXTRA_PROVIDER_PROFILE, new JSONObject().put("provider", "email")
                    .put("username", email).put("email", email).toString());
            intent.putExtra(Constants.EXTRA_LOGIN_PROVIDER, "Google");
            EmailLoginActivity a = launch(EmailLoginActivity.class, intent).get();
            EditText emailField = a.findViewById(R.id.login_username);
            assertEquals(email, emailField.getText().toString());
            // In link mode the email field is filled from the profile and disabled, so only the
            // password is typed.
            assertFalse(emailField.isEnabled());

            ((EditText) a.findViewById(R.id.login_password)).setText("Link12345!");
            tap(a.findViewById(R.id.login_button));

            waitForStart(NewHomePageActivity.class);
            // The googleId is stored after home opens, so it is polled; requiring exactly one
            // match also catches a link written to two users.
            waitFor("Google linked to the account", () -> query("_User", jsonOf("googleId", sub)).length() == 1);
            // The linked user must be the one created above, not a new account made by the Google
            // login.
            assertEquals(id, query("_User", jsonOf("googleId", sub)).optJSONObject(0).optString("objectId"));
        } finally {
            rest("DELETE", "users/" + id, null);
        }
    }

    /**
     * Turns the checked JSONException into an unchecked one, so the helper can be called inside
     * the waitFor lambda.
     */
    private static JSONObject jsonOf(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
