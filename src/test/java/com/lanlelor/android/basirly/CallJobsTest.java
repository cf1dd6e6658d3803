/*
 * Drives the customer side of the app under Robolectric against a backend reached through the base
 * class's rest and query helpers. It covers picking a reader for an upload or a call, placing and
 * hanging up video, voice and SIP calls, listing and cancelling call-back requests, answering or
 * declining a call-back ring, and opening the app from a tapped push. Most tests first make their
 * own customer with freshCustomer, which signs up and logs in a new ParseUser, then check the
 * outcome by reading that user's rows back through rowsOf and statusOf. The @Before hook marks the
 * network connected, and list briefly turns it off so a picker's first load fails and is retried.
 * Two tests remove or cancel the rows they add for the seeded reader.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.calls.NotificationService;
import com.onesignal.OneSignal;
import com.opentok.android.Session;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/** Readers and calls, from the intents their callers build. */
public class CallJobsTest extends AppTestBase {

    /**
     * Must match the seeded reader's displayed name exactly: pick finds rows by this text, and the
     * upload test compares it with the name in the picker's result intent.
     */
    private static final String PRO = "Basira Local";
    /**
     * Granted before opening any video-call picker or screen, through freshCustomer's varargs.
     */
    private static final String[] VIDEO = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts with internet; only list switches it off, and
     * only for the launch.
     */
    @org.junit.Before
    public void online() {
        online(true);
    }

    /** Opened offline; Retry loads the list once its menu is up, as on a device. */
    private <A extends Activity> A list(Class<A> c, Intent i) {
        // Launching offline makes the screen raise its no-internet popup instead of loading, and
        // restoring internet before tapping the popup's left button makes the reload run once the
        // activity and its menu exist.
        online(false);
        A a = launch(c, i).get();
        online(true);
        tap(waitForPopup(a, a.getString(R.string.no_internet)).getLeftButton());
        return a;
    }

    private void online(boolean internet) {
        // Replaces the active network's capabilities with a new set, so whatever connectivity
        // check a screen makes sees exactly the state chosen here.
        var cm = app.getSystemService(android.net.ConnectivityManager.class);
        var caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // Without this capability the new set is empty, which reads as offline.
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A device reports its audio output (Robolectric answers null). */
    @org.robolectric.annotation.Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        @org.robolectric.annotation.Implementation
        protected String getProperty(String k) {
            // Only the output sample rate (48000) and frames per buffer (240) get values; every
            // other key still answers null, as the plain shadow does.
            return k.equals(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ? "48000" : k.equals(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ? "240" : null;
        }
    }

    private static JSONObject proRow() throws Exception {
        // Finds the seeded reader's Professional row through a pointer to PRO_EMAIL's user;
        // getJSONObject(0) throws if the query returns no rows.
        return query("Professional", new JSONObject().put("user", pointer("_User", userId(PRO_EMAIL)))).getJSONObject(0);
    }

    private static String reader(String name, boolean unavailable) throws Exception {
        // Creates an extra offline reader offering RequestType5, reusing the seeded reader's image
        // and optionally flagged unavailable, and returns its objectId so the caller can delete
        // it.
        return rest("POST", "classes/Professional", new JSONObject().put("name", name).put("image", proRow().get("image"))
                .put("services", new JSONArray().put("RequestType5")).put("status", "offline")
                .put("unavailable", unavailable)).getString("objectId");
    }

    private static void pick(Activity a, String name) {
        // Clicks the whole row container, as the upload and video pickers expect; the voice picker
        // passes its own call button instead.
        pick(a, name, R.id.select_bassara_item_container);
    }

    private static void pick(Activity a, String name, int button) {
        RecyclerView list = a.findViewById(R.id.select_bassara_list_view);
        // Only the children the RecyclerView has laid out are searched, so the named reader must
        // be among the rows currently on screen; the wait repeats until such a row and its button
        // are found.
        View row = waitFor(name, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (findText(list.getChildAt(i), name) != null) return list.getChildAt(i).findViewById(button);
            return null;
        });
        row.performClick();
    }

    private static ParseObject pro() throws Exception {
        // Fetches the seeded reader as a ParseObject, which tests put into intents as a
        // professional extra.
        return com.parse.ParseQuery.getQuery("Professional").get(proId());
    }

    /** A new customer, complete profile, logged in. */
    private String freshCustomer(double credit, String... permissions) throws Exception {
        // Permissions are granted before sign-up, so they are in place before any screen is
        // opened.
        shadowOf(app).grantPermissions(permissions);
        // nanoTime makes each username unique across tests and runs.
        String name = "r3-" + System.nanoTime() + "@basirly.local";
        ParseUser u = new ParseUser();
        u.setUsername(name);
        u.setEmail(name);
        u.setPassword("Fresh123!");
        u.put("language", "en");
        u.put("phoneNumber", name.substring(3, 13));
        u.put("countryCode", "+1");
        // signUp also makes this user the current ParseUser, which the screens and callMeActive
        // rely on.
        u.signUp();
        // Zero credit creates no balance rows at all; the no-minutes test depends on this to get
        // the not-enough-balance popup.
        if (credit > 0) {
            String row = new JSONObject().put("user", pointer("_User", u.getObjectId()))
                    .put("professional", pointer("Professional", proId())).toString();
            for (String c : new String[] {"UserVoiceBalance", "UserProfessionalBalance", "UserVideoCallBalance"})
                rest("POST", "classes/" + c, new JSONObject(row).put("balance", credit));
        }
        return u.getObjectId();
    }


    private static JSONArray rowsOf(String cls, String userId) {
        // Queries by a _User pointer built from nested maps, matching the pointer JSON the backend
        // stores.
        return query(cls, new JSONObject(Map.of("user", Map.of("__type", "Pointer", "className", "_User", "objectId", userId))));
    }

    private static String statusOf(String cls, String userId) {
        JSONArray rows = rowsOf(cls, userId);
        // Answers the status of the last row returned, or null when there is none; with several
        // rows the result follows the backend's order.
        return rows.length() == 0 ? null : rows.optJSONObject(rows.length() - 1).optString("status", null);
    }

    // 13: pick a reader for an upload

    @Test
    public void uploadPicksAReaderAndTheRequestGoesToThem() throws Exception {
        // No credit is given; the upload flow only needs a reader to be chosen.
        String user = freshCustomer(0);
        UploadActivity up = launch(UploadActivity.class, new Intent(app, UploadActivity.class) // as the home grid builds it
                .putExtra(Constants.EXTRA_UPLOAD_ENUM, UploadEnum.TarotCards)).get();
        ((android.widget.EditText) up.findViewById(R.id.upload_question)).setText("Will it rain?");
        tap(up.findViewById(R.id.upload_send));
        // The captured picker intent is relaunched by list and later serves as the request key
        // when the result is fed back to the upload screen.
        Intent pick = waitForStart(SelectBassaraActivity.class);
        // Both extra readers are created after the picker intent is captured but before the list
        // loads, so they appear in it; the finally block deletes them even if an assertion fails.
        String off = reader("r3 Off", false), away = reader("r3 Away", true);
        try {
            var a = list(SelectBassaraActivity.class, pick);
            pick(a, "r3 Off");
            // The expected text is the template with ##name## and ##price## filled in, here with a
            // price of 0.
            tap(waitForPopup(a, a.getString(R.string.select_bassara_text_offline).replace("##name##", "r3 Off").replace("##price##", "0")).getRightButton());
            pick(a, "r3 Away");
            tap(waitForPopup(a, a.getString(R.string.select_bassara_text_unavailable_follow)).getRightButton());
            pick(a, PRO);
            // Whatever popup the seeded reader raises is accepted with its left button; the
            // picker's result intent must then carry that reader's id and name.
            tap(waitFor("a popup", () -> popupOf(a) != null && popupOf(a).isShowing ? popupOf(a) : null).getLeftButton());
            Intent chosen = shadowOf(a).getResultIntent();
            assertEquals(proId(), chosen.getStringExtra(Constants.PROFESSIONAL_ID));
            assertEquals(PRO, chosen.getStringExtra(Constants.PROFESSIONAL_NAME));
            // Delivering the result under the original picker intent lets the upload screen send
            // the request; the wait ends when one of the user's Post rows has isDraft false.
            shadowOf(up).receiveResult(pick, Activity.RESULT_OK, chosen);
            waitFor("the request sent", () -> rowsOf("Post", user).toString().contains("\"isDraft\":false"));
        } finally {
            rest("DELETE", "classes/Professional/" + off, null);
            rest("DELETE", "classes/Professional/" + away, null);
        }
    }

    // 14: pick a reader for a call

    private SelectVideoCallBassaraActivity videoPicker() {
        // Goes through list, so the reader list loads only after the offline popup's Retry.
        return list(SelectVideoCallBassaraActivity.class, new Intent(app, SelectVideoCallBassaraActivity.class)
                .putExtra(Constants.EXTRA_UPLOAD_ENUM, UploadEnum.VideoCall)); // as the grid does
    }

    @Test
    public void noMinutesOffersTheStoreAndABusyReaderOffersOneCallBack() throws Exception {
        String user = freshCustomer(0, VIDEO);
        // Call-me-back is switched on for this customer before the busy-reader offer below is
        // exercised.
        callMeActive();
        SelectVideoCallBassaraActivity a = videoPicker();
        pick(a, PRO);
        // With no balance rows the popup's left button opens the video store, and the store intent
        // must name the seeded reader.
        tap(waitForPopup(a, a.getString(R.string.error_not_enough_ballance)).getLeftButton());
        assertEquals(proId(), waitForStart(VideoStoreActivity.class).getStringExtra(Constants.PROFESSIONAL_ID));

        // the call screen says busy: the call-back offer, once
        Intent busy = new Intent().putExtra("prof_status", true).putExtra("prof_obj", pro());
        // The offer text is formatted with the reader's name, so the same string matches both
        // deliveries below.
        String offer = a.getString(R.string.prof_busy_call_back, PRO);
        // The same busy result is delivered twice: the first acceptance creates a PENDING
        // CallRequest, and the second must find it and show pending_call_exists instead of
        // creating another.
        shadowOf(a).callOnActivityResult(26, Activity.RESULT_OK, busy);
        tap(waitForPopup(a, offer).getLeftButton());
        waitForPopup(a, a.getString(R.string.reader_will_call_back));
        assertEquals("PENDING", statusOf("CallRequest", user));
        shadowOf(a).callOnActivityResult(26, Activity.RESULT_OK, busy);
        tap(waitForPopup(a, offer).getLeftButton());
        waitForPopup(a, a.getString(R.string.pending_call_exists, PRO));
        // Cancelling the first request leaves the seeded reader without a pending request from
        // this customer.
        rest("PUT", "classes/CallRequest/" + rowsOf("CallRequest", user).getJSONObject(0).get("objectId"), new JSONObject(Map.of("status", "CANCELLED")));
    }

    // 14/15: with minutes, the call

    @Test
    public void outgoingVideoCallIsRequestedThenCancelledByHangUp() throws Exception {
        // A credit of 100 creates balance rows, so picking the reader starts the call screen
        // directly; the test launches it from the captured intent.
        String user = freshCustomer(100, VIDEO);
        pick(videoPicker(), PRO);
        var a = launch(UserVideoCallActivity.class, waitForStart(UserVideoCallActivity.class)).get();
        // The screen records the call as a CallDetail row in REQUESTED state; hang-up is clicked
        // only after its listener is attached, because an earlier click would do nothing.
        waitFor("the call requested", () -> "REQUESTED".equals(statusOf("CallDetail", user)));
        waitFor("the hang-up button", () -> a.findViewById(R.id.hang_fab).hasOnClickListeners());
        a.findViewById(R.id.hang_fab).performClick();
        waitFor("the call cancelled", () -> "CANCELLED".equals(statusOf("CallDetail", user)));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceAudioManager.class)
    public void outgoingVoiceCallHearsTheReaderThenHangUp() throws Exception {
        String user = freshCustomer(100, Manifest.permission.RECORD_AUDIO);
        com.lanlelor.android.utils.MyUtility.saveLanguage(String.valueOf(com.lanlelor.android.raw.MpLanguages.Arabic.getId()), app);
        // The voice picker's rows have a separate call button, so it is clicked instead of the row
        // container.
        pick(list(SelectVoiceCallBassaraActivity.class, new Intent(app, SelectVoiceCallBassaraActivity.class) // not offered in English
                .putExtra(Constants.EXTRA_UPLOAD_ENUM, UploadEnum.VoiceCall)), PRO, R.id.select_voice_prof_call); // as the grid does
        var a = launch(UserVoiceTokCallActivity.class, waitForStart(UserVoiceTokCallActivity.class)).get();
        waitFor("the call requested", () -> "REQUESTED".equals(statusOf("CallDetail", user)));
        JSONObject call = rowsOf("CallDetail", user).getJSONObject(0);
        // the reader joins; the status check connects the customer
        Session reader = new Session.Builder(app, "key", call.getString("sessionId")).build();
        reader.connect(call.getString("token"));
        reader.publish(new com.opentok.android.Publisher.Builder(app).build());
        // Advancing the main looper by 11 seconds runs the delayed work the screen queued;
        // afterwards its private subscriber field must be set.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        waitFor("the reader's stream", () -> ReflectionHelpers.getField(a, "subscriber") != null);
        a.findViewById(R.id.hang_fab).performClick();
        // After hang-up any status other than REQUESTED passes; the reader session is disconnected
        // only at the end.
        waitFor("the call ended", () -> !"REQUESTED".equals(statusOf("CallDetail", user)));
        reader.disconnect();
    }

    // 16: the old SIP voice call

    @Test
    public void oldSipVoiceCallDialsTheReaderAndHangsUp() throws Exception {
        String user = freshCustomer(0, Manifest.permission.RECORD_AUDIO);
        // The old SIP screen receives the reader as a ParseObject extra rather than an id.
        var a = launch(VoiceCallActivity.class, new Intent(app, VoiceCallActivity.class).putExtra(Constants.PROFESSIONAL_OBJECT, pro())).get();
        // the ongoing-call notification reopens it
        assertEquals(VoiceCallActivity.class.getName(), shadowOf(com.lanlelor.android.utils.NotificationUtils.mBuilder.build().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // The query uses the user's id as a plain string in user_obj, not a pointer.
        waitFor("the SIP caller id saved", () -> query("UserToPhoneGuid", new JSONObject(Map.of("user_obj", user))).length() > 0);
        // The speaker button gets its listener only once the call is established, so hang-up is
        // tested on a live call and must finish the activity.
        waitFor("the call established", () -> a.findViewById(R.id.speaker_fab).hasOnClickListeners());
        a.findViewById(R.id.hang_fab).performClick();
        assertTrue(a.isFinishing());

        // the readers' image cache keeps a bitmap that a view may still draw, even one too large for it
        android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        // A cache created with size 1 is given a 32x32 ARGB_8888 bitmap (4096 bytes of pixels),
        // and the bitmap must not be recycled afterwards.
        new com.lanlelor.android.imagedownloader.LruImageCache(1).addBitmapToMemoryCache("reader", shown);
        assertFalse(shown.isRecycled());
    }

    // 18: call-me-back settings

    private static void callMeActive() throws Exception {
        ParseUser.getCurrentUser().put("callMeActive", true);
        // save() is synchronous, so the flag is stored before the cloud function or picker reads
        // it.
        ParseUser.getCurrentUser().save();
    }

    private String pendingRequest() throws Exception {
        callMeActive();
        // Asks the cloud function for a video request (voiceOnly false) to the seeded reader and
        // returns requestId from the answer map.
        return (String) com.parse.ParseCloud.<Map<String, Object>>callFunction("userCreateCallBackRequest",
                Map.of("voiceOnly", false, "professionalId", proId())).get("requestId");
    }

    @Test
    public void callBackSettingsListAndCancelThePendingRequest() throws Exception {
        String user = freshCustomer(0);
        String requestId = pendingRequest();
        var a = launch(UserCallMeBackActivity.class, new Intent(app, UserCallMeBackActivity.class)).get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        View row = waitFor("the request's row", () -> { // other requests may be listed
            // Finds the request's index in the adapter's private items list; with no adapter yet,
            // or the id absent, the index is -1 and the wait continues.
            int at = list.getAdapter() == null ? -1 : ReflectionHelpers.<List<ParseObject>>getField(list.getAdapter(), "items")
                    .stream().map(ParseObject::getObjectId).toList().indexOf(requestId);
            // Scrolling makes the row lay out, so its view holder is found on a later try.
            if (at >= 0) list.scrollToPosition(at);
            var h = at < 0 ? null : list.findViewHolderForAdapterPosition(at);
            return h == null ? null : h.itemView;
        });
        row.findViewById(R.id.call_delete).performClick();
        // Confirming deletion with the popup's left button must set the request to CANCELLED.
        tap(waitForPopup(a, a.getString(R.string.sure_delete_call_user)).getLeftButton());
        waitFor("the request cancelled", () -> "CANCELLED".equals(statusOf("CallRequest", user)));
    }

    // 19: the call-back ring: answer, decline

    @Test
    public void incomingCallBackRingsAndDeclineRejectsIt() throws Exception {
        String user = freshCustomer(0);
        String requestId = pendingRequest();
        // A ringing payload for the pending request must start the ring service.
        OneSignal.deliver(new JSONObject().put("requestId", requestId)
                .put("professionalId", proId()).put("voiceOnly", false).put("ringing", true), false);
        Intent ring = waitFor("the ring service", () -> shadowOf(app).getNextStartedService());
        // The test builds and starts NotificationService itself from the captured intent, then
        // reads the notification it put in the foreground.
        Notification shown = shadowOf(org.robolectric.Robolectric.buildService(NotificationService.class, ring).create().startCommand(0, 1).get())
                .getLastForegroundNotification();

        // The answer action's saved intent opens the proxy activity, which must start the video
        // call screen with this request id and auto-answer set.
        Intent answer = shadowOf((PendingIntent) shown.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        launch(CallMeNotificationProxyActivity.class, answer);
        Intent call = waitForStart(UserVideoCallActivity.class);
        assertEquals(requestId, call.getStringExtra(Constants.REQUEST_ID));
        assertTrue(call.getBooleanExtra(Constants.AUTO_ANSWER, false));

        Intent decline = shadowOf((PendingIntent) shown.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).getSavedIntent();
        // The decline intent is handed straight to the receiver, which must mark the request
        // REJECTED_BY_USER.
        new com.lanlelor.android.utils.calls.CallMeActionReceiver().onReceive(app, decline);
        waitFor("the request rejected", () -> "REJECTED_BY_USER".equals(statusOf("CallRequest", user)));
    }

    // 34: push data

    @Test
    public void tappedPushOpensSplashAndPublishesItsNotification() throws Exception {
        String user = freshCustomer(0);
        // The ACL gives read and write to this user alone, so the fetch after the push needs that
        // user's session.
        String id = rest("POST", "classes/UserNotification", new JSONObject().put("user", pointer("_User", user))
                .put("type", "General").put("title", "News").put("ACL", new JSONObject()
                        .put(user, new JSONObject().put("read", true).put("write", true)))).getString("objectId");
        // The one-element array lets the observer lambda store what it receives; the observer is
        // removed before the final assertion.
        UserNotificationAdapterObject[] fetched = new UserNotificationAdapterObject[1];
        java.util.Observer o = (obs, d) -> {
            if (d instanceof UserNotificationAdapterObject) fetched[0] = (UserNotificationAdapterObject) d;
        };
        MyUtility.pushCallbackObservable.addObserver(o);
        // The push is delivered as tapped, so it must both post a notification and start the
        // Splash.
        OneSignal.deliver(new JSONObject().put("userNotificationId", id), true);
        // get(0) assumes this posted notification is the first one the manager holds.
        Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getColor(R.color.edit_profile_save_text_color), shown.color); // the extension's look
        Intent open = waitForStart(Splash.class);
        assertTrue(open.getBooleanExtra("from_push", false));
        assertEquals(id, open.getStringExtra("push_id"));
        launch(Splash.class, open);
        // Launching the Splash with the push extras must make it fetch the notification and hand
        // it to the observers.
        waitFor("the fetched notification", () -> fetched[0]);
        MyUtility.pushCallbackObservable.deleteObserver(o);
        assertEquals(id, fetched[0].notification.getObjectId());
    }
}
