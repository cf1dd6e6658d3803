package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.credentials.CredentialManager;

import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.PhoneInputView;
import com.parse.ParseUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Jobs A2 (deep links), A3 (app lock) and B7-B10 (email signup, recovery, Google/Apple, choosers). */
public class SignInJobsTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String fresh() {
        return "r1." + UUID.randomUUID().toString().substring(0, 8) + "@basirly.local";
    }

    private static String newUser(boolean verified, boolean blocked) throws Exception {
        String email = fresh();
        // Creates the account on the server directly, skipping the app's signup screen, so tests
        // can start from verified/unverified and blocked states; every such user gets Secret123!,
        // the password emailLogin types.
        rest("POST", "users", new JSONObject().put("username", email).put("email", email)
                .put("password", "Secret123!").put("emailVerified", verified).put("blocked", blocked));
        return email;
    }

    private static JSONArray outboxTo(String to) {
        try {
            // Reads the whole outbox and keeps the mails whose "to" matches case-insensitively; a
            // mail without "to" reads as "" and is skipped.
            JSONArray all = new JSONArray(get("http://127.0.0.1:1337/outbox")), mine = new JSONArray();
            for (int i = 0; i < all.length(); i++)
                if (to.equalsIgnoreCase(all.getJSONObject(i).optString("to"))) mine.put(all.getJSONObject(i));
            return mine;
        } catch (Exception e) {
            // Rethrown unchecked so outboxTo can be called inside the lambda that mailsAfter hands
            // to waitFor.
            throw new RuntimeException(e);
        }
    }

    /** The server mails after answering: waits until more than {@code after} mails reached {@code to}. */
    private static int mailsAfter(String to, int after) {
        // The lambda gives null while the count is still at or below after, so the wait goes on;
        // once a new mail arrives it gives the count, e.g. after=0 and one mail gives 1. The
        // outbox is read twice, so the count returned can be higher than the one tested.
        return waitFor("mail to " + to, () -> outboxTo(to).length() > after ? outboxTo(to).length() : null);
    }

    // ---- A2 deep links ----

    @Test
    public void deepLinkAsTaskRootOpensSplash() {
        // Opened as a fresh activity, DeepLinkActivity is its task's root, and that case routes to
        // Splash.
        launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("basirly://open")));
        waitForStart(Splash.class);
    }

    @Test
    public void branchLinkInRunningAppOpensItsGoToScreen() throws Exception {
        // A signed-in customer is needed so the link's GoTo target can open.
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
        ActivityController<DeepLinkActivity> c = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("basirly://open?GoTo=BiometricSettings&campaignId=welcome&campaignType=REGULAR&channel=sms")));
        c.create();
        // Set before start() and resume(), so the link is handled as one opened inside a running
        // app rather than the task-root case that goes to Splash.
        shadowOf(c.get()).setIsTaskRoot(false);
        c.start().resume();
        waitForStart(BiometricSettingsActivity.class);
        // After forwarding to the GoTo screen, the link activity finishes itself.
        waitFor("finished", () -> c.get().isFinishing());
    }

    // ---- B7 email signup ----

    private static EmailSignupActivity signUp(String email, String password, String confirm) {
        // Each call launches a new activity, so a popup left from an earlier call cannot satisfy
        // the next wait; the caller waits for the result.
        EmailSignupActivity a = launch(EmailSignupActivity.class, new Intent(app(), EmailSignupActivity.class)).get();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.confirm_password)).setText(confirm);
        a.findViewById(R.id.sign_up).performClick();
        return a;
    }

    @Test
    public void emailSignupCreatesUserAndAsksToVerify() throws Exception {
        String email = fresh();
        EmailSignupActivity a = signUp(email, "Secret123!", "Secret123!");
        waitForPopup(a, a.getString(R.string.edit_profile_signup));
        assertFalse(MyUtility.getPreferenceBoolean("saved_user_new")); // the popup saved the signed-up user
        JSONObject user = query("_User", new JSONObject().put("username", email)).getJSONObject(0);
        assertEquals(email, user.getString("email"));
        assertFalse(user.optBoolean("emailVerified"));
        // Waits for at least one mail to the new address, the verification mail the signup
        // triggers.
        mailsAfter(email, 0);
    }

    @Test
    public void emailSignupChecks() {
        EmailSignupActivity a = signUp("not-an-email", "x", "x");
        waitForPopup(a, a.getString(R.string.edit_profile_email_validation));
        a = signUp(fresh(), "", "");
        waitForPopup(a, a.getString(R.string.invalid_password));
        a = signUp(fresh(), "Secret123!", "Other123!");
        waitForPopup(a, a.getString(R.string.not_matching_password));
        a = signUp("someone@test.invalid", "Secret123!", "Secret123!"); // validateEmailAddress says no
        waitForPopup(a, a.getString(R.string.edit_profile_email_validation));
        a = signUp(CUSTOMER_EMAIL, "Secret123!", "Secret123!");
        waitForPopup(a, a.getString(R.string.account_already_exist));
    }

    // ---- B8 recovery ----

    @Test
    public void forgotPasswordMailsResetLinkAndRejectsUnknownEmail() throws Exception {
        // Counted first because the customer's address may already have mails, so only a new one
        // proves the reset was sent.
        int before = outboxTo(CUSTOMER_EMAIL).length();
        ForgotPasswordActivity a = launch(ForgotPasswordActivity.class, new Intent(app(), ForgotPasswordActivity.class)).get();
        ((EditText) a.findViewById(R.id.forgot_password_username)).setText(CUSTOMER_EMAIL);
        tap(a.findViewById(R.id.forgot_password_button));
        waitForPopup(a, a.getString(R.string.verification_email_sent));
        mailsAfter(CUSTOMER_EMAIL, before);

        // A second screen, so the first screen's success popup cannot answer the unknown-address
        // check.
        ForgotPasswordActivity b = launch(ForgotPasswordActivity.class, new Intent(app(), ForgotPasswordActivity.class)).get();
        ((EditText) b.findViewById(R.id.forgot_password_username)).setText(fresh());
        tap(b.findViewById(R.id.forgot_password_button));
        waitForPopup(b, b.getString(R.string.email_not_registered));
    }

    private static ForgotPhoneCodeActivity forgotCode(String name, String dial, String number) {
        ForgotPhoneCodeActivity a = launch(ForgotPhoneCodeActivity.class, new Intent(app(), ForgotPhoneCodeActivity.class)).get();
        ((EditText) a.findViewById(R.id.forgot_password_name)).setText(name);
        PhoneInputView phone = a.findViewById(R.id.signup_phone);
        // A null dial code leaves no country chosen, the case forgotPhoneCodeChecks expects to be
        // rejected.
        phone.setDialCode(dial);
        phone.getInputTextView().setText(number);
        tap(a.findViewById(R.id.forgot_password_button));
        return a;
    }

    @Test
    public void forgotPhoneCodeRequestIsSent() {
        ForgotPhoneCodeActivity a = forgotCode("Sam Tester", "+1", "2015550123");
        waitForPopup(a, a.getString(R.string.contact_us_succeeded));
    }

    @Test
    public void forgotPhoneCodeChecks() {
        // The expected popups: a two-letter name, then no country code, then a two-digit number,
        // each rejected before anything is sent.
        ForgotPhoneCodeActivity a = forgotCode("Sa", "+1", "5550000001");
        waitForPopup(a, a.getString(R.string.contact_us_invalid_name));
        a = forgotCode("Sam Tester", null, "5550000001");
        waitForPopup(a, a.getString(R.string.select_country_code));
        a = forgotCode("Sam Tester", "+1", "12");
        waitForPopup(a, a.getString(R.string.number_is_incorrect));
    }

    // ---- B9 Google and Apple ----

    private static PhoneSignupActivity phoneSignup() {
        return launch(PhoneSignupActivity.class, new Intent(app(), PhoneSignupActivity.class)).get();
    }

    @Test
    public void googleSignInCreatesUserWithProfileAndOpensHome() throws Exception {
        // The nanoTime-based id is new on each run, so the googleId query finds only the user this
        // test created.
        String id = "g" + System.nanoTime(), email = fresh();
        CredentialManager.setTestGoogleAccount(id, email, "Gina Google");
        tap(phoneSignup().findViewById(R.id.google_login));
        waitForStart(NewHomePageActivity.class);
        JSONObject user = query("_User", new JSONObject().put("googleId", id)).getJSONObject(0);
        assertEquals(email, user.getString("email"));
        // The row created is the user now signed in on the device.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), user.getString("objectId"));
    }

    @Test
    public void googleAccountOfAnEmailUserIsOfferedLinking() {
        CredentialManager.setTestGoogleAccount("g" + System.nanoTime(), CUSTOMER_EMAIL, "Customer");
        PhoneSignupActivity a = phoneSignup();
        tap(a.findViewById(R.id.google_login));
        // The popup shows and no one is logged in: a Google account whose email belongs to an
        // existing email user is offered linking instead of being signed in.
        waitFor("link popup", () -> popupOf(a) != null && popupOf(a).isShowing);
        assertNull(ParseUser.getCurrentUser());
    }

    private static String appleToken(String sub, String email) {
        // Builds a token of the JWT shape: base64url without padding of a header naming alg none,
        // of a payload with sub and email, and an empty signature after the last dot.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(("{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Test
    public void appleSignInLogsInAndCancelIsSilent() throws Exception {
        PhoneSignupActivity a = phoneSignup();
        tap(a.findViewById(R.id.apple_login));
        // Apple sign-in opens its page in a dialog.
        Dialog d = waitFor("apple page", ShadowDialog::getLatestDialog);
        d.dismiss(); // cancel: 1001, nothing shown
        // Gives the app time to show something before checking that no popup appeared.
        idle(1000);
        assertNull(popupOf(a));

        String id = "a" + System.nanoTime(), email = fresh();
        tap(a.findViewById(R.id.apple_login));
        // Waits for a dialog other than the dismissed one, so the old page is not mistaken for the
        // new one.
        Dialog page = waitFor("apple page", () -> ShadowDialog.getLatestDialog() != d ? ShadowDialog.getLatestDialog() : null);
        WebView web = findView(page.getWindow().getDecorView(), WebView.class);
        // The state the app put in the page's URL is copied into the redirect, so the redirect
        // answers this request.
        String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        String redirect = "https://login-redirect.example/AppleLoginRedirect/AppleRedirectResult?state="
                + Uri.encode(state) + "&id_token=" + appleToken(id, email)
                + "&user=" + Uri.encode("{\"name\":{\"firstName\":\"Ada\",\"lastName\":\"Apple\"},\"email\":\"" + email + "\"}");
        // Hands the redirect to the web view's client as a navigation would, carrying the token
        // and the user's name and email.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        waitForStart(NewHomePageActivity.class);
        JSONObject user = query("_User", new JSONObject().put("appleId", id)).getJSONObject(0);
        assertEquals(email, user.getString("email"));
    }

    // ---- B10 choosers; B6 blocked and unverified users ----

    @Test
    public void loginChoosersOpenEmailLogin() {
        // ProvidersLoginActivity finishes at once and forwards to email login.
        assertTrue(launch(ProvidersLoginActivity.class, new Intent(app(), ProvidersLoginActivity.class)).get().isFinishing());
        waitForStart(EmailLoginActivity.class);
        // LoginActivity (SMS verification off) stays and offers email and phone login
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class)).get();
        tap(login.findViewById(R.id.login_with_email));
        waitForStart(EmailLoginActivity.class);
        // The same LoginActivity is tapped again because it stays open after the first choice.
        tap(login.findViewById(R.id.login_with_phone));
        waitForStart(PhoneLoginActivity.class);
    }

    private static EmailLoginActivity emailLogin(String email) {
        EmailLoginActivity a = launch(EmailLoginActivity.class, new Intent(app(), EmailLoginActivity.class)).get();
        ((EditText) a.findViewById(R.id.login_username)).setText(email);
        ((EditText) a.findViewById(R.id.login_password)).setText("Secret123!");
        tap(a.findViewById(R.id.login_button));
        return a;
    }

    @Test
    public void blockedUserIsNotLetIn() throws Exception {
        // The user is verified but blocked, so only the block can stop the login.
        EmailLoginActivity a = emailLogin(newUser(true, true));
        waitForPopup(a, a.getString(R.string.not_authorized));
        idle(500);
        // After the idle no activity was started: the blocked user stays on the login screen.
        assertNull(nextStarted());
    }

    @Test
    public void unverifiedUserCanResendVerification() throws Exception {
        String email = newUser(false, false);
        int sent = mailsAfter(email, 0); // the signup's own verification mail
        EmailLoginActivity a = emailLogin(email);
        // The unverified-account popup's left button asks for a new verification mail.
        tap(waitForPopup(a, a.getString(R.string.unverified_account)).getLeftButton());
        waitForPopup(a, a.getString(R.string.email_verification_sent));
        assertNull(nextStarted());
        // mailsAfter returns once the count passes sent; asserting sent + 1 shows exactly one more
        // mail went out.
        assertEquals(sent + 1, mailsAfter(email, sent));
    }
}
