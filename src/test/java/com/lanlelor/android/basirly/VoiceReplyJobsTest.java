/*
 * Tests the details screen for a reader's voice reply and the recorder against the live server.
 * voiceReplyNotification uploads a small audio file with master-key headers, creates an InfoReply
 * for it and a Reply-type UserNotification for the current user, and returns the notification id.
 * openReply registers the clip's duration with the media shadows under the path the app downloads
 * to. It then enters through LoadingPushActivity and waits for the download. Tips go through
 * tipOnFirstBundle and are checked by the ProfessionalTips rows and the UserBalance.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.widgets.Player;
import com.lanlelor.android.widgets.Recorder;
import com.lanlelor.android.widgets.TipPopup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The reader's voice reply played, shared and tipped; a voice recorded. */
public class VoiceReplyJobsTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private String userId;

    @Before
    public void microphoneAndStorageAllowed() {
        // Granting these up front keeps permission requests from getting in the way of recording
        // and reading audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** A new customer (Parse SDK sign-up) whose wallet the operator sets. */
    private void freshCustomer(double wallet) throws Exception {
        // Sets userId, which every query, ACL and pointer below depends on, so it must run first
        // in each test.
        userId = signUpCustomer("voice-", wallet);
    }

    /** The reader's voice reply to this user, as the server holds it; answers the notification id. */
    private String voiceReplyNotification() throws Exception {
        // The files endpoint stores the body under a name chosen by the server; that name, read
        // from the JSON response, is what the InfoReply points to.
        HttpURLConnection c = (HttpURLConnection) new URL(env("BASIRLY_API_URL") + "files/reply.m4a").openConnection();
        c.setRequestMethod("POST");
        // The application id sent is the two environment values joined together.
        c.setRequestProperty("X-Parse-Application-Id", env("BASIRLY_APP_ID_1") + env("BASIRLY_APP_ID_2"));
        c.setRequestProperty("X-Parse-Master-Key", env("BASIRLY_MASTER_KEY"));
        c.setRequestProperty("Content-Type", "audio/mp4");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', '4', 'a', ' '});
        }
        String file = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("name");
        // The ACL gives only this user read and write, so both rows are visible to the logged-in
        // session.
        JSONObject acl = new JSONObject().put(userId, new JSONObject().put("read", true).put("write", true));
        String proId = proId();
        String reply = rest("POST", "classes/InfoReply", new JSONObject().put("ACL", acl)
                .put("audio", new JSONObject().put("__type", "File").put("name", file))).getString("objectId");
        return rest("POST", "classes/UserNotification", new JSONObject().put("user", pointer("_User", userId))
                .put("professional", pointer("Professional", proId)).put("infoReply", pointer("InfoReply", reply))
                .put("type", "Reply").put("title", "Your reading").put("message", "Basira Local answered")
                .put("professionalName", "Basira Local").put("ACL", acl)).getString("objectId");
    }

    /** The dashboard row's way in: LoadingPushActivity loads the notification and opens its details. */
    private NotificationDetailsActivity openReply(String notificationId) throws Exception {
        // the clip, once downloaded, is 3 s long for the media stand-ins
        String path = new ContextWrapper(app).getDir(Constants.AUDIO, Context.MODE_PRIVATE).getPath() + "/audio/"
                + rest("GET", "classes/UserNotification/" + notificationId, null).getJSONObject("infoReply").getString("objectId") + ".m4a";
        // The duration is registered under the exact path the clip will be saved to (the audio
        // directory plus the InfoReply id), before the download, so the player reads 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // push_id names the notification to load, and from_push false takes the dashboard path
        // rather than the push path.
        launch(LoadingPushActivity.class, new Intent(app, LoadingPushActivity.class)
                .putExtra("from_push", false).putExtra("push_id", notificationId));
        // LoadingPushActivity only starts the details screen, so its intent is captured and built
        // here.
        NotificationDetailsActivity a = launch(NotificationDetailsActivity.class, waitForStart(NotificationDetailsActivity.class)).get();
        Player player = a.findViewById(R.id.notification_details_player);
        // The reply counts as ready once the file exists and the tip button has appeared.
        waitFor("the reply downloaded", () -> player.isFileExist() && player.getTipButton().getVisibility() == View.VISIBLE);
        return a;
    }

    private static TipPopup tipOnFirstBundle(NotificationDetailsActivity a) {
        Player player = a.findViewById(R.id.notification_details_player);
        player.getTipButton().performClick();
        TipPopup popup = findView(a.findViewById(android.R.id.content), TipPopup.class);
        // The idle lets the popup lay out its bundle rows before the first one is tapped.
        idle(200);
        tap(((ViewGroup) popup.findViewById(R.id.tips_bundle_layout)).getChildAt(0));
        // The tests rely on this negative button to send the chosen tip.
        tap(popup.getNegativeButton());
        return popup;
    }

    private double wallet() throws Exception {
        // Reads the first UserBalance row of the user, which freshCustomer created with the
        // starting wallet.
        return query("UserBalance", new JSONObject().put("user", pointer("_User", userId))).getJSONObject(0).getDouble("balance");
    }

    /** The reply plays to its end (seen), and sharing it shares the short link of the service. */
    @Test
    public void voiceReplyPlaysAndShares() throws Exception {
        freshCustomer(0);
        NotificationDetailsActivity a = openReply(voiceReplyNotification());
        Player player = a.findViewById(R.id.notification_details_player);

        tap(a.findViewById(R.id.recorder_play_pause));
        assertTrue("playing", player.isPlaying());
        // With the 3000 ms duration registered, playback ends on its own and the wait returns.
        waitFor("the end of the clip", () -> !player.isPlaying());

        tap(player.getShareButton());
        // getNextStartedActivity stays null until the share sheet starts, so it is polled.
        Intent share = waitFor("the share sheet", () -> shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT, and the text is read from
        // that inner intent.
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("/s/"));
        a.finish();
        // Finishing after the clip was played must return RESULT_OK.
        assertEquals("heard: the dashboard reloads", Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** A gift on the reply: a ProfessionalTips row, the wallet charged, the gift icon spent. */
    @Test
    public void tippingTheReaderChargesTheWallet() throws Exception {
        freshCustomer(50);
        NotificationDetailsActivity a = openReply(voiceReplyNotification());

        tipOnFirstBundle(a);

        waitForPopup(a, a.getString(R.string.tip_sent));
        assertEquals(1, query("ProfessionalTips", new JSONObject().put("tipper", pointer("_User", userId))).length());
        // 50 less the first bundle's gift leaves 45, so that gift costs 5.
        assertEquals(45, wallet(), 0.001);
    }

    /** Refused tips: the reply was tipped already; the wallet holds less than the gift. */
    @Test
    public void tipsRefusedWhenAlreadyTippedOrTooPoor() throws Exception {
        // A wallet of 3 is less than the 5 a gift costs here.
        freshCustomer(3);
        String tipped = voiceReplyNotification();
        String replyId = rest("GET", "classes/UserNotification/" + tipped, null).getJSONObject("infoReply").getString("objectId");
        String bundle = query("TipsBundle", new JSONObject().put("key", "tip.small")).getJSONObject(0).getString("objectId");
        // A tip recorded beforehand on this reply makes the app treat it as already tipped.
        rest("POST", "classes/ProfessionalTips", new JSONObject().put("tipper", pointer("_User", userId))
                .put("infoReply", pointer("InfoReply", replyId)).put("tipsBundle", pointer("TipsBundle", bundle)).put("amount", 5));

        NotificationDetailsActivity a = openReply(tipped);
        tipOnFirstBundle(a);
        waitForPopup(a, a.getString(R.string.tip_sent_already));

        NotificationDetailsActivity b = openReply(voiceReplyNotification());
        tipOnFirstBundle(b);
        waitForPopup(b, b.getString(R.string.upload_not_enough_balance));
        // Neither refusal charges the wallet or adds a row: it still holds 3, and the only
        // ProfessionalTips row is the one made beforehand.
        assertEquals(3, wallet(), 0.001);
        assertEquals(1, query("ProfessionalTips", new JSONObject().put("tipper", pointer("_User", userId))).length());
    }

    /** The recorder records a voice (microphone allowed) and stops on the second tap. */
    @Test
    public void recorderRecordsAVoice() {
        RecorderTest a = launch(RecorderTest.class, new Intent(app, RecorderTest.class)).get();
        Recorder recorder = a.findViewById(R.id.upload_recorder);

        // The same button starts recording on the first tap and stops it on the second.
        tap(a.findViewById(R.id.recorder_record_stop));
        assertTrue("recording", recorder.isRecording());
        tap(a.findViewById(R.id.recorder_record_stop));

        assertFalse("stopped", recorder.isRecording());
        assertTrue("a voice is recorded", recorder.isDidUserRecord());
    }
}
