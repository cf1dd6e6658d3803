/*
 * Runs the professional side of the app: before each test the installed version code is set to 572
 * so the app acts as its professional variant. Most tests log in a new Professional account with
 * loginFreshProfessional, seed CallRequest, CallDetail or UserNotification rows through the base
 * class's rest helper, and then drive the home screen, the call-back queue, the incoming video
 * call screen or the stats screen. Outcomes are read back from the backend with is. proHome goes
 * through the Splash, so each test that opens the home screen also checks that routing.
 * callMeList, tapRow and chooseInDialog are the shared ways to reach the call-back list, its row
 * buttons and list dialogs.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.VideoCallObject;
import com.lanlelor.android.utils.MyUtility;
import com.opentok.android.*;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.UUID;

import org.json.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The professional variant (version code above 500). */
public class ProfessionalJobsTest extends AppTestBase {

    @Before
    public void professionalVariant() {
        Context app = app();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(572);
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        // Reads alternating keys and values; every key must be a String, and an odd count makes
        // pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    /**
     * POSTs the pairs to the path and returns the new objectId.
     */
    static String create(String path, Object... pairs) throws Exception { return rest("POST", path, json(pairs)).getString("objectId"); }

    static JSONObject customer(boolean online) throws Exception {
        // Signs up a randomly named user through the REST users endpoint with the given isOnline
        // and returns a _User pointer for use in rows.
        return pointer("_User", create("users", "username", "" + UUID.randomUUID(), "password", "Pass1234!", "isOnline", online));
    }

    /** A new professional (as seed.js makes one) logged in; answers its id. */
    static String loginFreshProfessional() throws Exception {
        // Random usernames keep each test's professional separate from all others.
        String name = UUID.randomUUID().toString(), uid = create("users", "username", name, "password", "Pass1234!", "language", "en");
        // avgResponseTime 9000 and rating 4.5 are what the stats test expects to see.
        String proId = create("classes/Professional", "user", pointer("_User", uid), "name", "Fresh Pro", "status", "online",
                "availableForCall", true, "availableForVideoCall", true, "language", "en", "rating", 4.5, "avgResponseTime", 9000, "hidden", true,
                "services", new JSONArray().put("RequestType12").put("RequestType21"));
        // The user is linked back to the row before logIn, so the logged-in user carries its
        // professional pointer.
        rest("PUT", "users/" + uid, json("professional", pointer("Professional", proId)));
        ParseUser.logIn(name, "Pass1234!");
        return proId;
    }

    /** A new customer's call-back request (online: as setOnlineStatus leaves one). */
    static String callBackRequest(String proId, boolean online) throws Exception {
        JSONObject user = customer(online);
        // The ACL gives read access to the customer and to the current user, so this must run
        // after loginFreshProfessional has logged the professional in.
        return create("classes/CallRequest", "user", user, "professional", pointer("Professional", proId),
                "status", "PENDING", "videoCall", true, "ACL", json(user.getString("objectId"), json("read", true),
                        ParseUser.getCurrentUser().getObjectId(), json("read", true)));
    }

    static JSONObject videoCall(String proId) throws Exception {
        // One random value serves as both sessionId and token, and those are what the tests
        // connect with.
        String key = "" + UUID.randomUUID();
        JSONObject call = json("user", customer(true), "professional", pointer("Professional", proId), "status", "REQUESTED",
                "isVoice", false, "sessionId", key, "token", key);
        // Returns the posted row with callId added, the id the incoming screen is opened with.
        return call.put("callId", rest("POST", "classes/CallDetail", call).getString("objectId"));
    }

    static void pendingNotice(String proId) throws Exception {
        // Readable by the logged-in professional; the home test expects it in the first tab's
        // badge.
        create("classes/UserNotification", "professional", pointer("Professional", proId), "type", "RequestMessage", "language", "en",
                "ACL", json(ParseUser.getCurrentUser().getObjectId(), json("read", true)));
    }

    static boolean is(String cls, String id, String field, Object value) {
        // Compares String.valueOf of both sides, so Boolean true matches a stored true, and a
        // missing field (opt gives null) matches only a null value.
        return String.valueOf(value).equals(String.valueOf(rest("GET", "classes/" + cls + "/" + id, null).opt(field)));
    }

    static String s(int id) { return app().getString(id); }

    static Intent fromSplash() {
        // A launcher intent makes the Splash route as at app start, and the wait fails unless it
        // starts the professional home.
        launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return waitForStart(ProfHomePageActivity.class);
    }

    static ProfHomePageActivity proHome() { return launch(ProfHomePageActivity.class, fromSplash()).get(); }

    static String badge(Activity home, int tab) {
        // The bottom navigation's first child holds the tab items, and tab picks one by position;
        // a badge that is not visible reads as an empty string.
        View item = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.nav_view)).getChildAt(0)).getChildAt(tab);
        TextView v = item.findViewById(R.id.action_prof_call_me_badge);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    static void chooseInDialog(View opener, int row) {
        tap(opener);
        // The 300 ms idles let the dialog show before its row is clicked and let the choice's
        // handler run afterwards.
        idle(300);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
        idle(300);
    }

    static RecyclerView callMeList(Activity home, int count) {
        home.findViewById(R.id.navigation_call_me).performClick();
        // Waits until the adapter holds exactly count items and the last of them is bound, so
        // tapRow can reach rows by position.
        return waitFor("list", () -> {
            RecyclerView r = home.findViewById(R.id.recyclerView);
            return r != null && r.getAdapter() != null && r.getAdapter().getItemCount() == count
                    && r.findViewHolderForAdapterPosition(count - 1) != null ? r : null;
        });
    }

    static void tapRow(RecyclerView list, int row, int button) {
        // Throws NullPointerException if that row's holder is not bound.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(button).performClick();
    }

    static ProfVideoCallActivity ringing(String callId, long timeoutMillis) {
        // Camera and microphone are granted first; the timeout is how long, in milliseconds, the
        // screen rings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return launch(ProfVideoCallActivity.class, new Intent().putExtra(VideoCallObject.CALL_ID, callId)
                .putExtra(VideoCallObject.TIMEOUT, timeoutMillis)).get();
    }

    /** A device's audio output rate (Robolectric answers null). */
    static void withDeviceAudio(Activity a) {
        // Walks down the ContextWrapper chain to the base ContextImpl, because the system-service
        // override is set on that context's shadow; every other property answers null.
        Context c = a;
        while (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(c)).setSystemService(Context.AUDIO_SERVICE, new AudioManager(a) {
            @Override
            public String getProperty(String key) {
                return PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : null;
            }
        });
    }

    /** Splash -> home for the seeded professional. */
    @Test
    public void splashRoutesProfessionalToProfHome() throws Exception {
        // Uses the seeded professional account; fromSplash fails unless the Splash opens the
        // professional home.
        ParseUser.logIn(PRO_EMAIL, PRO_PASSWORD);
        fromSplash();
    }

    /** Home from the Splash: badges, permissions asked, LoginHistory row, tabs. */
    @Test
    public void profHomeTabsBadgesPermissionsAndLoginHistory() throws Exception {
        String proId = loginFreshProfessional();
        JSONObject byUser = json("user", pointer("_User", ParseUser.getCurrentUser().getObjectId()));
        callBackRequest(proId, true);
        pendingNotice(proId);
        // With notifications disabled, the home screen is expected to start the app notification
        // settings.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        var home = proHome();
        // The second tab's badge counts the pending call-back request, and the first counts the
        // notice.
        waitFor("badges", () -> badge(home, 1).equals("1") && badge(home, 0).equals("1"));
        String asked = "";
        // Drains every started intent, joining their actions so both settings actions can be
        // checked in one string.
        for (Intent i; (i = nextStarted()) != null; ) asked += i.getAction() + " ";
        assertTrue(asked, asked.contains(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                && asked.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        waitFor("login row", () -> query("LoginHistory", byUser).length() > 0);

        callMeList(home, 1);
        home.findViewById(R.id.navigation_settings).performClick();
        waitForStart(SettingsActivity.class);
    }

    /** Requests, a filter; unavailable refused while a call-back is pending, then allowed; calls off. */
    @Test
    public void availabilityAndRequestFilters() throws Exception {
        String proId = loginFreshProfessional(), pending = callBackRequest(proId, true);
        pendingNotice(proId);
        var home = proHome();
        RecyclerView list = home.findViewById(R.id.prof_dashboard_list_view);
        waitFor("pending", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // Row 2 of the filter dialog filters to rejected requests, which excludes the pending one,
        // so the list empties.
        chooseInDialog(home.findViewById(R.id.prof_dashboard_funnel), 2);
        waitFor("rejected", () -> list.getAdapter().getItemCount() == 0);

        // Asks for 1 day; it must be refused while the call-back request is still pending.
        unavailableFor(home, 0, 1);
        waitForPopup(home, s(R.string.reply_pending_requests_first));
        // Once the request is rejected over REST, going offline (row 1) and then unavailable for 3
        // hours both succeed.
        rest("PUT", "classes/CallRequest/" + pending, json("status", "REJECTED"));
        chooseInDialog(home.findViewById(R.id.professional_status), 1);
        waitFor("offline", () -> is("Professional", proId, "status", "offline"));
        unavailableFor(home, 1, 3);
        // The period is stored as the amount, a spaced hyphen and the unit name.
        waitFor("3 hours", () -> is("Professional", proId, "unavailablePeriod", "3 - Hours"));

        // Row 1 of each call-status dialog turns that kind of call off.
        chooseInDialog(home.findViewById(R.id.professional_call_status), 1);
        waitFor("voice off", () -> is("Professional", proId, "availableForCall", false));
        chooseInDialog(home.findViewById(R.id.professional_video_call_status), 1);
        waitFor("video off", () -> is("Professional", proId, "availableForVideoCall", false));
    }

    /** Unavailable for amount days (unit 0) or hours (1). */
    static void unavailableFor(Activity home, int unit, int amount) {
        // Row 2 of the status dialog is unavailable; the sure popup's left button opens the picker
        // dialog.
        chooseInDialog(home.findViewById(R.id.professional_status), 2);
        tap(waitForPopup(home, s(R.string.prof_unavailable_sure)).getLeftButton());
        idle(300);
        var d = ShadowDialog.getLatestDialog();
        NumberPicker type = d.findViewById(R.id.prof_unavailable_type_picker), value = d.findViewById(R.id.prof_unavailable_value_picker);
        // The pickers start at unit 0 and amount 1, so only changes are fired, by calling the
        // listeners directly: unit 1 and amount 3 fire 0 to 1 on the type picker and 1 to 3 on the
        // value picker.
        if (unit != 0) shadowOf(type).getOnValueChangeListener().onValueChange(type, 0, unit);
        if (amount != 1) shadowOf(value).getOnValueChangeListener().onValueChange(value, 1, amount);
        // The done button sends the chosen period.
        tap(d.findViewById(R.id.prof_unavailable_done));
        idle(300);
    }

    /** Call-back queue: one request triggered, its countdown left to time out; one rejected. */
    @Test
    public void callBackQueueTriggerTimeoutAndReject() throws Exception {
        String proId = loginFreshProfessional(), first = callBackRequest(proId, true), second = callBackRequest(proId, true);
        var home = proHome();
        var list = callMeList(home, 2);
        // Calling back the first row sets it TRIGGERED and shows the countdown as a fragment
        // tagged progress.
        tapRow(list, 0, R.id.call_button);
        waitFor("countdown", () -> home.getSupportFragmentManager().findFragmentByTag("progress") != null);
        assertTrue(is("CallRequest", first, "status", "TRIGGERED"));
        // 31 seconds of looper time run out the countdown, after which the request is TIMEOUT and
        // only the second request is listed and counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("timed out", () -> is("CallRequest", first, "status", "TIMEOUT"));
        waitFor("one left", () -> list.getAdapter().getItemCount() == 1 && badge(home, 1).equals("1"));

        // Deleting the remaining request asks for confirmation, then rejects it and leaves no rows
        // and a hidden badge.
        tapRow(list, 0, R.id.call_delete);
        tap(waitForPopup(home, s(R.string.sure_delete_call_prof)).getLeftButton());
        waitFor("rejected", () -> is("CallRequest", second, "status", "REJECTED"));
        waitFor("none left", () -> list.getAdapter().getItemCount() == 0 && badge(home, 1).isEmpty());
    }

    /** The countdown dialog that the framework restores (a rotation) closes at once. */
    @Test
    public void callBackCountdownRestoredByTheFrameworkCloses() throws Exception {
        callBackRequest(loginFreshProfessional(), true);
        var screen = launch(ProfHomePageActivity.class, fromSplash());
        tapRow(callMeList(screen.get(), 1), 0, R.id.call_button);
        waitFor("countdown", () -> screen.get().getSupportFragmentManager().findFragmentByTag("progress") != null);
        // recreate destroys and rebuilds the activity, so the framework restores the progress
        // fragment, and the screen must close it.
        screen.recreate();
        waitFor("restored one closed", () -> screen.get().getSupportFragmentManager().findFragmentByTag("progress") == null);
    }

    /** Call back refused: the customer is offline; the professional is in a call. */
    @Test
    public void callBackRefusedWhenCustomerOfflineOrProInCall() throws Exception {
        // The offline customer's request is created first and row 0 is tapped, so this test
        // depends on the list showing it first.
        String proId = loginFreshProfessional(), offline = callBackRequest(proId, false);
        callBackRequest(proId, true);
        var home = proHome();
        tapRow(callMeList(home, 2), 0, R.id.call_button);
        // The right button of the unavailable popup leaves the request PENDING.
        tap(waitForPopup(home, s(R.string.user_unavailable_for_call)).getRightButton());
        assertTrue(is("CallRequest", offline, "status", "PENDING"));

        // With inCall set on the Professional and 1.6 s idled, calling back the online customer's
        // row must show active_call_no_answer.
        rest("PUT", "classes/Professional/" + proId, json("inCall", true));
        idle(1600);
        tapRow(callMeList(home, 2), 1, R.id.call_button);
        waitForPopup(home, s(R.string.active_call_no_answer));
    }

    /** Incoming video call answered, the customer's stream subscribed, hung up: completed. */
    @Test
    public void incomingVideoCallAnsweredThenCompleted() throws Exception {
        JSONObject call = videoCall(loginFreshProfessional());
        String callId = call.getString("callId");
        // The customer connects and publishes before the screen opens, so there is a stream to
        // subscribe once the call is answered.
        Session customer = new Session.Builder(app(), "key", call.getString("sessionId")).build();
        customer.connect(call.getString("token"));
        customer.publish(new Publisher.Builder(app()).build());
        ProfVideoCallActivity screen = ringing(callId, 60_000);
        // Audio properties are set before answering, while the call is still only ringing.
        withDeviceAudio(screen);
        screen.findViewById(R.id.answer_fab).performClick();
        waitFor("active", () -> is("CallDetail", callId, "status", "ACTIVE"));
        waitFor("stream", () -> ((ViewGroup) screen.findViewById(R.id.subscriber_container)).getChildCount() > 0);
        idle(300);
        // leaving the screen mid-call: picture-in-picture, the controls hidden
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        screen.onUserLeaveHint();
        assertTrue(screen.isInPictureInPictureMode());
        screen.onPictureInPictureModeChanged(true, screen.getResources().getConfiguration());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.fullscreen_content_controls).getVisibility());
        // Hanging up an answered call marks it COMPLETED, unlike a hang-up while it still rings.
        screen.findViewById(R.id.hang_fab).performClick();
        waitFor("completed", () -> is("CallDetail", callId, "status", "COMPLETED"));
    }

    /** Hanging up while it rings declines the call; a call left ringing is reported as no answer. */
    @Test
    public void incomingVideoCallDeclinedOrUnanswered() throws Exception {
        String proId = loginFreshProfessional(), declined = videoCall(proId).getString("callId");
        // Hang-up while ringing must set the call to DECLINED.
        ringing(declined, 60_000).findViewById(R.id.hang_fab).performClick();
        waitFor("declined", () -> is("CallDetail", declined, "status", "DECLINED"));

        String unanswered = videoCall(proId).getString("callId");
        // With a 500 ms timeout the unanswered call must be marked NO_ANSWER.
        ringing(unanswered, 500);
        waitFor("no answer", () -> is("CallDetail", unanswered, "status", "NO_ANSWER"));

        // an incoming call whose intent gives no timeout rings for the default time
        ProfVideoCallActivity noTimeout = launch(ProfVideoCallActivity.class,
                new Intent().putExtra(VideoCallObject.CALL_ID, videoCall(proId).getString("callId"))).get();
        // 2 s is longer than the 500 ms timeout above, yet this screen must still be open; it is
        // then hung up.
        idle(2000);
        assertFalse(noTimeout.isFinishing());
        noTimeout.findViewById(R.id.hang_fab).performClick();
    }

    /** Calling back with an expired session: the login-expired popup. */
    @Test
    public void callBackWithExpiredSessionAsksToLogInAgain() throws Exception {
        String proId = loginFreshProfessional();
        callBackRequest(proId, true);
        ProfHomePageActivity home = proHome();
        RecyclerView list = callMeList(home, 1);
        // Finds the current session by its token through the REST sessions endpoint and deletes
        // it, so the next backend call made with that token fails.
        String where = java.net.URLEncoder.encode(json("sessionToken", ParseUser.getCurrentUser().getSessionToken()).toString(), "UTF-8");
        rest("DELETE", "sessions/" + rest("GET", "sessions?where=" + where, null).getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        // The list was loaded before the deletion, so this tap is the first request made with the
        // dead session.
        tapRow(list, 0, R.id.call_button);
        waitForPopup(home, s(R.string.login_expired));
    }

    /** Stats: response time from getProfessionalStats (9000 s = 2.5 h, excellent), rating. */
    @Test
    public void statsShowResponseTimeAndRating() throws Exception {
        // The expected values come from the row this creates: avgResponseTime 9000 and rating 4.5.
        loginFreshProfessional();
        Activity stats = launch(ProfessionalStatsActivity.class, new Intent(app(), ProfessionalStatsActivity.class)).get();
        waitFor("response time", () -> "2.5 hours".contentEquals(((TextView) stats.findViewById(R.id.prof_stat_response_value)).getText()));
        assertTrue(s(R.string.excelent).contentEquals(((TextView) stats.findViewById(R.id.prof_stat_response_value_des)).getText()));
        assertTrue("4.5".contentEquals(((TextView) stats.findViewById(R.id.prof_stat_rate_value)).getText()));
    }

    /** From the call notification: dashboard -> home; voice call screen without a call -> Splash. */
    @Test
    public void notificationScreensOpenFromTheirIntents() throws Exception {
        loginFreshProfessional();
        // Both screens are opened with plain intents carrying no extras, so the voice screen has
        // no call to show.
        launch(ProfessionalDashboardActivity.class, new Intent(app(), ProfessionalDashboardActivity.class));
        waitForStart(ProfHomePageActivity.class);
        launch(ProfVoiceTokCallActivity.class, new Intent(app(), ProfVoiceTokCallActivity.class));
        waitForStart(Splash.class);
    }
}
