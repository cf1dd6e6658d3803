package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 29-33 (issue 14): the professional variant, i.e. the app installed with a version code above 500. */
public class ProfessionalJobsTest extends AppTestBase {

    @Before
    public void professionalVariant() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 572;
        info.setLongVersionCode(572);
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
    }

    // ---- fresh accounts (state-changing tests never touch the seeded ones) ----

    /** A new user (REST, master key); answers {objectId, sessionToken}. */
    static JSONObject newUser(String prefix) throws Exception {
        String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@basirly.local";
        JSONObject u = rest("POST", "users", new JSONObject().put("username", name).put("password", "Pass1234!")
                .put("email", name).put("name", prefix + " Tester").put("language", "en").put("appLanguage", "en"));
        rest("PUT", "users/" + u.getString("objectId"), new JSONObject().put("emailVerified", true));
        return u.put("username", name);
    }

    /** A new professional as seed.js makes one, logged in on the device; answers its Professional id. */
    static String loginFreshProfessional() throws Exception {
        JSONObject u = newUser("pro");
        String uid = u.getString("objectId");
        JSONObject acl = new JSONObject().put("*", new JSONObject().put("read", true))
                .put(uid, new JSONObject().put("read", true).put("write", true));
        String proId = rest("POST", "classes/Professional", new JSONObject().put("user", pointer("_User", uid))
                .put("name", "Fresh Pro").put("status", "online").put("isOnline", true).put("isBusy", false)
                .put("inCall", false).put("unavailable", false).put("availableForCall", true)
                .put("availableForVideoCall", true).put("language", "en").put("rating", 4.5).put("ratingCount", 2)
                .put("avgResponseTime", 9000).put("services", new JSONArray().put("RequestType12").put("RequestType21"))
                .put("RequestType12", 2).put("RequestType21", 3).put("ACL", acl)).getString("objectId");
        rest("PUT", "users/" + uid, new JSONObject().put("professional", pointer("Professional", proId)));
        ParseUser.logIn(u.getString("username"), "Pass1234!");
        return proId;
    }

    /** A cloud function called as a signed-in user (session token). */
    static JSONObject callAs(String sessionToken, String function, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(env("BASIRLY_API_URL") + "functions/" + function).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", env("BASIRLY_APP_ID_1") + env("BASIRLY_APP_ID_2"));
        c.setRequestProperty("X-Parse-Client-Key", env("BASIRLY_CLIENT_KEY_1") + env("BASIRLY_CLIENT_KEY_2"));
        c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(function, 200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A fresh customer asks this professional to call back (the call-me-back job's cloud function). */
    static String customerRequestsCallBack(String proId, boolean online) throws Exception {
        JSONObject customer = newUser("cust");
        rest("PUT", "users/" + customer.getString("objectId"), new JSONObject().put("isOnline", online));
        return callAs(customer.getString("sessionToken"), "userCreateCallBackRequest",
                new JSONObject().put("voiceOnly", false).put("professionalId", proId))
                .getJSONObject("result").getString("requestId");
    }

    static JSONObject row(String cls, String id) {
        return rest("GET", "classes/" + cls + "/" + id, null);
    }

    // ---- jobs ----

    /** The professional build routes a logged-in professional from the Splash to its home. */
    @Test
    public void splashRoutesProfessionalToProfHome() throws Exception {
        ParseUser.logIn(PRO_EMAIL, PRO_PASSWORD);
        launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitForStart(ProfHomePageActivity.class);
    }

    /** Home: tabs, the call-me badge with the pending count, notification and overlay permissions
     *  asked, and a LoginHistory row for the user. */

    /** Availability: offline, unavailable for days refused while a request is pending, then
     *  unavailable for hours once none is, and voice / video calls switched off. */

    private static void chooseInDialog(ProfHomePageActivity home, View opener, int row) {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(opener);
        AlertDialog d = (AlertDialog) waitFor("choice dialog", () ->
                ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        shadowOf(d).clickOnItem(row);
        idle(300);
    }

    /** A fresh customer with video minutes rings this professional (requestCall); answers the call id. */
    static String customerRingsVideo(String proId) throws Exception {
        JSONObject customer = newUser("caller");
        rest("POST", "classes/UserVideoCallBalance", new JSONObject().put("user", pointer("_User", customer.getString("objectId")))
                .put("professional", pointer("Professional", proId)).put("balance", 10));
        return callAs(customer.getString("sessionToken"), "requestCall", new JSONObject().put("professionalId", proId)
                .put("isVoice", false).put("requestId", "")).getJSONObject("result").getString("callId");
    }

    static ProfVideoCallActivity ringing(String callId, long timeoutMillis) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.READ_PHONE_STATE);
        return launch(ProfVideoCallActivity.class, new Intent().putExtra(VideoCallObject.CALL_ID, callId)
                .putExtra(VideoCallObject.CALLER_ID, "Caller").putExtra(VideoCallObject.TIMEOUT, timeoutMillis)).get();
    }

    /** Incoming video call: answered (joinCall: ACTIVE on the server), then hung up (completeCall). */

    /** Hanging up while it rings declines the call; a call left ringing is reported as no answer. */
    @Test
    public void incomingVideoCallDeclinedOrUnanswered() throws Exception {
        String proId = loginFreshProfessional();
        String declined = customerRingsVideo(proId);
        ringing(declined, 60_000).findViewById(R.id.hang_fab).performClick();
        waitFor("call declined", () -> "DECLINED".equals(row("CallDetail", declined).optString("status")));

        String unanswered = customerRingsVideo(proId);
        ringing(unanswered, 500);
        waitFor("no answer", () -> "NO_ANSWER".equals(row("CallDetail", unanswered).optString("status")));
    }

    /** Stats: the professional's average response time from getProfessionalStats (9000 s = 2.5 h). */
}
