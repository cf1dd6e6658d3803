/*
 * Shows the wallet balances and holds the static purchase helpers that other stores call. onResume
 * reloads both balances by summing the user's UserVoiceBalance and UserVideoCallBalance rows.
 * rechargeProduct logs the step and runs chargeThreeDSource, which calls the named cloud function,
 * registers a receipt for failure or success, and reloads the balances on success. Receipts, step
 * logs and popups report nothing back to their callers: cloud and save results are only logged,
 * and errorText turns an error of any kind into text. The helpers take the calling activity for
 * its loader, strings and package name.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.lanlelor.android.raw.RegisterReceiptEnum;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.ThreeDSource;
import com.lanlelor.android.raw.database.UserVideoCallBalance;
import com.lanlelor.android.raw.database.UserVoiceBalance;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

/**
 * The wallet: the user's voice and video-call minutes and the way to the VIP subscription. Its
 * static helpers are what every store shares: the receipts sent to the backend (registerReceipt
 * cloud function), the purchase and recharge logs (one row per step, for support), and the
 * purchase error popups.
 */
public class PurchaseStoreActivity extends GeneralActivity {

    /** Log classes of the purchase steps (store purchases and card recharges). */
    private static final String PURCHASE_LOG = "PurchaseLog";
    /**
     * Both log classes share saveLog's columns. The token and orderId columns hold the purchase
     * token and order id for store purchases, and the source and payment ids for card recharges.
     */
    private static final String IN_APP_RECHARGE_LOG = "InAppRechargeLog";

    private TextView voiceBalanceText;
    private TextView videoBalanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_store);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.wallet));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        voiceBalanceText = findViewById(R.id.purchase_store_voice_balance);
        videoBalanceText = findViewById(R.id.purchase_store_video_balance);
        findViewById(R.id.purchase_store_subscribe).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                startActivity(new Intent(PurchaseStoreActivity.this, SubscribeActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so returning from another screen shows the current minutes.
        loadBalances();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadBalances() {
        // Without a logged-in user no query runs, and the texts keep whatever they showed before.
        if (ParseUser.getCurrentUser() == null)
            return;
        // The loader is shown for both queries but hidden only by the voice query's callback.
        if (loader != null)
            loader.show();
        ParseQuery<ParseObject> voice = ParseQuery.getQuery(DatabaseTables.USER_VOICE_BALANCE);
        voice.whereEqualTo(UserVoiceBalance.USER, ParseUser.getCurrentUser());
        voice.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rows, ParseException e) {
                if (loader != null)
                    loader.hide();
                if (e != null) {
                    // A session error is left to handleSessionError. Any other error goes to the
                    // client error log, and the voice text stays unchanged.
                    if (!handleSessionError(e))
                        ClientErrorLogUtils.logError(e);
                    return;
                }
                voiceBalanceText.setText(minutesText(sum(rows, UserVoiceBalance.BALANCE)));
            }
        });
        ParseQuery<ParseObject> video = ParseQuery.getQuery(DatabaseTables.USER_VIDEO_CALL_BALANCE);
        video.whereEqualTo(UserVideoCallBalance.USER, ParseUser.getCurrentUser());
        video.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rows, ParseException e) {
                // On a video-query error the text is left as it was and nothing is logged.
                if (e == null)
                    videoBalanceText.setText(minutesText(sum(rows, UserVideoCallBalance.BALANCE)));
            }
        });
    }

    /** A count of minutes beside its unit word, as the stores show them. */
    private String minutesText(double minutes) {
        // Example: 14.5 is formatted by decimalFormat and its digits are localized. It is then
        // followed by the unit word that formatMinutesText picks for 14.5.
        return MyUtility.localizeDigits(MyUtility.decimalFormat.format(minutes)) + " " + MyUtility.formatMinutesText(this, minutes);
    }

    private static double sum(List<ParseObject> rows, String key) {
        // A balance can be spread over several rows, so they are added up: rows of 10.5 and 4 give
        // 14.5, and a null list gives 0.
        double total = 0;
        if (rows != null)
            for (ParseObject row : rows)
                total += row.getDouble(key);
        return total;
    }

    /**
     * Charges a wallet product with a card source that passed 3-D Secure (CardInfoActivity): the
     * recharge cloud function it names (methodName) gets the source and the product; on success
     * the receipt is registered and the balances reload.
     */
    public void rechargeProduct(String methodName, final String sourceId, String sourceStatus, final String productId) {
        // A missing method name ends the recharge before anything is logged or charged.
        if (methodName == null || methodName.isEmpty())
            return;
        // A fresh UUID per recharge groups its log rows. The method name is logged as the step
        // tag, with the source id in the token column.
        final String requestId = java.util.UUID.randomUUID().toString();
        logPurchaseEvent(this, productId, methodName, requestId, RegisterReceiptEnum.CreditCard, sourceId, "", null);
        // The price comes from the purchase_store row as a double and is narrowed to float for the
        // receipt; loadBalances is the action run on success.
        chargeThreeDSource(this, methodName, threeDSourceParams(this, sourceId, sourceStatus, productId), productId, sourceId,
                (float) getProductPrice(this, productId), this::loadBalances);
    }

    /**
     * The parameters of a 3-D Secure charge that every store sends; a store adds its own.
     */
    static HashMap<String, Object> threeDSourceParams(GeneralActivity activity, String sourceId, String sourceStatus, String productId) {
        // Every store sends these seven keys, and a caller may add its own before
        // chargeThreeDSource. The device identifier here is the activity's analytics token,
        // whereas saveLog uses getOpenUdid.
        HashMap<String, Object> params = new HashMap<>();
        params.put(ThreeDSource.sourceId, sourceId);
        params.put(ThreeDSource.status, sourceStatus);
        params.put(ThreeDSource.rechargeProductId, productId);
        params.put(ThreeDSource.packageName, activity.getPackageName());
        params.put(ThreeDSource.platform, "ANDROID");
        params.put(ThreeDSource.appLanguage, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        params.put(ThreeDSource.deviceIdentifier, activity.getAnalyticsToken());
        return params;
    }

    /**
     * Charges a product with a card source that passed 3-D Secure (CardInfoActivity): the receipt
     * is registered either way, a failure shows the Stripe error dialog, a charge runs onCharged.
     */
    static void chargeThreeDSource(final GeneralActivity activity, String methodName, HashMap<String, Object> params,
                                   final String productId, final String sourceId, final float price, final Runnable onCharged) {
        // The loader shown here is hidden first thing in the callback, whatever the outcome.
        if (activity.loader != null)
            activity.loader.show();
        ParseCloud.callFunctionInBackground(methodName, params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {
                if (activity.loader != null)
                    activity.loader.hide();
                // Three cases count as a failure: a Parse exception, no result map, or hasError
                // being exactly Boolean.TRUE. A missing hasError counts as success.
                if (e != null || result == null || Boolean.TRUE.equals(result.get(ThreeDSource.hasError))) {
                    // The error passed on is the exception if there is one, else the result's
                    // ERROR entry, else null when the result itself is missing.
                    Object error = e != null ? e : (result != null ? result.get(ThreeDSource.ERROR) : null);
                    // A failed charge is registered with price 0 and the source id as its
                    // transaction.
                    registerReceipt(activity, productId, 0, sourceId, true, error, RegisterReceiptEnum.CreditCard);
                    showStripeErrorDialog(error, activity);
                    return;
                }
                Object transactionId = result.get("transactionId");
                // A successful charge is registered with the full price and the server's
                // transactionId, or the source id when none comes back; onCharged runs only after
                // that.
                registerReceipt(activity, productId, price, transactionId != null ? transactionId.toString() : sourceId,
                        false, null, RegisterReceiptEnum.CreditCard);
                onCharged.run();
            }
        });
    }

    // ---- store data ----

    /**
     * The product's name as the analytics know it (the purchase_store row), else its id.
     */
    public static String getAnalyticsValue(Activity activity, String productId) {
        String[] data = MyUtility.findPurchaseStore(activity, productId);
        // With no matching purchase_store row the product id itself is reported, so an unknown id
        // "x" reaches the analytics as "x".
        return data != null ? data[0] : productId;
    }

    /**
     * The product's price in USD (the purchase_store row), 0 when unknown.
     */
    public static double getProductPrice(Activity activity, String productId) {
        String[] data = MyUtility.findPurchaseStore(activity, productId);
        try {
            // The price is the row's field at index 8, parsed as a double; no row, or text that
            // isn't a number, gives 0.
            return data != null ? Double.parseDouble(data[8]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- receipts ----

    /**
     * Sends a receipt (paid or failed) to the backend. The answer is only logged: the purchase
     * itself is already settled by the store.
     */
    public static void registerReceipt(Activity activity, String productId, float price, String transactionId,
                                       boolean isError, Object error, RegisterReceiptEnum purchaseType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("productId", productId);
        // price goes in as a Float. A null transactionId is sent as an empty string, and error
        // text is sent only when isError is true.
        params.put("price", price);
        params.put("transactionId", transactionId != null ? transactionId : "");
        params.put("purchaseType", purchaseType.getValue());
        params.put("isError", isError);
        params.put("error", isError ? errorText(error) : "");
        // The callback only logs a failure; the caller is never told whether the registration went
        // through.
        ParseCloud.callFunctionInBackground("registerReceipt", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Log.error("Receipt", "registering the receipt of " + productId + " failed: " + e.getMessage());
                    ClientErrorLogUtils.logError(e);
                }
            }
        });
    }

    /**
     * A Play Billing receipt: the purchase token is the transaction, the price that of the store
     * row.
     */
    public static void registerReceiptWithBilling(Activity activity, String productId, String purchaseToken,
                                                  boolean isError, Object error, RegisterReceiptEnum purchaseType) {
        // The price is looked up here rather than passed in, so a product with no store row is
        // registered at 0.
        registerReceipt(activity, productId, (float) getProductPrice(activity, productId), purchaseToken, isError, error, purchaseType);
    }

    // ---- logs ----

    /**
     * One step of a store purchase (tag: AppLoggingTags), under the purchase's request id.
     */
    public static void logPurchaseEvent(Activity activity, String productId, String tag, String requestId,
                                        RegisterReceiptEnum purchaseType, String purchaseToken, String orderId, Object error) {
        // Both log kinds go through saveLog and differ only in the Parse class the row is saved
        // to.
        saveLog(PURCHASE_LOG, activity, productId, tag, requestId, purchaseType, purchaseToken, orderId, error);
    }

    /**
     * One step of a card recharge (tag: AppLoggingTags), under the recharge's id.
     */
    public static void sendInAppRechargeLog(Activity activity, String productId, String tag, String requestId,
                                            RegisterReceiptEnum purchaseType, String sourceId, String paymentId, Object error) {
        saveLog(IN_APP_RECHARGE_LOG, activity, productId, tag, requestId, purchaseType, sourceId, paymentId, error);
    }

    private static void saveLog(String className, Activity activity, String productId, String tag, String requestId,
                                RegisterReceiptEnum purchaseType, String token, String orderId, Object error) {
        // Each step is also written to the local debug log before the row is saved.
        Log.debug("Purchase", tag + " " + productId + " " + requestId + (error != null ? " " + errorText(error) : ""));
        ParseObject log = new ParseObject(className);
        // The user column is filled only when someone is logged in, so steps taken after a logout
        // still save.
        if (ParseUser.getCurrentUser() != null)
            log.put("user", ParseUser.getCurrentUser());
        // Null strings are stored as empty strings, so every row has every column.
        log.put("productId", productId != null ? productId : "");
        log.put("tag", tag);
        log.put("requestId", requestId != null ? requestId : "");
        log.put("purchaseType", purchaseType.getValue());
        log.put("token", token != null ? token : "");
        log.put("orderId", orderId != null ? orderId : "");
        log.put("error", error != null ? errorText(error) : "");
        log.put("deviceIdentifier", MyUtility.getOpenUdid());
        log.put("platform", "ANDROID");
        log.put("appVersion", MyUtility.getVersionCode());
        log.put("appLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        // Saved with no callback: a failed save is not reported anywhere.
        log.saveInBackground();
    }

    private static String errorText(Object error) {
        if (error == null)
            return "";
        if (error instanceof ParseException)
            return ((ParseException) error).getCode() + " - " + ((ParseException) error).getMessage();
        if (error instanceof BillingResult)
            return ((BillingResult) error).getResponseCode() + " - " + ((BillingResult) error).getDebugMessage();
        if (error instanceof Throwable)
            return String.valueOf(((Throwable) error).getMessage());
        return String.valueOf(error);
    }

    // ---- popups ----

    private static void showPopup(final Activity activity, String text, String leftText, final Runnable onLeft) {
        // Nothing is shown for a missing or finishing activity, so a late callback can't open a
        // popup over a closed screen.
        if (activity == null || activity.isFinishing())
            return;
        // The loader of a GeneralActivity is hidden, so it does not stay over the popup.
        if (activity instanceof GeneralActivity && ((GeneralActivity) activity).loader != null)
            ((GeneralActivity) activity).loader.hide();
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(text);
        popup.setRightButtonText(activity.getString(R.string.ok));
        // The right button is always an OK that only dismisses the popup.
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        // The left button is set up only when leftText is given; its action runs after the popup
        // is dismissed.
        if (leftText != null) {
            popup.setLeftButtonText(leftText);
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    if (onLeft != null)
                        onLeft.run();
                }
            });
        }
        popup.show();
    }

    /**
     * No Google Play account (or no billing) on the device: nothing can be bought through it.
     */
    public static void showNoAccountDialog(Activity activity) {
        showPopup(activity, activity.getString(R.string.no_billing_account), null, null);
    }

    /**
     * A card payment (Stripe) failed; the error is logged.
     */
    public static void showStripeErrorDialog(Object error, Activity activity) {
        // The error text goes to the client error log before the generic failure popup; the user
        // never sees the details.
        ClientErrorLogUtils.logError("Stripe error: " + errorText(error));
        showPopup(activity, activity.getString(R.string.error_purchase_failed), null, null);
    }

    /**
     * The payment intent did not succeed; the user may check it again (retry).
     */
    public static void showPaymentFailedDialog(Object error, Activity activity, Runnable retry, String paymentIntentId) {
        ClientErrorLogUtils.logError("Payment failed " + paymentIntentId + ": " + errorText(error));
        // Same failure message as the Stripe dialog, plus a retry button that runs retry after
        // dismissing; the payment intent id is only logged.
        showPopup(activity, activity.getString(R.string.error_purchase_failed), activity.getString(R.string.retry), retry);
    }
}
