/*
 * Runs the app's launch path under Robolectric: the Application's start, Splash routing by login
 * state and account flags, the device check at signup, the remote configuration gate, and the app
 * lock after time in the background. Each test sets persistent flags or logs in through the Parse
 * SDK, launches Splash with a launcher intent, and waits for a started activity, a Popup or an
 * AlertDialog with the helpers of AppTestBase. Server rows are changed through the master-key REST
 * helper and removed again in finally blocks. Configuration values are altered by a local HTTP
 * proxy that rewrites GetConfigurations answers.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.classes.OpenUDID_manager;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NetworkChangeReceiver;
import com.lanlelor.android.widgets.PhoneInputView;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Job A1: the app's start (MyUtility) and the Splash's routing. */
public class AppStartTest extends AppTestBase {

    /**
     * Builds the same MAIN/LAUNCHER intent a home-screen launch sends, so Splash takes its normal
     * start path.
     */
    private static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** A first start: MyUtility.onCreate runs to its end, the Splash offers the languages once
     *  ParseConfig is in, and a chosen language leads a new user to the phone signup. */
    @Test
    public void newUserChoosesLanguageThenReachesPhoneSignup() {
        // Scans every receiver the app registered; finding a NetworkChangeReceiver among them is
        // what the check relies on.
        boolean receiverRegistered = false;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getBroadcastReceiver() instanceof NetworkChangeReceiver) receiverRegistered = true;
        assertTrue("MyUtility.onCreate ran to its last step", receiverRegistered);
        // The app's API URL must equal the environment variable that points at the test's Parse
        // server.
        assertEquals(env("BASIRLY_API_URL"), MyUtility.getApiUrl());

        Splash splash = launch(Splash.class, launcherIntent()).get();
        // The choices appear only once the configuration has arrived, so this polls until a
        // visible child containing the English name exists and returns that row to be tapped.
        View english = waitFor("the English choice", () -> {
            ViewGroup choices = splash.findViewById(R.id.splash_initial_choice_layout);
            for (int i = 0; i < choices.getChildCount(); i++) {
                View choice = choices.getChildAt(i);
                if (choice.getVisibility() == View.VISIBLE && findText(choice, MpLanguages.English.getName()) != null)
                    return choice;
            }
            return null;
        });
        tap(english);

        waitForStart(PhoneSignupActivity.class);
        // The choice stores LanguageSelected persistently; the other tests set this flag directly
        // to skip the choice.
        assertTrue(MyUtility.getImmortalBoolean(Constants.LanguageSelected));
    }

    /** A returning, verified customer goes straight to the home screen. */
    @Test
    public void loggedInCustomerStartsAtHome() throws Exception {
        // Presetting the flag skips the language choice, so Splash routes on the login state
        // alone.
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);

        launch(Splash.class, launcherIntent());

        waitForStart(NewHomePageActivity.class);
    }

    /** A professional's session in the customer app: the update dialog, and OK logs out. */
    @Test
    public void loggedInProfessionalGetsUpdateDialogAndIsLoggedOut() throws Exception {
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
        ParseUser.logIn(PRO_EMAIL, PRO_PASSWORD);

        Splash splash = launch(Splash.class, launcherIntent()).get();
        // No Branch session is opened for a professional: the start waits for its 30 s fallback.
        idle(3000);
        // Real time passes first so network answers can land; then the main looper's clock jumps
        // ahead in one step, so the delayed fallback runs without waiting for it in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Popup update = waitForPopup(splash, splash.getString(R.string.update_application_for_professional));
        // After the right button, only the end of the session is checked: the current user must
        // become null.
        tap(update.getRightButton());

        waitFor("the logout", () -> ParseUser.getCurrentUser() == null);
    }

    /** A blocked account (a fresh one) stops at the blocked dialog. */
    @Test
    public void blockedUserIsStoppedAtStart() throws Exception {
        // The timestamp makes the username unique across runs, so creation never collides with a
        // leftover account.
        String name = "blocked" + System.currentTimeMillis() + "@basirly.local";
        // Created with the master key so the blocked field is set at creation; the returned
        // objectId is kept for the cleanup.
        String id = rest("POST", "users", new JSONObject().put("username", name).put("email", name)
                .put("password", "Blocked123!").put("blocked", true)).getString("objectId");
        try {
            MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
            ParseUser.logIn(name, "Blocked123!");
            Splash splash = launch(Splash.class, launcherIntent()).get();
            waitForPopup(splash, splash.getString(R.string.blocked_user_message));
        } finally {
            // Runs even when the wait times out, so reruns don't pile up blocked accounts.
            rest("DELETE", "users/" + id, null);
        }
    }

    /** A device in BlackListedDevices (the seeded one) may not sign up. */
    @Test
    public void blackListedDeviceIsRefusedAtSignup() {
        // Kept so the real device id can be restored; the static field is shared by every test in
        // the JVM.
        String ownId = OpenUDID_manager.getOpenUDID();
        // Replaces the static openUDID by reflection, so the signup check sends this id instead of
        // the device's own.
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "openUDID", "blocked-device-0001");
        try {
            MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
            launch(Splash.class, launcherIntent());
            // Launches the signup screen from the intent Splash started, since Robolectric records
            // started activities without creating them.
            PhoneSignupActivity signup = launch(PhoneSignupActivity.class, waitForStart(PhoneSignupActivity.class)).get();
            PhoneInputView input = signup.findViewById(R.id.phone_input_view);
            input.setDialCode("+1");
            input.getInputTextView().setText("5551234567");
            tap(signup.findViewById(R.id.phone_signup_continue));

            waitForPopup(signup, signup.getString(R.string.not_authorized));
        } finally {
            ReflectionHelpers.setStaticField(OpenUDID_manager.class, "openUDID", ownId);
            // Clears the static flag so later tests in the same JVM start without it.
            MyUtility.isBlackListedDevice = false;
        }
    }

    /** The service's configurations: a major version above the build forces an update; maintenance blocks. */
    @Test
    public void forcedUpdateAndMaintenanceBlockTheStart() throws Exception {
        Map<String, String> answer = new HashMap<>();
        HttpServer service = serviceAnswering(answer);
        String serviceUrl = MyUtility.getServiceUrl();
        // Points the app at the local proxy on the port the system chose when it bound port 0.
        MyUtility.setServiceUrl("http://127.0.0.1:" + service.getAddress().getPort() + "/");
        try {
            // The map is shared with the proxy's handler, so values put between launches change
            // what the next GetConfigurations answer carries.
            answer.put("MajorVersion", "73");
            Splash first = launch(Splash.class, launcherIntent()).get();
            waitForDialog(first.getString(R.string.major_update));

            // The second launch relies on 72 not forcing an update, so the start goes on to the
            // maintenance check; the value is the string "True".
            answer.put("MajorVersion", "72");
            answer.put("UnderMaintenance", "True");
            Splash second = launch(Splash.class, launcherIntent()).get();
            waitForDialog(second.getString(R.string.under_maintenance_text));
        } finally {
            // Restores the service URL and stops the proxy even after a failure, so later tests
            // reach the configured service.
            MyUtility.setServiceUrl(serviceUrl);
            service.stop(0);
        }
    }

    private static void waitForDialog(String message) {
        waitFor("dialog \"" + message + "\"", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Looks only at the latest AlertDialog Robolectric recorded, and it must still be
            // showing; contentEquals compares its CharSequence message with the String.
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
    }

    /** The stand-in service, with some GetConfigurations values replaced. */
    private static HttpServer serviceAnswering(Map<String, String> answer) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                // Forwards each request to the configured service under the same path. The path's
                // leading slash is dropped before it is appended, so BASIRLY_SERVICE_URL is
                // expected to end with a slash.
                HttpURLConnection c = (HttpURLConnection) new URL(env("BASIRLY_SERVICE_URL") + path.substring(1)).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] in = ex.getRequestBody().readAllBytes();
                // A body is forwarded only when one came in, because HttpURLConnection turns a GET
                // into a POST once its output stream is used.
                if (in.length > 0) {
                    c.setDoOutput(true);
                    try (OutputStream o = c.getOutputStream()) { o.write(in); }
                }
                // An error status makes getInputStream throw, which ends in the 500 answer below.
                String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Only GetConfigurations answers are parsed. Each map entry replaces or adds a
                // key, always with a string value, for example "True" rather than a boolean.
                if (path.endsWith("/GetConfigurations")) {
                    JSONObject config = new JSONObject(text);
                    for (Map.Entry<String, String> e : answer.entrySet()) config.put(e.getKey(), e.getValue());
                    text = config.toString();
                }
                byte[] out = text.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                // Keeps the upstream status code, with the length of the rewritten UTF-8 bytes
                // rather than the upstream length.
                ex.sendResponseHeaders(c.getResponseCode(), out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(500, -1);
            } finally {
                // Closing in finally ends the exchange on every path, so the app's request is
                // never left open.
                ex.close();
            }
        });
        s.start();
        return s;
    }

    /** Job A3: the app lock, switched on in the settings with a one-minute delay: back within the
     *  minute the lock screen lets the user through; back later it asks for the fingerprint. */
    @Test
    public void appLockAsksForFingerprintAfterTheChosenDelay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // A fresh process: no screen of an earlier test counts as shown, no lock is pending.
        ReflectionHelpers.setStaticField(MyUtility.class, "activeActivityCount", 0);
        // Lock flags are static and shared with earlier tests, so both are reset before any screen
        // starts.
        SessionActivity.skipLockCheck = false;
        LockScreenActivity.locked = false;
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);

        ActivityController<SettingsActivity> settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        tap(settings.get().findViewById(R.id.settings_finger_print));
        // Turning the setting on first raises a biometric prompt; the shadow prompt has to succeed
        // before the biometric settings screen starts.
        answerPrompt();
        ActivityController<BiometricSettingsActivity> biometric =
                launch(BiometricSettingsActivity.class, waitForStart(BiometricSettingsActivity.class));
        // Switches the lock on and picks the one-minute delay; these views take plain clicks.
        biometric.get().findViewById(R.id.finger_print_push_toggle).performClick();
        biometric.get().findViewById(R.id.after_one_minute).performClick();
        // Stopped first, so the later stop of the biometric screen is the one that sends the app
        // to the background.
        settings.pause().stop();

        // Zero milliseconds away is within the one-minute delay.
        ActivityController<LockScreenActivity> lock = comeBack(biometric, 0);
        waitFor("the lock screen to let the user through", lock.get()::isFinishing);
        // No prompt was raised: the lock screen finished without asking for a fingerprint.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        lock.pause().stop().destroy();

        // 120_000 ms, two minutes, is past the one-minute delay, so this time the lock stays on
        // and prompts.
        lock = comeBack(biometric, 120_000);
        assertTrue(LockScreenActivity.locked);
        answerPrompt();
        waitFor("the unlock", lock.get()::isFinishing);
        assertTrue(!LockScreenActivity.locked);
    }

    /** The app goes to the background (its last screen stops), stays away so long, and comes back. */
    private static ActivityController<LockScreenActivity> comeBack(ActivityController<?> screen, long awayMillis) {
        screen.pause().stop();
        // Backdates the stored stop time by awayMillis; for example 120_000 makes the last stop
        // two minutes ago.
        MyUtility.putImmortalLong(Constants.LAST_SESSION_STOP_TIME, System.currentTimeMillis() - awayMillis);
        // Restarting the same screen is the return to the foreground that leads to the lock
        // screen's start.
        screen.restart();
        Intent toLock = waitForStart(LockScreenActivity.class);
        // The lock intent must carry EXTRA_LOCK_ON_RESUME, which marks a lock raised by the
        // return.
        assertTrue(toLock.getBooleanExtra(Constants.EXTRA_LOCK_ON_RESUME, false));
        return launch(LockScreenActivity.class, toLock);
    }

    private static void answerPrompt() {
        // Returns once a current prompt exists, then the shadow reports a successful
        // authentication for it.
        waitFor("the biometric prompt", ShadowBiometricPrompt::getCurrentPrompt);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
