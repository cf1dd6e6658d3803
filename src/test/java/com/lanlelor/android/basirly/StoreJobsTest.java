/*
 * Tests of the paid stores: video and voice minutes, card payment with 3-D Secure, the VIP
 * subscription and TV videos. Each test signs up a new customer with a chosen wallet, opens a
 * screen, taps a list item and answers the confirmation popup, then reads the server's balance,
 * transaction and receipt rows. The payment libraries are steered through static test switches
 * (PaymentSheet result, Stripe card approval, Play purchase approval), which the @After method
 * turns off again after every test. Payment-provider confirmations are made by writing server rows
 * over REST (a paid Transaction, a chargeable ThreeDSource, a paid PlayPurchase), after which the
 * app is made to retry or poll.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.widgets.Popup;
import com.stripe.android.Stripe;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Stores, card payments, VIP subscription and TV videos, each with a fresh user. */
public class StoreJobsTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by freshCustomer; balance and every per-user query read it, so each test must call
     * freshCustomer first.
     */
    private String userId;

    @After
    public void unpaidAgain() {
        PaymentSheet.setTestResult(null);
        Stripe.setTestCardsApproved(false);
        BillingClient.setTestPurchasesApproved(false);
    }

    /** Signs up and logs in a new customer whose wallet the operator sets (master key). */
    private void freshCustomer(double wallet) throws Exception {
        userId = signUpCustomer("store-", wallet);
    }

    /**
     * Filters by this user and, when proId is given, by that professional; with no row yet the
     * balance reads as 0, and with several only the first row counts.
     */
    private double balance(String cls, String proId) throws Exception {
        JSONObject where = new JSONObject().put("user", pointer("_User", userId));
        if (proId != null) where.put("professional", pointer("Professional", proId));
        JSONArray rows = query(cls, where);
        return rows.length() == 0 ? 0 : rows.getJSONObject(0).getDouble("balance");
    }

    private static Popup shownPopup(Activity a, String titleStart) {
        return waitFor("popup " + titleStart, () -> {
            Popup p = popupOf(a);
            // Matches the title's start because the success title has a number put into it; other
            // popups keep the wait going.
            return p != null && p.isShowing && p.getPopupTitle().toString().startsWith(titleStart) ? p : null;
        });
    }

    /**
     * Depth-first: the view itself if it has a click listener, else the first clickable descendant
     * in child order, else null.
     */
    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** The store as the reader lists open it (professional id, name and image). */
    private <A extends Activity> A store(Class<A> c, String proId) {
        Intent intent = new Intent(app, c);
        intent.putExtra(Constants.EXTRA_PROFESSIONAL_ID, proId);
        intent.putExtra(Constants.EXTRA_PROFESSIONAL_NAME, "Basira Local");
        intent.putExtra(Constants.EXTRA_PROFESSIONAL_IMAGE, "http://127.0.0.1:1337/files-by-name/professional.png");
        return launch(c, intent).get();
    }

    /** Taps the package at this place in the list; answers its confirmation popup. */
    private static Popup choose(Activity a, int at) {
        RecyclerView list = waitFor("the packages", () -> {
            RecyclerView l = a.findViewById(R.id.purchase_store_grid_view);
            // Waits until the adapter is set and the list has laid out more than at rows, e.g.
            // at=1 needs two.
            return l.getAdapter() != null && l.getChildCount() > at ? l : null;
        });
        idle(500); // the StripeAccess check decides the payment path
        clickable(list.getChildAt(at)).performClick();
        // Any popup that shows is taken as the confirmation.
        return waitFor("the confirmation", () -> {
            Popup p = popupOf(a);
            return p != null && p.isShowing ? p : null;
        });
    }

    /** The minutes a success popup names. */
    private static double minutesIn(Popup success) {
        // Turns each run of non-digits into a space and trims, so a title such as "You got 30
        // minutes" gives 30; the title must hold exactly one whole number, as "2.5" would become
        // "2 5" and fail to parse.
        return Double.parseDouble(success.getPopupTitle().toString().replaceAll("\\D+", " ").trim());
    }

    // ---- C21: video minutes from the wallet ----

    @Test
    public void videoMinutesFromTheWallet() throws Exception {
        freshCustomer(500);
        String pro = proId();
        VideoStoreActivity a = store(VideoStoreActivity.class, pro);

        tap(choose(a, 1).getRightButton()); // a promotion: its minutes in place of the regular ones

        // The text before ## is the fixed part of the success title, ahead of where the minutes
        // are put.
        Popup done = shownPopup(a, a.getString(R.string.package_store_purchase_success).split("##")[0]);
        assertTrue(balance("UserBalance", null) < 500);
        // The professional's video-minute row holds exactly the minutes the popup names.
        assertEquals(minutesIn(done), balance("UserVideoCallBalance", pro), 0.0);
    }

    // ---- C20: voice minutes by card (StripeAccess -> createPaymentIntent -> PaymentSheet -> checkPaymentIntent) ----

    @Test
    public void cardPaysForVoiceMinutesOnlyWhenTheSheetCompletes() throws Exception {
        freshCustomer(0);
        // The StripeAccess row, readable by this user, is what sends the store down the card path
        // instead of the wallet.
        rest("POST", "classes/StripeAccess", new JSONObject().put("user", pointer("_User", userId))
                .put("ACL", new JSONObject().put(userId, new JSONObject().put("read", true))));
        String pro = proId();
        PackagesStoreActivity a = store(PackagesStoreActivity.class, pro);

        tap(choose(a, 1).getRightButton()); // the sheet is cancelled: nothing is paid
        // Gives the app time to credit anything late before checking that nothing was credited.
        idle(1500);
        assertEquals(0, balance("UserVoiceBalance", pro), 0.0);

        // From here the sheet reports Completed instead of being cancelled.
        PaymentSheet.setTestResult(PaymentSheetResult.Completed.INSTANCE);
        tap(choose(a, 1).getRightButton()); // the sheet completes, but Stripe has no payment for the intent
        Popup failed = shownPopup(a, a.getString(R.string.error_purchase_failed));
        assertEquals(0, balance("UserVoiceBalance", pro), 0.0);

        // Several intents exist by now; ISO-format createdAt strings sort by time, so the string
        // comparison finds the newest.
        JSONArray intents = query("Transaction", new JSONObject().put("user", pointer("_User", userId)));
        JSONObject intent = intents.getJSONObject(0); // the newest: the one the app checks
        for (int i = 1; i < intents.length(); i++)
            if (intents.getJSONObject(i).getString("createdAt").compareTo(intent.getString("createdAt")) > 0) intent = intents.getJSONObject(i);
        // Marks the intent paid on the server, which is what the app's check of the intent looks
        // for.
        rest("PUT", "classes/Transaction/" + intent.getString("objectId"), new JSONObject().put("paid", true));
        tap(failed.getLeftButton()); // retry: the intent is paid now
        Popup done = shownPopup(a, a.getString(R.string.package_store_purchase_success).split("##")[0]);
        assertEquals(minutesIn(done), balance("UserVoiceBalance", pro), 0.0);
        // The wallet stays at 0: the minutes came from the card, not the wallet.
        assertEquals(0, balance("UserBalance", null), 0.0);
    }

    // ---- C22: card entry and 3-D Secure ----

    private CardInfoActivity cardScreen(String number) {
        Intent intent = new Intent(app, CardInfoActivity.class);
        // The extras name the product, its type and the server function used to recharge once 3-D
        // Secure succeeds.
        intent.putExtra(Constants.STORE_ITEM_ID, "voice.10");
        intent.putExtra(Constants.RECHARGE_PRODUCT_TYPE, "VoiceCall");
        intent.putExtra(Constants.THREE_D_RECHARGE_METHOD_NAME, "rechargeVoiceBalance3D");
        CardInfoActivity a = launch(CardInfoActivity.class, intent).get();
        ((EditText) a.findViewById(R.id.card_info_card_number_edit_text)).setText(number);
        ((EditText) a.findViewById(R.id.card_info_card_expiry_edit_text)).setText("12/" + (java.time.Year.now().getValue() % 100 + 2));
        ((EditText) a.findViewById(R.id.card_info_card_cvc_edit_text)).setText("123");
        return a;
    }

    @Test
    public void cardIsDeclinedUnlessStripeApproves() throws Exception {
        freshCustomer(0);
        // Stripe's test-card approval is off here (reset after each test), so this card is
        // declined.
        CardInfoActivity a = cardScreen("4242 4242 4242 4242");
        tap(a.findViewById(R.id.card_info_done));
        waitFor("an error popup", () -> popupOf(a) != null && popupOf(a).isShowing);
        // The declined card leaves the screen open and stores no ThreeDSource.
        assertTrue(!a.isFinishing());
        assertEquals(0, query("ThreeDSource", new JSONObject().put("user", pointer("_User", userId))).length());

        // A static flag shared with every test; the finally restores it even if the wait fails.
        DefaultConfig.threeDSecureEnabled = false; // a declined card without 3-D Secure: the same popup
        try {
            CardInfoActivity b = cardScreen("4242 4242 4242 4242");
            tap(b.findViewById(R.id.card_info_done));
            waitFor("an error popup", () -> popupOf(b) != null && popupOf(b).isShowing);
        } finally {
            DefaultConfig.threeDSecureEnabled = true;
        }
    }

    @Test
    public void threeDSecureCardIsChargedAfterTheBankApproves() throws Exception {
        freshCustomer(0);
        Stripe.setTestCardsApproved(true);
        CardInfoActivity a = cardScreen("4000 0000 0000 3063");

        tap(a.findViewById(R.id.card_info_done));

        Intent verify = waitForStart(StripeVerificationActivity.class);
        // The card screen keeps the Stripe source it created in a static field; its id and
        // client_secret are what the return URL must carry.
        String sourceId = String.valueOf(CardInfoActivity.redirectSource.get("id"));
        String secret = String.valueOf(CardInfoActivity.redirectSource.get("client_secret"));
        // Robolectric records a started activity without running it, so the verification page is
        // launched by hand.
        StripeVerificationActivity page = launch(StripeVerificationActivity.class, verify).get();
        // The bank approves and sends the web view back to the return URL.
        JSONObject row = query("ThreeDSource", new JSONObject().put("sourceId", sourceId)).getJSONObject(0);
        // Marks the source chargeable on the server, as a bank approval would.
        rest("PUT", "classes/ThreeDSource/" + row.getString("objectId"), new JSONObject().put("status", "chargeable"));
        WebView web = page.findViewById(R.id.stripe_web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "basirly://create3dsource?client_secret=" + secret + "&source=" + sourceId);
        assertTrue(page.isFinishing());
        // Robolectric does not route the page's result back, so it is delivered to the card screen
        // by hand.
        shadowOf(a).receiveResult(verify, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // On that result the card screen finishes with RESULT_OK and the source id.
        waitFor("the card screen returns the source", a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(sourceId, result.getStringExtra(Constants.THREE_D_SOURCE_ID));

        // A store charges the chargeable source through its rechargeProduct (the store as the poll's context), once.
        String pro = proId();
        PackagesStoreActivity store = store(PackagesStoreActivity.class, pro);
        tap(choose(store, 1).getLeftButton()); // the package chosen, not bought from the wallet
        // The poll charges the source and credits the package chosen in the store.
        CardInfoActivity.pullThreeDSource(store, sourceId, secret, null);
        Popup done = shownPopup(store, store.getString(R.string.package_store_purchase_success).split("##")[0]);
        double credited = balance("UserVoiceBalance", pro);
        assertEquals(minutesIn(done), credited, 0.0);
        done.dismiss();
        // A second poll of the same source must not credit again: the balance stays at what the
        // first one gave.
        CardInfoActivity.pullThreeDSource(store, sourceId, secret, null);
        idle(1500);
        assertEquals(credited, balance("UserVoiceBalance", pro), 0.0);
    }

    // ---- C23: VIP subscription ----

    @Test
    public void vipSubscriptionIsRegisteredOnlyWhenPlayApproves() throws Exception {
        freshCustomer(0);
        // The purchase callback registers the VIP subscription for the Arabic app (its default).
        com.lanlelor.android.utils.MyUtility.putPreferenceString(Constants.LANGUAGE_ID,
                String.valueOf(com.lanlelor.android.raw.MpLanguages.Arabic.getId()));
        SubscribeActivity a = launch(SubscribeActivity.class, new Intent(app, SubscribeActivity.class)).get();
        // Waits until the subscribe button is shown, not just laid out.
        View subscribe = waitFor("the subscribe layout", () -> {
            View b = a.findViewById(R.id.subscription_activity_subscribe_button);
            return b.isShown() ? b : null;
        });
        idle(500);

        tap(subscribe); // Play cancels
        idle(1000);
        // A cancelled purchase registers no subscription.
        assertEquals(0, query("Subscription", new JSONObject().put("user", pointer("_User", userId))).length());

        BillingClient.setTestPurchasesApproved(true);
        tap(subscribe); // Play sells it, but Google has no payment for the token: an invalid receipt
        JSONObject mine = new JSONObject().put("user", pointer("_User", userId));
        // The failed check leaves a Receipt row; its transactionId is the Play token the retry
        // will send.
        JSONObject receipt = waitFor("the failed receipt", () -> {
            JSONArray r = query("Receipt", mine);
            return r.length() > 0 ? r.optJSONObject(0) : null;
        });
        assertEquals(0, query("Subscription", new JSONObject().put("user", pointer("_User", userId))).length());

        // A paid PlayPurchase for that token lets the server accept the receipt on retry.
        rest("POST", "classes/PlayPurchase", new JSONObject().put("token", receipt.getString("transactionId")).put("paid", true));
        // The popup now showing is the failure popup; its left button retries.
        tap(popupOf(a).getLeftButton()); // retry with the paid token
        shownPopup(a, a.getString(R.string.success_you_are_vip));
        // The retry registers exactly one subscription.
        assertEquals(1, query("Subscription", new JSONObject().put("user", pointer("_User", userId))).length());
    }

    // ---- C24: TV videos ----

    private static View buyButton(BasirlyTvActivity a) {
        RecyclerView list = waitFor("the videos", () -> {
            RecyclerView l = a.findViewById(R.id.purchase_store_grid_view);
            return l.getAdapter() != null && l.getChildCount() > 0 ? l : null;
        });
        // The buy button of the first video in the list.
        return list.getChildAt(0).findViewById(R.id.basirly_tv_item_button);
    }

    @Test
    public void buyingATvVideoChargesTheWalletAndPlaysIt() throws Exception {
        freshCustomer(50);
        BasirlyTvActivity a = launch(BasirlyTvActivity.class, new Intent(app, BasirlyTvActivity.class)).get();

        tap(buyButton(a));

        Intent play = waitForStart(TvVideoActivity.class);
        // The player is given a file URL from the local server.
        assertTrue(play.getStringExtra(Constants.VIDEO_RESPONSE).contains("/files-by-name/"));
        assertEquals(1, query("UserVideoPackage", new JSONObject().put("user", pointer("_User", userId))).length());
        assertTrue(balance("UserBalance", null) < 50);
        TvVideoActivity tv = launch(TvVideoActivity.class, play).get();
        // The response may carry quotes around the URL; the player's URI is compared with them
        // removed.
        assertEquals(play.getStringExtra(Constants.VIDEO_RESPONSE).replace("\"", ""),
                shadowOf(findView(tv.findViewById(R.id.video_view), android.widget.VideoView.class)).getVideoURIString());
    }

    @Test
    public void tvVideoNeedsEnoughBalance() throws Exception {
        freshCustomer(0);
        BasirlyTvActivity a = launch(BasirlyTvActivity.class, new Intent(app, BasirlyTvActivity.class)).get();

        tap(buyButton(a));

        // With a wallet of 0 the purchase is refused with a popup and no video package is
        // recorded.
        waitForPopup(a, a.getString(R.string.upload_not_enough_balance));
        assertEquals(0, query("UserVideoPackage", new JSONObject().put("user", pointer("_User", userId))).length());
    }
}
