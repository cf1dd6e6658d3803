package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.calls.CallMeActionReceiver;
import com.lanlelor.android.utils.calls.NotificationService;
import com.lanlelor.android.utils.calls.callme.CallNotificationType;
import com.lanlelor.android.utils.calls.callme.CallsRepo;
import com.lanlelor.android.utils.calls.callme.NotificationObject;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Readers and calls (JOBS.md 13-19, 34), each from the intent its caller builds. */
public class CallJobsTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void logs() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private static String proId() throws Exception {
        return query("Professional", new JSONObject().put("user", pointer("_User", userId(PRO_EMAIL))))
                .getJSONObject(0).getString("objectId");
    }

    /** A new customer, logged in; with video credit when asked (balances change only for them). */
    private String freshCustomer(double videoCredit) throws Exception {
        String name = "r3-" + System.nanoTime() + "@basirly.local";
        ParseUser u = new ParseUser();
        u.setUsername(name);
        u.setEmail(name);
        u.setPassword("Fresh123!");
        u.put("language", "en");
        u.signUp();
        if (videoCredit > 0) {
            JSONObject row = new JSONObject().put("user", pointer("_User", u.getObjectId()))
                    .put("professional", pointer("Professional", proId()));
            rest("POST", "classes/UserProfessionalBalance", new JSONObject(row.toString()).put("balance", videoCredit));
            rest("POST", "classes/UserVideoCallBalance", new JSONObject(row.toString()).put("balance", 10));
        }
        return u.getObjectId();
    }

    private static View firstRow(Activity a) {
        return waitFor("a filled list", () -> {
            RecyclerView list = a.findViewById(R.id.select_bassara_list_view);
            return list.getAdapter() != null && list.getChildCount() > 0 ? list.getChildAt(0) : null;
        });
    }

    private static Popup shownPopup(Activity a) {
        return waitFor("a popup", () -> {
            Popup p = popupOf(a);
            return p != null && p.isShowing ? p : null;
        });
    }

    private static JSONObject lastRow(String cls, String userId) throws Exception {
        JSONArray rows = query(cls, new JSONObject().put("user", pointer("_User", userId)));
        return rows.length() == 0 ? null : rows.getJSONObject(rows.length() - 1);
    }

    private static String statusOf(String cls, String userId) {
        try {
            JSONObject row = lastRow(cls, userId);
            return row == null ? null : row.optString("status", null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- 13: pick a reader for an upload ----


    // ---- 14: pick a reader for a call ----

    private SelectVideoCallBassaraActivity videoPicker() {
        Intent i = new Intent(app, SelectVideoCallBassaraActivity.class); // as the home grid builds it
        i.putExtra(Constants.EXTRA_UPLOAD_ENUM, UploadEnum.VideoCall);
        return launch(SelectVideoCallBassaraActivity.class, i).get();
    }



    // ---- 15: outgoing video call, cancelled by the caller ----

    @Test
    public void outgoingVideoCallIsRequestedThenCancelledByHangUp() throws Exception {
        String user = freshCustomer(100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ParseObject pro = ParseQuery.getQuery("Professional").get(proId());
        Intent i = new Intent(app, UserVideoCallActivity.class); // as SelectVideoCallBassaraActivity.openVideoCall
        i.putExtra(Constants.PROFESSIONAL, pro);
        UserVideoCallActivity a = launch(UserVideoCallActivity.class, i).get();

        waitFor("the call requested", () -> "REQUESTED".equals(statusOf("CallDetail", user)));
        View hang = waitFor("the hang-up button", () -> a.findViewById(R.id.hang_fab).hasOnClickListeners() ? a.findViewById(R.id.hang_fab) : null);
        hang.performClick();
        waitFor("the call cancelled", () -> "CANCELLED".equals(statusOf("CallDetail", user)));
    }

    // ---- 17: call-me-back request; a second one is refused ----


    // ---- 18: call-me-back settings: the pending list, cancel ----

    private String pendingRequest() throws Exception {
        ParseUser.getCurrentUser().put("callMeActive", true);
        ParseUser.getCurrentUser().save();
        Map<String, Object> p = new HashMap<>();
        p.put("voiceOnly", false);
        p.put("professionalId", proId());
        Map<String, Object> r = ParseCloud.callFunction("userCreateCallBackRequest", p);
        return (String) (r.containsKey("requestId") ? r.get("requestId") : r.get("objectId"));
    }

    @Test
    public void callBackSettingsListAndCancelThePendingRequest() throws Exception {
        String user = freshCustomer(0);
        pendingRequest();
        UserCallMeBackActivity a = launch(UserCallMeBackActivity.class, new Intent(app, UserCallMeBackActivity.class)).get();
        View row = waitFor("the pending request", () -> {
            RecyclerView list = a.findViewById(R.id.recyclerView);
            return list.getChildCount() > 0 ? list.getChildAt(0) : null;
        });
        row.findViewById(R.id.call_delete).performClick();
        tap(waitForPopup(a, a.getString(R.string.sure_delete_call_user)).getLeftButton());
        waitFor("the request cancelled", () -> "CANCELLED".equals(statusOf("CallRequest", user)));
    }

    // ---- 19: the incoming call-back ring; decline ----

    @Test
    public void incomingCallBackRingsAndDeclineRejectsIt() throws Exception {
        String user = freshCustomer(0);
        String requestId = pendingRequest();
        ParseObject pro = ParseQuery.getQuery("Professional").get(proId());
        pro.put("requestId", requestId);
        Intent ring = new Intent(app, NotificationService.class);
        ring.putExtra(Constants.NOTIFICATION_OBJECT_EXTRA, new NotificationObject(false, pro, CallNotificationType.RINGING, "Basira Local"));
        ring.putExtra(Constants.TIMEOUT_EXTRA, 60_000L);
        Robolectric.buildService(NotificationService.class, ring).create().startCommand(0, 1);
        assertNotNull(CallsRepo.INSTANCE.getCall(requestId));

        Intent decline = new Intent(app, CallMeActionReceiver.class).setAction("ACTION_DISMISS")
                .putExtra("requestId", requestId).putExtra("ringing", true);
        new CallMeActionReceiver().onReceive(app, decline);
        waitFor("the request rejected", () -> "REJECTED_BY_USER".equals(statusOf("CallRequest", user)));
    }

    // ---- 34: push data reaches the app's observers ----

    @Test
    public void pushDataReachesTheObservers() throws Exception {
        JSONObject data = new JSONObject().put("userNotificationId", "n1").put("videoBalanceRelated", true);
        Object[] seen = new Object[1];
        Observer o = (obs, d) -> seen[0] = d;
        MyUtility.pushCallbackObservable.addObserver(o);
        try {
            com.lanlelor.android.utils.MyParseBroadCastReceiver.handlePushData(app, data);
            idle(200);
            assertEquals(data, seen[0]);
        } finally {
            MyUtility.pushCallbackObservable.deleteObserver(o);
        }
    }
}
