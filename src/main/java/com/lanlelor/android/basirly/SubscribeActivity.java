/*
 * Shows the VIP subscription screen and drives its purchase flow. On creation it fetches the
 * user's subscription state and, through onSubscriptionStateChanged, shows either the purchase
 * layout or a status panel whose buttons open the store's subscription pages. A purchase starts in
 * startPurchaseFlow using product details cached by onBillingSetupFinished, and the billing result
 * comes back through onPurchasesUpdated. That method hands qualifying purchases to
 * registerSubscriptionReceipt, which registers the receipt with a Parse cloud function and then
 * acknowledges the purchase through acknowledgePurchase2. The shared requestId ties together the
 * log events of one purchase attempt, and productId records the product that was last launched.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.BranchCustomEventDO;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.PurchaseStoreItemEnum;
import com.lanlelor.android.raw.RegisterReceiptEnum;
import com.lanlelor.android.raw.SubscriptionStateObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.listeners.SubscriptionStateListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyBillingUtils;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.SubscriptionStateUtils;
import com.lanlelor.android.widgets.Popup;
import com.lanlelor.android.widgets.SubscribeScrollView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SubscribeActivity extends GeneralActivity {

    /**
     * Monthly price shown in both status texts, where it replaces the "##value##" placeholder
     * through String.valueOf, giving "49.99".
     */
    private final double price = 49.99;
    /**
     * Product id of the last flow launched by startPurchaseFlow, reused by onPurchasesUpdated when
     * it logs cancelled or failed results that carry no purchase object.
     */
    private String productId = "";
    public SubscribeScrollView scrollView;

    private ImageView statusIcon;




    private TextView subscribeButton;
    private View subscribeLayout;
    private View subscribeHeaderLayout;
    private View subscribeBodyLayout;

    private SubscriptionStateUtils subscriptionStateUtils;
    public ViewGroup clarificationItem;
    public ViewGroup archiveItem;
    public ViewGroup recordItem;
    public ViewGroup draftItem;
    public ViewGroup waitItem;

    /**
     * Correlation id shared by every purchase log event of one attempt; startPurchaseFlow replaces
     * it, and onPurchasesUpdated creates one only if none exists yet.
     */
    private UUID requestId;

    private TextView subscribeText;

    public ViewGroup statusLayout;
    private TextView vipStatusText;
    public ViewGroup subscriptionDateLayout;
    public ViewGroup subscriptionNoteLayout;
    private TextView subscriptionDateText;
    private TextView subscriptionNoteText;
    private TextView primaryButton;
    private TextView secondaryButton;
    private TextView tertiaryButton;
    /**
     * Receives the fetched subscription state; onCreate and startSession both pass this same
     * instance, so every fetch updates the screen through onSubscriptionStateChanged.
     */
    private SubscriptionStateListener subscriptionStateListener = new SubscriptionStateListener() {
        @Override
        public void onStateReceived(SubscriptionStateObject subscriptionStateObject) {
            onSubscriptionStateChanged(subscriptionStateObject);

        }

        @Override
        public void onError(ParseException e) {
            // An expired session gets the login-expired popup; any other failure is logged and
            // shown in a popup that closes this screen on OK.
            if(e.getCode() == ParseException.INVALID_SESSION_TOKEN)
showLoginExpiredPopup();
else
            showErrorPopup2(e);
        }
    };

    /**
     * Product id to ProductDetails, filled by onProductDetailsResponse; it stays null until the
     * first OK query, and while it is null getProductDetails returns null.
     */
    private Map productDetailsMap;



    /**
     * Binds views with all sections hidden and then starts the state fetch; the layout only
     * appears once the listener chooses one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.subscribe));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        bindViews();
        // The helper is built around the activity loader, which is presumably shown while the
        // state request runs.
        subscriptionStateUtils=new SubscriptionStateUtils(getLoader());
        subscriptionStateUtils.fetchSubscriptionState(subscriptionStateListener);





    }


    /**
     * Shows the purchase header and body, hides the status panel and wires both the whole layout
     * and the button to the same purchase start.
     */
    private void showSubscribeLayout() {
        statusLayout.setVisibility(View.GONE);
        subscribeHeaderLayout.setVisibility(View.VISIBLE);
        subscribeBodyLayout.setVisibility(View.VISIBLE);
        // Item sizing needs the scroll view's measured width, so setupScrollView defers that work
        // until after layout.
        setupScrollView();

        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startSubscribePurchase();
            }
        });
        // The touch listener gives pressed feedback by lowering alpha, and its click callback must
        // call super before starting the purchase.
        subscribeButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                startSubscribePurchase();
            }
        });

        // set purchase button text
        subscribeButton.setText(getString(R.string.subscribe_now_for));
    }



    /**
     * Hides all three action buttons first, so each state case in onSubscriptionStateChanged must
     * call setButtonText after this to show only the buttons it labels.
     */
    private void showManageSubscriptionLayout() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.manage_subscription);
        }
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
tertiaryButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        subscribeHeaderLayout.setVisibility(View.GONE);
        subscribeBodyLayout.setVisibility(View.GONE);
        // Replaces the purchase listener set by showSubscribeLayout with a no-op, so tapping the
        // hidden subscribe area can no longer start a purchase.
        subscribeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }




    /**
     * Runs in a post() callback because getWidth() returns 0 before the first layout pass; posting
     * waits until the scroll view has been measured.
     */
    private void setupScrollView() {

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                sizeItem(draftItem, scrollView.getWidth());
                sizeItem(archiveItem, scrollView.getWidth());
                sizeItem(clarificationItem, scrollView.getWidth());
                sizeItem(recordItem, scrollView.getWidth());
                sizeItem(waitItem, scrollView.getWidth());

                scrollView.setArrowTintColor(R.color.subscription_background_color);
                scrollView.setDownArrow(findViewById(R.id.abilities_scroll_arrow_right));
                scrollView.setUpArrow(findViewById(R.id.abilities_scroll_arrow_left));
                // Languages written with Latin digits start at the first item; all others start
                // scrolled to the far end.
                if (MyUtility.isLatinDigitsLanguage(MyUtility.getCurrentLanguageId()))
                    scrollView.scrollToStart();
                else
                    scrollView.scrollToEnd();

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Casts assume the layout's view types; a mismatch throws ClassCastException here during
     * onCreate.
     */
    private void bindViews() {
        subscribeButton = (TextView) findViewById(R.id.subscription_activity_subscribe_button);
        subscribeLayout = findViewById(R.id.subscription_activity_subscribe_layout);
        subscribeHeaderLayout = findViewById(R.id.subscription_activiy_subscribe_header_layout);
        subscribeBodyLayout = findViewById(R.id.subscription_activiy_subscribe_body_layout);
        this.clarificationItem = (ViewGroup) findViewById(R.id.subscribe_item_clarification);
        this.archiveItem = (ViewGroup) findViewById(R.id.subscribe_item_archive);
        this.recordItem = (ViewGroup) findViewById(R.id.subscribe_item_record);
        this.draftItem = (ViewGroup) findViewById(R.id.subscribe_item_draft);
        this.waitItem = (ViewGroup) findViewById(R.id.subscribe_item_wait);
        this.scrollView = (SubscribeScrollView) findViewById(R.id.subscribe_item_exp_scroll_view);
        subscribeText = (TextView) findViewById(R.id.subscribe_text);
        statusLayout = (ViewGroup) findViewById(R.id.subscription_status_layout);
        vipStatusText = (TextView) findViewById(R.id.subscribe_activity_vip_text_status);
        statusIcon = (ImageView) findViewById(R.id.subscribe_activity_vip_status);
        subscriptionDateLayout = (ViewGroup) findViewById(R.id.subscribe_activity_subscription_date_layout);
        subscriptionNoteLayout = (ViewGroup) findViewById(R.id.subscribe_activity_subscription_note_layout);
        subscriptionDateText = (TextView) findViewById(R.id.subscribe_activity_subscription_date_text);
        subscriptionNoteText = (TextView) findViewById(R.id.subscribe_activity_subscription_note_text);
        primaryButton=(TextView) findViewById(R.id.subscribe_button_1);
        secondaryButton=(TextView) findViewById(R.id.subscribe_button_2);
        tertiaryButton=(TextView) findViewById(R.id.subscribe_button_3);


        // All three sections start hidden so nothing shows until onSubscriptionStateChanged picks
        // a layout.
        statusLayout.setVisibility(View.GONE);
        subscribeHeaderLayout.setVisibility(View.GONE);
        subscribeBodyLayout.setVisibility(View.GONE);


    }


    /**
     * Gets the billing library's result after the purchase sheet closes, then either registers the
     * new receipt, re-queries owned subscriptions, or logs the outcome and shows it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // A purchase update can arrive when startPurchaseFlow has not run in this instance, so a
        // fresh id is created to avoid a null in the log calls below.
        if (requestId == null)
            requestId = UUID.randomUUID();


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases) {
                // Only the VIP subscription is handled here, and only when it is purchased (not
                // pending) and not yet acknowledged; other products and already acknowledged
                // purchases are skipped.
                if (purchase != null && purchase.getProducts().contains(getString(R.string.vip_subscription))
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {


                    // Registration only runs for a logged-in user with no linked object while the
                    // app language is Arabic; purchases that fail this check are neither logged
                    // nor registered here.
                    if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getParseObject(User.LINKED_OBJECT) == null && MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {

                        PurchaseStoreActivity.logPurchaseEvent(this, purchase.getProducts().get(0), AppLoggingTags.PURCHASE_COMPLETED, requestId.toString(), RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), null);

                        if (loader != null)
                            loader.show();
                        // Passes showLoader as true, so the result is shown to the user in popups
                        // and success closes this activity.
                        registerSubscriptionReceipt(this, purchase, true, requestId.toString(), this.billingUtils);
                    }
                }

            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // When the item is already owned, the store is queried again for subscription
            // purchases; this method does nothing further with the result.
            if (this.billingUtils!= null && this.billingUtils.getBillingClient()!= null) {
                this.billingUtils.queryPurchases(BillingClient.ProductType.SUBS);

            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            // A cancel is only logged: no popup and no receipt record.
            PurchaseStoreActivity.logPurchaseEvent(this, productId, AppLoggingTags.PURCHASE_CANCELLED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", billingResult);

        } else {

            // Any other response code is logged, recorded as a failed receipt with the placeholder
            // token "UNDEFINED", sent to the error log, and shown to the user with its debug
            // message and code.
            PurchaseStoreActivity.logPurchaseEvent(this, productId, AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", billingResult);
            PurchaseStoreActivity.registerReceiptWithBilling(this, productId, "UNDEFINED", true, billingResult, RegisterReceiptEnum.Subscription);

            ClientErrorLogUtils.logError(billingResult);
            showPurchaseFailedPopup(billingResult.getDebugMessage(), billingResult.getResponseCode());

        }

    }



    /**
     * Recreates the state helper if needed and fetches the subscription state again through the
     * same listener, so the screen refreshes when a session starts.
     */
    @Override
    public void startSession() {
        super.startSession();
        if(subscriptionStateUtils==null)
            subscriptionStateUtils=new SubscriptionStateUtils(getLoader());
        subscriptionStateUtils.fetchSubscriptionState(subscriptionStateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }



    /**
     * Shows a registration error with a contact button and either a retry or an OK button; the
     * contact screen gets the purchase token, the user id and error details.
     */
    public static void showPurchaseErrorPopup(final GeneralActivity activity, final Purchase purchase, MyBillingUtils utils, String errorMsg, boolean canRetry, HashMap params, ParseException e, PurchaseStoreItemEnum storeItemEnum,String requestId) {

        if (errorMsg != null && errorMsg.equals(activity.getString(R.string.error_occured)))
            ClientErrorLogUtils.logError("");

        final Popup popup = new Popup(activity);
        popup.setPopupTitle(errorMsg);
        popup.setRightButtonText(activity.getString(R.string.call_us));

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(activity, ContactUsActivity.class);
                // The purchase is used as is here, so callers must pass a non-null purchase.
                intent.putExtra(Constants.EXTRA_PURCHASE_TOKEN, purchase.getPurchaseToken());

                intent.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId());

                // Error details come from the exception when there is one, otherwise from the
                // cloud response map; with neither, the contact screen opens without an error code
                // or message.
                if (e == null) {

                    if (params != null) {
                        // Assumes the response map holds an int under "errorCode" whenever params
                        // is not null; unboxing a missing key would throw.
                        intent.putExtra(Constants.EXTRA_ERROR_CODE, ((int) params.get("errorCode")));
                        intent.putExtra(Constants.EXTRA_ERROR_MESSAGE, (String) params.get("error"));
                    }

                } else {
                    intent.putExtra(Constants.EXTRA_ERROR_CODE, e.getCode());
                    intent.putExtra(Constants.EXTRA_ERROR_MESSAGE, e.getMessage());
                }

                activity.startActivity(intent);
                popup.dismiss();
            }
        });


        // Retry registers the same purchase again with the loader shown and the same requestId, so
        // the new attempt's events join the original attempt's log.
        if (canRetry) {
            popup.setLeftButtonText(activity.getString(R.string.retry));
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    // Retry only re-registers subscription receipts; for any other store item the
                    // button just closes the popup.
                    if (storeItemEnum == PurchaseStoreItemEnum.Subscription)
                        registerSubscriptionReceipt(activity, purchase, true,requestId,utils);


                    popup.dismiss();
                }
            });
        } else {

            popup.setLeftButtonText(activity.getString(R.string.ok));
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                }
            });
        }

        popup.show();


    }


    /**
     * Plain informational popup used when DefaultConfig.subscriptionEnabled is false; OK only
     * dismisses it.
     */
    public static void showSubscriptionNotAvailable(Context context) {

        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.subs_not_available));
        popup.setRightButtonText(context.getString(R.string.ok));

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                popup.dismiss();
            }
        });


        popup.show();


    }


    /**
     * Confirms VIP status; finishActivity true closes the calling activity on OK, which
     * registerSubscriptionReceipt uses only for interactive registrations.
     */
    public static void showSuccessPopup(final Activity activity, boolean finishActivity) {
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(activity.getString(R.string.success_you_are_vip));
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                if (finishActivity) {
                    activity.finish();
                }
            }
        });
        popup.show();
    }


    /**
     * Acknowledges the purchase token with the billing client and retries every second after any
     * non-OK response, logging each failure; success is logged once and ends the loop.
     */
    public static void acknowledgePurchase2(final Activity activity, final Purchase purchase, final MyBillingUtils utils, final String requestId) {

        // A purchase already marked acknowledged is skipped, so repeated calls cost nothing.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // utils and its billing client are used unchecked, so callers must pass a connected
            // MyBillingUtils.
            utils.getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                        PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.ACKNOWLEDGE_FAILED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), billingResult);
                        // retry the acknowledgement after a second
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                acknowledgePurchase2(activity, purchase, utils, requestId);
                            }
                        }, 1000);

                    } else {
                        PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.ACKNOWLEDGE_SUCCEEDED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), null);
                    }
                }
            });
        }
    }


    /**
     * Sends the purchase receipt to the "registerSubscriptionForAndroid" cloud function, then
     * logs, acknowledges and reports the result; showLoader decides whether outcomes are shown to
     * the user.
     */
    public static void registerSubscriptionReceipt(final GeneralActivity activity, final Purchase purchase, final boolean showLoader, final String requestId, final MyBillingUtils utils) {
        // The isShowing check keeps a loader that onPurchasesUpdated already showed from being
        // shown twice.
        if (showLoader && activity.loader != null && !activity.loader.isShowing)
            activity.loader.show();

        PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_STARTED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), null);

        // The cloud function gets the package name, the first product id, the purchase token, the
        // analytics token as device id, the app language code and, when present, the order id.
        HashMap<String, Object> params = new HashMap<>();
        params.put("packageName", activity.getPackageName());

        params.put("subscriptionId", purchase.getProducts().get(0));

        params.put("token", purchase.getPurchaseToken());

        params.put("deviceIdentifier", activity.getAnalyticsToken());

        // getOrderId can be null (for example for a pending purchase), so the key is left out
        // rather than sent as null.
        if (purchase.getOrderId() != null)
            params.put("orderId", purchase.getOrderId());

        params.put("appLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        // The callback result map is expected to carry "hasError", and, on error, "errorCode" and
        // "error".
        ParseCloud.callFunctionInBackground("registerSubscriptionForAndroid", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(final HashMap params, ParseException e) {

                // The loader is dismissed in both modes, even when this call did not show it.
                if (activity.loader != null) {
                    activity.loader.dismiss();
                }
                if (showLoader) {
                    if (e == null) {

                        // An error reported in the response comes back as a normal response with
                        // hasError true, not as a ParseException, so it is checked separately.
                        if ((boolean) params.get("hasError")) {
                            // A transaction id that already exists means the server already holds
                            // this receipt, so the purchase is still acknowledged and the popup
                            // offers no retry.
                            if ((int) params.get("errorCode") == Errors.TransactionIdAlreadyExist.getCode()) {

                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

                                    acknowledgePurchase2(activity, purchase, utils, requestId);
                                }
                                showPurchaseErrorPopup(activity, purchase, utils, ErrorUtil.getErrorMessage((int) params.get("errorCode"), activity), false, params, e, PurchaseStoreItemEnum.Subscription,requestId);
                            } else {
                                // Both branches show the same retryable popup; an invalid receipt
                                // and any other server error are handled alike here.
                                if ((int) params.get("errorCode") == Errors.InvalidReceipt.getCode()) {

                                    showPurchaseErrorPopup(activity, purchase, utils, ErrorUtil.getErrorMessage((int) params.get("errorCode"), activity), true, params, e, PurchaseStoreItemEnum.Subscription,requestId);
                                } else {
                                    showPurchaseErrorPopup(activity, purchase, utils, ErrorUtil.getErrorMessage((int) params.get("errorCode"), activity), true, params, e, PurchaseStoreItemEnum.Subscription,requestId);
                                }
                            }

                           // The failure log message joins the readable error text and the raw
                           // code, e.g. "<message> 1234".
                           PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_FAILED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(),  ErrorUtil.getErrorMessage((int) params.get("errorCode"), activity) + " "+ params.get("errorCode"));
                            PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), true, ErrorUtil.getErrorMessage((int) params.get("errorCode"), activity), RegisterReceiptEnum.Subscription);

                            Log.debug("", "the registration subscription error occured while registering: " + params.get("error") + " / " + params.get("errorCode"));
                        } else {
                            // Analytics purchase events are only sent after the server accepts the
                            // receipt, so a failed registration is never counted as a purchase.
                            AnalyticsUtils.logBranchPurchaseEvent(new BranchCustomEventDO(PurchaseStoreActivity.getAnalyticsValue(activity, purchase.getProducts().get(0)), purchase.getProducts().get(0), purchase.getOrderId(), PurchaseStoreActivity.getProductPrice(activity, purchase.getProducts().get(0)), AnalyticEvents.PurchaseCompleted));
                            AnalyticsUtils.logItemPurchase(activity, purchase.getProducts().get(0), requestId);
                            AnalyticsUtils.logFacebookPurchase(activity, purchase.getProducts().get(0));

                            // Acknowledgement follows successful registration; the billing library
                            // refunds purchases that stay unacknowledged for three days.
                            acknowledgePurchase2(activity, purchase, utils, requestId);

                            // true closes the calling screen when the user taps OK.
                            showSuccessPopup(activity, true);
                            // A global flag set after success; this file never reads it.
                            MyUtility.isLanguageSwitching = true;

                            PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_SUCCEEDED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), null);
                            PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), false, null, RegisterReceiptEnum.Subscription);
                        }

                        Log.debug("", "the registration subscription is successful");
                    } else {

                        Log.debug("", "the registration subscription is error: " + e.getMessage() + " / " + e.getCode());
                        // A cloud script error is reported to the user as a failed purchase; any
                        // other Parse error is also sent to the error log and shown as a generic
                        // error. Both offer retry.
                        if(e.getCode() == ParseException.SCRIPT_ERROR)
                            showPurchaseErrorPopup(activity, purchase, utils, activity.getString(R.string.error_purchase_failed), true, params, e, PurchaseStoreItemEnum.Subscription,requestId);
                        else {

                            ClientErrorLogUtils.logError(e);
                            showPurchaseErrorPopup(activity, purchase, utils, activity.getString(R.string.error_occured), true, params, e, PurchaseStoreItemEnum.Subscription,requestId);
                        }
                        PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_FAILED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), e);
                        PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), true, e, RegisterReceiptEnum.Subscription);                    }
                } else {

                    // Background mode (showLoader false) shows nothing on failure; only logs and
                    // receipt records are written.
                    if (e == null) {
                        if (!(boolean) params.get("hasError")) {

                            // Success still shows a popup, but with false so the calling screen
                            // stays open.
                            showSuccessPopup(activity, false);
                            MyUtility.isLanguageSwitching = true;

                           PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_SUCCEEDED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), null);
                            PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), false, null, RegisterReceiptEnum.Subscription);
                        } else {

                            PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_FAILED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), e);

                            PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), true, e, RegisterReceiptEnum.Subscription);

                            // A receipt the server already has is acknowledged here too, since
                            // otherwise no other step in this branch would acknowledge it.
                            if ((int) params.get("errorCode") == Errors.TransactionIdAlreadyExist.getCode()) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

                                    acknowledgePurchase2(activity, purchase, utils, requestId);
                                }
                            }
                        }
                    } else {

                     PurchaseStoreActivity.logPurchaseEvent(activity, purchase.getProducts().get(0), AppLoggingTags.REGISTER_FAILED, requestId, RegisterReceiptEnum.Subscription, purchase.getPurchaseToken(), purchase.getOrderId(), e);
                        PurchaseStoreActivity.registerReceiptWithBilling(activity, purchase.getProducts().get(0), purchase.getPurchaseToken(), true, e, RegisterReceiptEnum.Subscription);

                    }

                }
            }
        });
    }


    /**
     * Makes the button visible as well as setting its text, which undoes the hiding done in
     * showManageSubscriptionLayout.
     */
    private void setButtonText(TextView textView,String text)
    {
textView.setVisibility(View.VISIBLE);
textView.setText(text);
    }


    /**
     * Sizes one feature item so that four items and three separators fill the scroll width, and
     * makes the item start the VIP purchase.
     */
    private void sizeItem(ViewGroup item, int scrollViewWidth) {
        ViewGroup.LayoutParams params = item.getLayoutParams();
        // For example a width of 1080 px and a separator of 12 px gives (1080 - 36) / 4 = 261 px
        // per item; the fifth item lies beyond the width and needs scrolling.
        params.width = (int)
                ((scrollViewWidth - getResources().getDimension(R.dimen.subscribe_separator_width) * 3) / 4f);
        item.setLayoutParams(params);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping an item checks the same remote flag as the subscribe button before
                // starting the purchase.
                if (DefaultConfig.subscriptionEnabled) {

                    startPurchaseFlow(getProductDetails(getString((R.string.vip_subscription))), getString((R.string.vip_subscription)));
                } else {
                    showSubscriptionNotAvailable(v.getContext());
                }
            }
        });
    }

    /**
     * Caches product details by id only on an OK response; on any other code the previous map,
     * possibly null, is kept.
     */
    private void onProductDetailsResponse(BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          productDetailsMap = new HashMap();
            // The raw list from the billing helper is cast to ProductDetails; any other element
            // type would throw here.
            for (ProductDetails productDetails : (List<ProductDetails>) list) {
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            }
        }
    }
    /**
     * Shows the failure icon and the not-subscribed text with the price filled in; used for HOLD
     * and PAUSE.
     */
    private void showNotSubscribedStatus()
    {
        statusIcon.setImageResource(R.drawable.subscription_failure_icon);
        vipStatusText.setText(getString(R.string.you_are_not_subcribed).replace("##value##", String.valueOf(price)));
    }

    /**
     * Every management handler except restore and resubscribe opens the same store page for this
     * subscription, where the user makes the change.
     */
    private void onCancelSubscriptionClick(View v) {
        openSubscriptionManagement();
    }

    private void onPauseSubscriptionClick(View v) {
        openSubscriptionManagement();
    }

    private void onResumeSubsClick(View v) {
        openSubscriptionManagement();
    }

    /**
     * Restore opens the general subscriptions list rather than the page for this product.
     */
    private void onRestoreClick(View v) {
        openSubscriptionsPage();


    }

    private void onCancelGraceClick(View v) {
        openSubscriptionManagement();
    }

    private void onFixGraceClick(View v) {
        openSubscriptionManagement();
    }

    private void onCancelHoldClick(View v) {
        openSubscriptionManagement();
    }

    private void onFixHoldClick(View v) {
        openSubscriptionManagement();
    }

    /**
     * Resubscribe, offered only in HOLD, starts a new purchase instead of opening the store.
     */
    private void onResubscribeClick(View v) {
    startSubscribePurchase();
    }
    private void onResumePauseClick(View v) {
        openSubscriptionManagement();
    }

    private void onCancelPauseActiveClick(View v) {

        openSubscriptionManagement();
    }
    /**
     * Builds the store's subscription page for this product id and package;
     * ActivityNotFoundException is ignored so a device with no handler for the link does not
     * crash.
     */
    private void openSubscriptionManagement()
    {
        String url = "https://play.google.com/store/account/subscriptions?sku=" +getString(R.string.vip_subscription)+ "&package=" + getPackageName();
       try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Opens the store's list of all the user's subscriptions, with the same handling when nothing
     * can open the link.
     */
    private void openSubscriptionsPage()
    {
        String url = "https://play.google.com/store/account/subscriptions";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }


    /**
     * Used by the subscribe layout and resubscribe; when the product details have not loaded yet,
     * startPurchaseFlow gets null and reports the error.
     */
    private void startSubscribePurchase() {
        if (DefaultConfig.subscriptionEnabled) {

            ProductDetails productDetails = getProductDetails(getString((R.string.vip_subscription)));
            startPurchaseFlow(productDetails, getString((R.string.vip_subscription)));
        } else {
            showSubscriptionNotAvailable(this);
        }
    }

    /**
     * Chooses the layout, status text, date, note and action buttons for each subscription state;
     * a state not listed leaves every section as it was.
     */
    private void onSubscriptionStateChanged(SubscriptionStateObject subscriptionStateObject) {

        switch (subscriptionStateObject.state)
        {
            // Not subscribed and expired both show the purchase layout with no status panel.
            case NOT_SUBSCRIBED:
            case EXPIRED:

                showSubscribeLayout();
                break;
            // Each remaining case calls showManageSubscriptionLayout first, since it hides all
            // buttons and the setButtonText calls after it show the ones needed.
            case ACTIVE:
                showManageSubscriptionLayout();
                showSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.VISIBLE);
                // The date text fills "##value##" in the renewal string with the state's date
                // string as given.
                subscriptionDateText.setText(getString(R.string.renewal_date).replace("##value##",subscriptionStateObject.date));
                subscriptionNoteLayout.setVisibility(View.GONE);
                setButtonText(primaryButton,getString(R.string.cancel_subs));
                primaryButton.setOnClickListener(this::onCancelSubscriptionClick);
                setButtonText(secondaryButton,getString(R.string.pause_subscription));
                secondaryButton.setOnClickListener(this::onPauseSubscriptionClick);
                break;
            // Only the secondary button is shown here; the primary button stays hidden from
            // showManageSubscriptionLayout.
            case CANCELLED:
                showManageSubscriptionLayout();
                showSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.VISIBLE);
                subscriptionDateText.setText(getString(R.string.subscription_end).replace("##value##",subscriptionStateObject.date));
                subscriptionNoteLayout.setVisibility(View.VISIBLE);
                subscriptionNoteText.setText(R.string.subscription_will_not_renew);
                setButtonText(secondaryButton,getString(R.string.restore));
                secondaryButton.setOnClickListener(this::onRestoreClick);
                break;
            // Grace shows the subscribed status but no date, with the hold note and cancel and fix
            // buttons.
            case GRACE:
                showManageSubscriptionLayout();
                showSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.GONE);
                subscriptionNoteLayout.setVisibility(View.VISIBLE);
                subscriptionNoteText.setText(R.string.hold_note_text);
                setButtonText(primaryButton,getString(R.string.cancel_subscription));
                primaryButton.setOnClickListener(this::onCancelGraceClick);
                setButtonText(secondaryButton,getString(R.string.fix_subscription));
                secondaryButton.setOnClickListener(this::onFixGraceClick);
                break;
            // Hold is the only case with three buttons, and it shows the not-subscribed status.
            case HOLD:
                showManageSubscriptionLayout();
                showNotSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.GONE);
                subscriptionNoteLayout.setVisibility(View.VISIBLE);
                subscriptionNoteText.setText(R.string.hold_note_text);
                setButtonText(primaryButton,getString(R.string.cancel_subscription));
                primaryButton.setOnClickListener(this::onCancelHoldClick);
                setButtonText(secondaryButton,getString(R.string.fix_subscription));
                secondaryButton.setOnClickListener(this::onFixHoldClick);
                setButtonText(tertiaryButton,getString(R.string.resubscribe));
                tertiaryButton.setOnClickListener(this::onResubscribeClick);
                break;
            // A paused subscription shows as not subscribed, with the end date and the pause
            // period filled into "##from##" and "##to##".
            case PAUSE:
                showManageSubscriptionLayout();
                showNotSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.VISIBLE);
                subscriptionDateText.setText(getString(R.string.subscription_ended_in).replace("##value##",subscriptionStateObject.date));
                subscriptionNoteLayout.setVisibility(View.VISIBLE);
                subscriptionNoteText.setText(getString(R.string.payments_stopped_resume).replace("##from##",subscriptionStateObject.fromDate).replace("##to##",subscriptionStateObject.toDate));
                setButtonText(primaryButton,getString(R.string.resume));
                primaryButton.setOnClickListener(this::onResumePauseClick);
                break;
            // Still active with a pause scheduled: shows the stop date and the planned pause
            // period.
            case PAUSE_ACTIVE:
                showManageSubscriptionLayout();
                showSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.VISIBLE);
                subscriptionDateText.setText(getString(R.string.subs_will_stop_in).replace("##value##",subscriptionStateObject.date));
                subscriptionNoteLayout.setVisibility(View.VISIBLE);
                subscriptionNoteText.setText(getString(R.string.subs_paused_from_to).replace("##from##",subscriptionStateObject.fromDate).replace("##to##",subscriptionStateObject.toDate));
                setButtonText(primaryButton,getString(R.string.cancel_subscription));
                primaryButton.setOnClickListener(this::onCancelPauseActiveClick);
                setButtonText(secondaryButton,getString(R.string.resume_subs));
                secondaryButton.setOnClickListener(this::onResumeSubsClick);
                break;
            // These states show the status and end date but no action buttons, since all three
            // stay hidden.
            case ACTIVE_GIVE_AWAY:
            case IOS:
                showManageSubscriptionLayout();
                showSubscribedStatus();
                subscriptionDateLayout.setVisibility(View.VISIBLE);
                subscriptionDateText.setText(getString(R.string.subs_end_date).replace("##value##",subscriptionStateObject.date));
                subscriptionNoteLayout.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * Shows the success icon and the subscribed text with the price in place of "##value##".
     */
    private void showSubscribedStatus()
    {
        statusIcon.setImageResource(R.drawable.subscription_success);
        vipStatusText.setText(getString(R.string.you_are_subscribed_for).replace("##value##", String.valueOf(price)));
    }


    /**
     * Logs the error object (exception or message string) and shows a generic error popup whose OK
     * button also closes this screen.
     */
    public void showErrorPopup2(Object e) {



                ClientErrorLogUtils.logError(e);


        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.error_occured));
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();

                finish();
            }
        });


        popup.show();
    }

    /**
     * Shows a purchase failure with a contact button that passes the user id, the response code
     * and the message; an empty or null message falls back to a fixed default text.
     */
    public void showPurchaseFailedPopup(String messageID, final int code) {

        if (messageID == null || messageID.isEmpty()) {

            messageID = "Error Purchasing From Google Play";
        }

        // Copied into a final local so the click listener can capture the value chosen above.
        final String message = messageID;

        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.error_purchase_failed));
        popup.setRightButtonText(getString(R.string.call_us));

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(SubscribeActivity.this, ContactUsActivity.class);

                intent.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId());
                intent.putExtra(Constants.EXTRA_ERROR_CODE, code);
                intent.putExtra(Constants.EXTRA_ERROR_MESSAGE, message);
                startActivity(intent);
                popup.dismiss();
            }
        });

        popup.setLeftButtonText(getString(R.string.cancel));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                popup.dismiss();
            }
        });

        popup.show();
    }


    /**
     * Returns null before the first successful query or for an unknown id; callers pass the result
     * straight to startPurchaseFlow, which handles null.
     */
    public ProductDetails getProductDetails(String productId) {
        if (productDetailsMap != null)
            return (ProductDetails) productDetailsMap.get(productId);
        return null;
    }

    /**
     * After the billing connection is set up, requests details for the VIP subscription product;
     * the response fills productDetailsMap, which purchases need.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        super.onBillingSetupFinished(billingResult);
        List productList = new ArrayList();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(getString(R.string.vip_subscription))
                .setProductType(BillingClient.ProductType.SUBS)

                .build());
        billingUtils.queryProductDetails(productList, (billingResult1, list) -> onProductDetailsResponse(billingResult1, list));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation acts like back and then still falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks billing availability, product details, the client and subscription support in that
     * order, logging each failure and recording an "UNDEFINED" receipt; if all pass it launches
     * the purchase sheet.
     */
    public void startPurchaseFlow(ProductDetails productDetail, String productName) {
        // Each attempt gets a new correlation id, which onPurchasesUpdated reuses for the outcome
        // logs.
        requestId = UUID.randomUUID();

        ProductDetails productDetails = productDetail;
        // Billing marked unavailable shows the no-account dialog; a null billingUtils skips this
        // check and fails below with the billing client null message.
        if (this.billingUtils!= null && !this.billingUtils.billingAvailable) {

            PurchaseStoreActivity.showNoAccountDialog(this);
            PurchaseStoreActivity.logPurchaseEvent(this, productName, AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", "Billing Not Available");
            PurchaseStoreActivity.registerReceiptWithBilling(this, productName, "UNDEFINED", true, "Billing Not Available", RegisterReceiptEnum.Subscription);
            return;
        }
        if (productDetails == null) {

            PurchaseStoreActivity.logPurchaseEvent(this, productName, AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", "Error purchasing: the skudetails are null");
            PurchaseStoreActivity.registerReceiptWithBilling(this, productName, "UNDEFINED", true, "Error purchasing: the skudetails are null", RegisterReceiptEnum.Subscription);
            showErrorPopup2("Error purchasing: the skudetails are null");

            return;
        }

        // Stored so onPurchasesUpdated can name the product when a result arrives without a
        // purchase.
        productId = productDetails.getProductId();
        if (this.billingUtils!= null && this.billingUtils.getBillingClient() != null) {


            // Devices whose store does not support subscriptions get the no-account dialog instead
            // of a launch attempt.
            BillingResult result = this.billingUtils.getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                PurchaseStoreActivity.logPurchaseEvent(this, productDetails.getProductId(), AppLoggingTags.PURCHASE_STARTED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", null);

                // The returned result only tells whether the sheet launched; the purchase itself
                // is reported to onPurchasesUpdated.
                BillingResult purchaseResult = this.billingUtils.launchPurchaseFlow(productDetails);

                if (purchaseResult != null) {
                    switch (purchaseResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.OK:
                            AnalyticsUtils.logSignupEvent(AppSignupEvents.BeginCheckoutIAP);

                            break;
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            PurchaseStoreActivity.logPurchaseEvent(this, productDetails.getProductId(), AppLoggingTags.PURCHASE_CANCELLED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", null);
                            break;
                        // Already owned needs nothing here; onPurchasesUpdated handles that code
                        // by querying purchases again.
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:

                            PurchaseStoreActivity.showNoAccountDialog(this);
                            PurchaseStoreActivity.logPurchaseEvent(this, productDetails.getProductId(), AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", purchaseResult);
                            PurchaseStoreActivity.registerReceiptWithBilling(SubscribeActivity.this, productDetail.getProductId(), "UNDEFINED", true, purchaseResult, RegisterReceiptEnum.Subscription);

                            break;
                        // Any other launch code is logged, recorded, sent to the error log and
                        // shown with its debug message.
                        default:

                            PurchaseStoreActivity.logPurchaseEvent(this, productDetail.getProductId(), AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", purchaseResult);
                            PurchaseStoreActivity.registerReceiptWithBilling(SubscribeActivity.this, productDetail.getProductId(), "UNDEFINED", true, purchaseResult, RegisterReceiptEnum.Subscription);
                            ClientErrorLogUtils.logError(purchaseResult);
                            showPurchaseFailedPopup(purchaseResult.getDebugMessage(), purchaseResult.getResponseCode());
                    }
                } else {

                    PurchaseStoreActivity.logPurchaseEvent(this, productDetail.getProductId(), AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", "Error purchasing: the purchase result is null");
                    PurchaseStoreActivity.registerReceiptWithBilling(SubscribeActivity.this, productDetail.getProductId(), "UNDEFINED", true, "Error purchasing: the purchase result is null", RegisterReceiptEnum.Subscription);

                    ClientErrorLogUtils.logError("");
                    // -1 stands for the missing response code in the popup and contact details.
                    showPurchaseFailedPopup("Error purchasing: the purchase result is null", -1);
                }
            } else {

                PurchaseStoreActivity.showNoAccountDialog(this);
                PurchaseStoreActivity.logPurchaseEvent(this, productDetails.getProductId(), AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", result);
                PurchaseStoreActivity.registerReceiptWithBilling(SubscribeActivity.this, productDetail.getProductId(), "UNDEFINED", true, result, RegisterReceiptEnum.Subscription);

                ClientErrorLogUtils.logError("");
            }

        } else {
            PurchaseStoreActivity.logPurchaseEvent(this, productDetail.getProductId(), AppLoggingTags.PURCHASE_FAILED, requestId.toString(), RegisterReceiptEnum.Subscription, null, "", "Error purchasing: the billing client is null");
            PurchaseStoreActivity.registerReceiptWithBilling(SubscribeActivity.this, productDetail.getProductId(), "UNDEFINED", true, "Error purchasing: the billing client is null", RegisterReceiptEnum.Subscription);
            ClientErrorLogUtils.logError("");
            showPurchaseFailedPopup("Error purchasing: the billing client is null", -1);
        }
    }



}
