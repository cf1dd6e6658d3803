/*
 * Sells a professional's video-call minute packages. The packages are shown in a two-column grid,
 * and a purchase is paid either from the user's in-app balance through a cloud function or by card
 * through a Stripe payment intent and payment sheet. onCreate reads the professional extras,
 * connects four StripeIntentViewModel LiveData streams to handlers, and loads packages from the
 * "getVideoCallPackages" cloud function. A later lookup of a saved Stripe customer sets
 * hasCustomer, which picks the payment path and the price format. The card path runs
 * fetchStripeIntent, then onPaymentIntentCreated, handlePaymentIntentStatus, the payment sheet,
 * onPaymentSheetResult, status polling and onPurchaseIntentResult. Along the way selectedPackage,
 * purchaseUuid and paymentIntentId are shared state, logged at each step.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.VideoStoreRecyclerViewAdapter;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.model.StripeIntentViewModel;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.BranchCustomEventDO;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.RegisterReceiptEnum;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.StripeAccess;
import com.lanlelor.android.raw.database.ThreeDSource;
import com.lanlelor.android.raw.database.ThreeDSourceDO;
import com.lanlelor.android.raw.database.VideoCallPackage;
import com.lanlelor.android.raw.database.VideoPackageKeys;
import com.lanlelor.android.raw.database.objects.VideoPackageObject;
import com.lanlelor.android.raw.listeners.QueryListener;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.RtlGridLayoutManager;
import com.lanlelor.android.widgets.Popup;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * this class is the main display for the packages for the professional
 */
public class VideoStoreActivity extends GeneralActivity {
    /**
     * Static, so it can be read from outside this instance. It is set to true only when the
     * payment sheet reports Completed, and nothing here resets it.
     */
    public static boolean paymentSheetCompleted = false;
    /**
     * Static flag written by checkSavedPaymentMethod: true only when at least one stripe access
     * row exists for the current user. It starts false, so until that query returns, a confirmed
     * purchase takes the balance path. It also controls how prices are formatted in the adapter
     * and in the confirmation popup.
     */
    public static boolean hasCustomer = false;
    private RecyclerView recyclerView;
    private RtlGridLayoutManager layoutManager;
    /**
     * Null until the first successful package load; checkSavedPaymentMethod and the query listener
     * in onCreate both check for that before touching it.
     */
    private VideoStoreRecyclerViewAdapter adapter;

    //this is the variable which will hold the professional id and retrieved from the previous activity
    private String professionalId;
    /**
     * Shown in the action bar title and substituted for ##name## in the not-found error text.
     */
    private String professionalName;
    private String professionalImageUrl;
    /**
     * Package last tapped in the grid. Every payment callback reads its productId, price and
     * selectedMinutes, so setPackageClickListener must have set it before any purchase path
     * starts.
     */
    private VideoCallPackage selectedPackage;
    /**
     * Correlation id for one purchase attempt, passed to every logPurchaseEvent call. It is
     * regenerated on each OK press in the confirmation popup and again in startThreeDsPurchase. It
     * is null before the first purchase, so callbacks that log it assume a purchase has begun.
     */
    private UUID purchaseUuid;
    /**
     * Sent as the purchase type when creating an intent, polling its status and charging a 3-D
     * Secure source.
     */
    private String purchaseType = "VideoCall";
    private StripeIntentViewModel stripeViewModel;
    private MYRoundedImageView headerImage;
    /**
     * Holds the professional object and parsed package list from the most recent successful load.
     */
    private VideoPackageObject videoPackages;
    /**
     * Id of the current Stripe payment intent. onPaymentIntentCreated clears it to empty and then
     * fills it from the payload, so logs written after a failed creation can carry an empty id.
     */
    private String paymentIntentId = "";


    /**
     * start 3ds purchase process
     *
     * @param id the selected product id
     */
    private void startThreeDsPurchase(String id) {
        // Replaces the id just created by the OK handler, so the start log and every later
        // card-path log share this new value.
        this.purchaseUuid = UUID.randomUUID();
        // Token and intent id are logged as empty strings because no intent exists yet at this
        // point.
        PurchaseStoreActivity.logPurchaseEvent(this, id, AppLoggingTags.THREE_DS_STARTED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", "", null);

        //create new object
        ThreeDSourceDO threeDSource = new ThreeDSourceDO();
        threeDSource.productId = id;
        threeDSource.purchaseType = purchaseType;
        threeDSource.professionalId = professionalId;
        //update for intent view model
        stripeViewModel.fetchStripeIntent(this, threeDSource);

    }


    /**
     * Acts on the status of a freshly created intent. "succeeded" shows success and sets RESULT_OK
     * at once. "failed" shows the failure popup with code 0. Any other non-null status opens the
     * payment sheet using the intent, customer, ephemeral key and amount from the same payload. A
     * null status does nothing.
     */
    private void handlePaymentIntentStatus(HashMap payload) {
        String status = (String) payload.get("paymentIntentStatus");
        if (status != null)
            if (status.equals("succeeded")) {
                showPurchaseSuccess(selectedPackage.selectedMinutes);
                finishWithSuccess();
            } else {
                if (status.equals("failed")) {
                    String errorMessage = "Intent id = " + paymentIntentId + " / No Error but the status of the payment intent is Failed";
                    showPurchaseFailure(errorMessage, 0);
                } else {

                    //switch to English before showing the payment sheet when the app language is Arabic
                    if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
                        MyUtility.applyLocale("EN", this);
                    }

                    //update for intent view model
                    StripeIntentViewModel.PaymentConfig config = new StripeIntentViewModel.PaymentConfig(
                            (String) payload.get("paymentIntent"),
                            (String) payload.get("customerId"),
                            (String) payload.get("ephemeralKeySecret"),
                            payload.get("amount")
                    );
                    // The sheet's outcome comes back through getPaymentResult to
                    // onPaymentSheetResult.
                    stripeViewModel.presentPaymentSheet(this, config);
                }
            }
    }

    /**
     * errorInfo is either an exception from the view model or a plain message string. The dialog's
     * retry action is retryStripeIntent, which polls the same intent again rather than creating a
     * new one.
     */
    private void handlePurchaseFailure(Object errorInfo) {
        // --------- to check if purchase not done---------------
        PurchaseStoreActivity.showPaymentFailedDialog(errorInfo, this, this::retryStripeIntent, paymentIntentId);
        PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_CHECK_FAILED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, errorInfo);
    }


    /**
     * set up the header for the activity
     */
    private void setupHeader() {
        // getSupportActionBar returns null when the theme has no action bar, so the title is
        // skipped in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(MyUtility.firstDashSegment(professionalName));
        }

        this.headerImage = (MYRoundedImageView) findViewById(R.id.package_store_bassara_image);
        // Glide loads the image in the background and sets it on the header view when ready.
        GlideApp.with(this)
                .load(professionalImageUrl)
                .into(this.headerImage);

    }


    /**
     * query whether this user has a saved Stripe customer
     */
    private void checkSavedPaymentMethod() {

        // The loader is shown only if it is not already visible. The callback below hides it,
        // which also ends the spinner left by loadVideoPackages.
        if (loader != null && !loader.isShowing) {
            loader.show();
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.STRIPE_ACCESS);
        query.whereEqualTo(StripeAccess.USER, ParseUser.getCurrentUser());

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> payments, ParseException error) {
                if (loader != null) {
                    loader.hide();
                }
                if (error == null) {

                    // Any returned row, whatever the count, counts as a saved customer. An empty
                    // list or a query error both leave hasCustomer false, so the user falls back
                    // to paying from balance.
                    if (payments != null && payments.size() > 0) {
                        hasCustomer = true;

                    } else {
                        //has customer is false and using coins for payment
                        hasCustomer = false;
                    }
                } else {
                    //has customer is false and using coins for payment
                    hasCustomer = false;
                }

                //notify the recycler view adapter
                if (adapter != null) {
                    // Switches the price format for the new hasCustomer value;
                    // notifyDataSetChanged redraws every cell so no cell keeps the old format.
                    adapter.setConvertCurrency(hasCustomer);
                    adapter.notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Passed to checkForIntentStatus by retryStripeIntent; it logs INTENT_STATUS_UNRESOLVED for
     * the current product, attempt id and intent id.
     */
    private void logIntentCancelled() {
        PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_STATUS_UNRESOLVED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
    }

    /**
     * Polls the status of the existing intent after the view model's initial delay. The result
     * reaches onPurchaseIntentResult through getStatusResult, and the callback logs when the
     * status stays unresolved.
     */
    private void retryStripeIntent() {
        stripeViewModel.checkForIntentStatus(paymentIntentId, purchaseType, StripeIntentViewModel.getInitialDelay(), () -> logIntentCancelled());
    }

    /**
     * Same unresolved log as logIntentCancelled, but passed by onPaymentSheetResult when it starts
     * polling after a completed sheet.
     */
    private void logSheetCancelled() {
        PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_STATUS_UNRESOLVED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
    }


    /**
     * This method takes arguments for any specific problem in order to display it on the reporting interface
     *
     * @param res Error hashmap from the the server
     * @param e   the parse exception error happened
     */
    private void openContactUs(HashMap res, ParseException e) {
        // A user must be logged in, since the current user's object id is read without a null
        // check.
        Intent ii = new Intent(this, ContactUsActivity.class);
        ii.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId());

        // Exception details win when present. The server's error map is used only when there is no
        // exception, and with both null only the user id is sent.
        if (e == null) {
            if (res != null) {
                // The casts require the server map to hold errorCode as an Integer and error as a
                // String.
                ii.putExtra(Constants.EXTRA_ERROR_CODE, (int) res.get("errorCode"));
                ii.putExtra(Constants.EXTRA_ERROR_MESSAGE, (String) res.get("error"));
            }
        } else {
            ii.putExtra(Constants.EXTRA_ERROR_CODE, e.getCode());
            ii.putExtra(Constants.EXTRA_ERROR_MESSAGE, e.getMessage());
        }

        startActivity(ii);
    }

    /**
     * Handles a status poll result. An Error shows the payment-failed dialog. A Success payload
     * must carry Boolean hasError and paymentIntentFound, and only when hasError is false and the
     * intent is found does it log the purchase to analytics and show the success popup. RESULT_OK
     * was already set by onPaymentSheetResult when the sheet completed.
     */
    private void onPurchaseIntentResult(ApiCallResult opResult) {
        if (opResult instanceof ApiCallResult.Error) {
            ApiCallResult.Error er = (ApiCallResult.Error) opResult;
            handlePurchaseFailure(er.getException());

        } else {

            ApiCallResult.Success successResult = (ApiCallResult.Success) opResult;
            HashMap payload = (HashMap) successResult.getData();
            if (!(Boolean) payload.get("hasError")) {
                if ((Boolean) payload.get("paymentIntentFound")) {
                    JSONObject eventJson = new JSONObject();
                    try {
                        eventJson.put("PurchaseID", selectedPackage.productId);
                        eventJson.put("Type", AnalyticEvents.VIDEO_CALL_TYPE);
                    } catch (Exception e) {
                    }


                    //track using branch
                    AnalyticsUtils.logBranchPurchaseEvent(new BranchCustomEventDO(selectedPackage.name, selectedPackage.productId, paymentIntentId, selectedPackage.price, AnalyticEvents.VIDEO_CALL_BRANCH_PURCHASE));

                    AnalyticsUtils.logVideoCallPurchase(this, selectedPackage);

                    AnalyticsUtils.logVideoCallEvent(AnalyticEvents.VIDEO_CALL_PURCHASE, selectedPackage, purchaseUuid.toString(), true);


                    AnalyticsUtils.logVideoCallEvent("purchase", selectedPackage, purchaseUuid.toString(), true);


                    // INTENT_CONFIRMED is the last log of a successful card purchase, written
                    // under the same purchaseUuid as the earlier steps.
                    PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_CONFIRMED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
                    showPurchaseSuccess(selectedPackage.selectedMinutes);
                } else {
                    //---------- not found then try again
                    handlePurchaseFailure("Payment intent is not found");
                }

            } else {
                //---------- not purchased then try again
                String errorMessage = payload.get("error").toString() + " " + payload.get("errorCode");
                handlePurchaseFailure(errorMessage);
            }

        }
    }

    /**
     * Handles the result of fetchStripeIntent. It clears paymentIntentId first so an id from an
     * earlier attempt never appears in this attempt's logs. A Success with a null payload does
     * nothing further. With a payload it records the intent id, and either hands the payload to
     * handlePaymentIntentStatus or shows the Stripe error dialog, depending on the Boolean
     * hasError it must carry.
     */
    private void onPaymentIntentCreated(ApiCallResult opResult) {
        paymentIntentId = "";
        if (opResult instanceof ApiCallResult.Success) {

            ApiCallResult.Success successResult = (ApiCallResult.Success) opResult;
            if (successResult.getData() != null) {
                HashMap payload = (HashMap) successResult.getData();

                if (payload.get("paymentIntentId") != null) {
                    paymentIntentId = (String) payload.get("paymentIntentId");
                }
                if (!(Boolean) payload.get("hasError")) {

                    //log begin checkout money
                    AnalyticsUtils.logSignupEvent(AppSignupEvents.BeginCheckoutMoney);

                    //log
                    PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_CREATED + " - " + payload.get("paymentIntentStatus"), purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
                    handlePaymentIntentStatus(payload);
                } else {
                    PurchaseStoreActivity.showStripeErrorDialog(payload.get(ThreeDSource.ERROR), this);
                    PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_CREATION_FAILED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, String.valueOf(payload.get(ThreeDSource.ERROR)));
                }
            }
        } else {
            // Any non-Success result is treated as an Error and both logged and shown to the user.
            ApiCallResult.Error er = (ApiCallResult.Error) opResult;
            PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.INTENT_CREATION_FAILED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, er.getException());
            PurchaseStoreActivity.showStripeErrorDialog(er.getException(), this);
        }
    }

    /**
     * The language check matches handlePaymentIntentStatus, so the locale is restored only when it
     * was switched to English before the sheet.
     */
    private void onPaymentSheetResult(StripeIntentViewModel.PaymentResult res) {
        //restore the app language after the payment sheet
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            String languageName = MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId());
            MyUtility.applyLocale(languageName, this);
        }
        // On Completed it registers a card receipt for the package price, starts polling the
        // intent at the poll interval, and sets RESULT_OK right away. The confirmed-success popup
        // comes later from onPurchaseIntentResult.
        if (res.getPaymentSheetResult() instanceof PaymentSheetResult.Completed) {
            paymentSheetCompleted = true;
            PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.PAYMENT_SHEET_COMPLETED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
            PurchaseStoreActivity.registerReceipt(this, selectedPackage.productId, (float) selectedPackage.price, paymentIntentId, false, null, RegisterReceiptEnum.CreditCard);
            stripeViewModel.checkForIntentStatus(paymentIntentId, purchaseType, StripeIntentViewModel.getPollInterval(), () -> logSheetCancelled());
            finishWithSuccess();

        } else if (res.getPaymentSheetResult() instanceof PaymentSheetResult.Failed) {

            // The message embeds the intent id and Stripe's error message so the contact-us form
            // receives both.
            String rs = "Error from stripe payment sheet with intent id : " + paymentIntentId + " / ";
            rs = rs + ((PaymentSheetResult.Failed) (res.getPaymentSheetResult())).getError().getMessage();
            PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.PAYMENT_SHEET_FAILED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, rs);
            showPurchaseFailure(rs, 0);
        } else {
            PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.PAYMENT_SHEET_CANCELED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, null);
        }

    }

    /**
     * Bound to the view model's loading LiveData; unlike the other loader calls, it expects loader
     * to be non-null.
     */
    private void setLoaderVisible(boolean value) {
        if(value) {
            loader.show();
        } else {
            loader.hide();
        }
    }


    /**
     * this is the method which will be called through pressing the OK button
     * in the confirmation popup or the retry button in the error popup
     *
     * @param sku the selected product
     */
    private void rechargeBalance(VideoCallPackage sku, String purchaseUUID) {
        PurchaseStoreActivity.logPurchaseEvent(this, selectedPackage.productId, AppLoggingTags.RECHARGE_STARTED, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", "", null);
        if (loader != null && !loader.isShowing) {
            loader.show();
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("packageName", this.getPackageName());
        params.put("deviceIdentifier", this.getAnalyticsToken());
        params.put("appLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        params.put("platform", "ANDROID");
        params.put("productId", sku.productId);
        params.put("professionalId", professionalId);

        ParseCloud.callFunctionInBackground("rechargeVideoCallBalanceV3", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> res, ParseException e) {
                if (loader != null) {
                    loader.hide();
                }
                if (e == null) {

                    // The casts require hasError to be a Boolean and errorCode an Integer in every
                    // error response.
                    if ((boolean) res.get("hasError")) {

                        // The three package or balance lookup codes and CouldNotCreateCharge get
                        // an OK-or-contact popup. ProfessionalNotFound gets a popup that closes
                        // the activity. InsufficientFunds offers the recharge store. Any other
                        // code shows a localized message with a retry button.
                        if ((int) res.get("errorCode") == Errors.VoicePackageNotFound.getCode() || (int) res.get("errorCode") == Errors.UserBalanceNotFound.getCode() || (int) res.get("errorCode") == Errors.VoicePackageNotFound2.getCode()) {
                            showErrorWithContact(res);
                        } else if ((int) res.get("errorCode") == Errors.ProfessionalNotFound.getCode()) {
                            showNotFoundError(res);
                        } else if ((int) res.get("errorCode") == Errors.CouldNotCreateCharge.getCode()) {
                            showErrorWithContact(res);
                        } else if ((int) res.get("errorCode") == Errors.InsufficientFunds.getCode()) {
                            showInsufficientBalance();
                            // Replaces the server text so the failure log and receipt below record
                            // this message instead.
                            res.put("error", "Insufficient Basirlees to Buy Minutes");

                        } else {

                            String message = ErrorUtil.getErrorMessage((int) res.get("errorCode"), VideoStoreActivity.this);
                            showRechargeError(sku, message, res, e, purchaseUUID);
                        }

                        // Whatever the error branch, the attempt is logged as failed, a failed
                        // receipt with amount 0 and the server's transactionId is registered, and
                        // the result is RESULT_CANCELED.
                        PurchaseStoreActivity.logPurchaseEvent(VideoStoreActivity.this, sku.productId, AppLoggingTags.RECHARGE_FAILED, purchaseUUID, RegisterReceiptEnum.CreditCard, sku.purchaseToken, "", res.get("errorCode") + " - " + res.get("error"));
                        PurchaseStoreActivity.registerReceipt(VideoStoreActivity.this, sku.productId, 0, (String) res.get("transactionId"), true, res.get("errorCode") + " - " + res.get("error"), RegisterReceiptEnum.CreditCard);
                        Log.debug("", "the registration an error occured while registering: " + res.get("error") + " / " + res.get("errorCode"));
                        setResult(RESULT_CANCELED);
                    } else {

                        AnalyticsUtils.logVideoCallEvent(AnalyticEvents.VIDEO_CALL_PURCHASE, sku, purchaseUUID, false);
                        // Success path: shows the minutes bought, logs success, clears the
                        // package's purchaseToken, registers a receipt with amount 0 and the
                        // server's transactionId, and sets RESULT_OK.
                        showPurchaseSuccess(sku.selectedMinutes);

                        String transactionId = "";
                        if (res.get("transactionId") != null) {
                            transactionId = (String) res.get("transactionId");
                        }
                        PurchaseStoreActivity.logPurchaseEvent(VideoStoreActivity.this, sku.productId, AppLoggingTags.RECHARGE_SUCCEEDED, purchaseUUID, RegisterReceiptEnum.CreditCard, sku.purchaseToken, "", null);
                        // Cleared only after the log above, so that log still carries the token.
                        sku.purchaseToken = "";
                        PurchaseStoreActivity.registerReceipt(VideoStoreActivity.this, sku.productId, 0, transactionId, false, null, RegisterReceiptEnum.CreditCard);
                        finishWithSuccess();

                    }
                    Log.debug("", "the registration is successful");
                } else {
                    Log.debug("", "the registration is error: " + e.getMessage() + " / " + e.getCode());
                    // SCRIPT_ERROR marks a failure raised inside the cloud function and shows the
                    // purchase-failed text. Other exceptions are sent to the client error log and
                    // show the generic error text.
                    if (e.getCode() == ParseException.SCRIPT_ERROR) {
                        //----- the cloud function failed ---
                        showRechargeError(sku, getString(R.string.error_purchase_failed), res, e, purchaseUUID);
                    } else {
                        ClientErrorLogUtils.logError(e);
                        showRechargeError(sku, getString(R.string.error_occured), res, e, purchaseUUID);
                    }

                    PurchaseStoreActivity.logPurchaseEvent(VideoStoreActivity.this, sku.productId, AppLoggingTags.RECHARGE_FAILED, purchaseUUID, RegisterReceiptEnum.CreditCard, sku.purchaseToken, "", e);
                    PurchaseStoreActivity.registerReceipt(VideoStoreActivity.this, sku.productId, 0, "", true, e, RegisterReceiptEnum.CreditCard);
                    setResult(RESULT_CANCELED);
                }

            }
        });

    }

    /**
     * Charges the selected package with a card source that passed 3-D Secure (CardInfoActivity),
     * as PurchaseStoreActivity.rechargeProduct does for wallet products.
     */
    public void rechargeProduct(String methodName, final String sourceId, String sourceStatus) {
        if (methodName == null || methodName.isEmpty())
            return;
        final VideoCallPackage sku = selectedPackage;
        HashMap<String, Object> params = PurchaseStoreActivity.threeDSourceParams(this, sourceId, sourceStatus, sku.productId);
        params.put(ThreeDSource.rechargeProductType, purchaseType);
        params.put("professionalId", professionalId);
        PurchaseStoreActivity.chargeThreeDSource(this, methodName, params, sku.productId, sourceId, (float) sku.price, () -> {
            showPurchaseSuccess(sku.selectedMinutes);
            finishWithSuccess();
        });
    }

    /**
     * Does not close the activity: it sets RESULT_OK and raises MyUtility's pending-refresh flag.
     * Callers that want to close, such as showNotFoundError, call finish themselves.
     */
    private void finishWithSuccess() {
        MyUtility.setRefreshPending(true);
        setResult(RESULT_OK);
    }

    /**
     * this method will be called to show the confirmation of the purchase for the selected package
     */
    private void showPurchaseConfirmation() {
        final Popup popup = new Popup(this);

        String dispMinutes = MyUtility.formatMinutesText(this, selectedPackage.selectedMinutes);
        String dispPrice = VideoStoreRecyclerViewAdapter.formatPrice(selectedPackage.price, hasCustomer, this);

        String popupText = getString(R.string.store_package_sure_purchase_minutes).replace("##value##", MyUtility.localizeDigits(MyUtility.decimalFormat.format(selectedPackage.selectedMinutes))).replace("##money##", dispPrice).replace("##unit##", "").replace("##minutes##", dispMinutes);
        popup.setPopupTitle(popupText);

        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // Each confirmed attempt gets a fresh UUID, so separate attempts never share a log
                // id.
                purchaseUuid = UUID.randomUUID();
                // forceBalancePayment sends every purchase through the balance path. Otherwise the
                // card path runs only when hasCustomer is true.
                if (DefaultConfig.forceBalancePayment) {
                    rechargeBalance(selectedPackage, purchaseUuid.toString());
                } else {
                    if (!hasCustomer) {
                        rechargeBalance(selectedPackage, purchaseUuid.toString());
                    } else {
                        startThreeDsPurchase(selectedPackage.productId);
                    }
                }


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
     * this method should be called to show the error to the user
     *
     * @param errMessage the error message to be displayed
     */
    public void showRechargeError(final VideoCallPackage pckg, String errMessage, final HashMap res, final ParseException e, String purchaseUUID) {
        // Only the generic error text adds an extra client error log entry.
        if (errMessage != null && errMessage.equals(getString(R.string.error_occured))) {
            ClientErrorLogUtils.logError("");
        }

        final Popup popup = new Popup(this);
        popup.setPopupTitle(errMessage);
        popup.setLeftButtonText(getString(R.string.call_us));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Sends the server map and exception so the contact form shows the code and
                // message of this failure.
                openContactUs(res, e);
                popup.dismiss();
            }
        });
        popup.setRightButtonText(getString(R.string.retry));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Retries with the same package and purchase UUID, so all tries of one attempt are
                // logged under one id.
                rechargeBalance(pckg, purchaseUUID);
                popup.dismiss();
            }
        });

        popup.show();
    }


    /**
     * this function will show the success for the buy process
     */
    public void showPurchaseSuccess(double balance) {
        final Popup popup = new Popup(this);

        String popupText = getString(R.string.package_store_purchase_success).replace("##value##", MyUtility.localizeDigits(MyUtility.decimalFormat.format(balance))).replace("##minutes##", MyUtility.formatMinutesText(this, balance));
        popup.setPopupTitle(popupText);
        popup.setRightButtonText(getString(R.string.ok));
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
     * this method will load all the video call packages for a professional
     */
    public void loadVideoPackages() {
        Log.info("VideoPackages", "1) getting the video packages with professional id " + professionalId + " and name " + professionalName, getAnalyticsToken());

        if (loader != null) {
            loader.show();
        }

        HashMap<String, String> params = new HashMap<>();

        params.put(Professional.PROFESSIONAL_ID, professionalId);
        params.put(Professional.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        ParseCloud.callFunctionInBackground("getVideoCallPackages", params, new FunctionCallback<ArrayList<HashMap<String, Object>>>() {

            @SuppressWarnings("unchecked")
            public void done(ArrayList<HashMap<String, Object>> result, ParseException e) {
                if (e == null) {
                    Log.info("VideoPackages", "2) getting the video packages no error " + result.toString(), getAnalyticsToken());
                    videoPackages = new VideoPackageObject();
                    ArrayList<VideoCallPackage> pckgs = new ArrayList<>();

                    if (!result.isEmpty()) {
                        HashMap<String, Object> firstSetion = result.get(0);
                        videoPackages.professional = (ParseObject) firstSetion.get(VideoPackageKeys.PROFESSIONAL);

                        for (HashMap<String, Object> pck : (ArrayList<HashMap<String, Object>>) firstSetion.get(VideoPackageKeys.PACKAGES)) {
                            Log.info("VideoPackages", "3) filling array " + pck.get(VideoPackageKeys.NAME), getAnalyticsToken());
                            VideoCallPackage vcp = new VideoCallPackage();
                            vcp.productId = (String) pck.get(VideoPackageKeys.PRODUCT_ID);
                            vcp.name = (String) pck.get(VideoPackageKeys.NAME);
                            vcp.details = (String) pck.get(VideoPackageKeys.DETAILS);
                            Object value = pck.get(VideoPackageKeys.MINUTES);
                            Object valueM = pck.get(VideoPackageKeys.PROMOTION_MINUTES);
                            Object valueC = pck.get(VideoPackageKeys.PRICE);
                            // MINUTES 30 as an Integer is stored as 30.0, and 30.5 as a Double is
                            // kept as 30.5. Any other type, or a missing key, leaves the field at
                            // its default.
                            if (value instanceof Double) {
                                vcp.minutes = (double) pck.get(VideoPackageKeys.MINUTES);
                            } else if (value instanceof Integer) {
                                vcp.minutes = 1.0 * (Integer) pck.get(VideoPackageKeys.MINUTES);
                            }

                            if (valueM instanceof Double) {
                                vcp.promotionMinutes = (double) pck.get(VideoPackageKeys.PROMOTION_MINUTES);
                            } else if (valueM instanceof Integer) {
                                vcp.promotionMinutes = 1.0 * (Integer) pck.get(VideoPackageKeys.PROMOTION_MINUTES);
                            }

                            if (valueC instanceof Double) {
                                vcp.price = (double) pck.get(VideoPackageKeys.PRICE);
                            } else if (valueC instanceof Integer) {
                                vcp.price = 1.0 * (Integer) pck.get(VideoPackageKeys.PRICE);
                            }

                            vcp.name = (String) pck.get(VideoPackageKeys.NAME);
                            // Unboxing requires every package to carry IS_PROMOTION as a non-null
                            // Boolean.
                            vcp.isPromotion = (Boolean) pck.get(VideoPackageKeys.IS_PROMOTION);
                            pckgs.add(vcp);
                        }
                        videoPackages.packages = pckgs;
                        Log.info("VideoPackages", "4) binding the adapter " + videoPackages.packages.size(), getAnalyticsToken());
                        //now we try to bind the array with the grid
                        adapter = new VideoStoreRecyclerViewAdapter(VideoStoreActivity.this, recyclerView, videoPackages.packages);
                        recyclerView.setAdapter(adapter);

                        // The loader shown above stays up until this query's callback hides it.
                        checkSavedPaymentMethod();
                    } else if (loader != null) {
                        loader.hide();
                    }
                } else {
                    Log.info("VideoPackages", "5) an error happened: " + e.getMessage() + " " + e.getCode(), getAnalyticsToken());
                    handleParseError(e);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bn = getIntent().getExtras();

        if (bn != null) {
            professionalId = bn.getString(Constants.EXTRA_PROFESSIONAL_ID);
            professionalName = bn.getString(Constants.EXTRA_PROFESSIONAL_NAME);
            professionalImageUrl = bn.getString(Constants.EXTRA_PROFESSIONAL_IMAGE);
        }

        if (professionalId == null) {
            // Open your main activity.
            if (isTaskRoot()) {
                MyUtility.restartApp(this);
                finish();
            } else {
                finish();
            }
            return;
        }
        setContentView(R.layout.activity_packages_store);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // ViewModelProvider keeps the view model across configuration changes. The observers below
        // use this activity as the lifecycle owner, so they only deliver while it is started and
        // are removed when it is destroyed.
        this.stripeViewModel = new ViewModelProvider(this).get(StripeIntentViewModel.class);
        this.stripeViewModel.setPaymentSheet(this);


        this.stripeViewModel.getFetchResult().observe(this, this::onPaymentIntentCreated);
        this.stripeViewModel.getPaymentResult().observe(this, this::onPaymentSheetResult);
        this.stripeViewModel.getStatusResult().observe(this, this::onPurchaseIntentResult);
        this.stripeViewModel.getLoading().observe(this, this::setLoaderVisible);


        recyclerView =
                (RecyclerView) findViewById(R.id.purchase_store_grid_view);
        recyclerView.setHasFixedSize(true);

        // Two columns; right-to-left order is used only when the current language uses non-Latin
        // digits.
        layoutManager = new RtlGridLayoutManager(VideoStoreActivity.this, 2);
        if (!MyUtility.isLatinDigitsLanguage(MyUtility.getCurrentLanguageId())) {
            //Get the store must be presented in RTL only if the digits are Arabic not Latin
            layoutManager.setRtl(true);
        }
        recyclerView.setLayoutManager(layoutManager);

        setupHeader();
        loadVideoPackages();

        //  Refresh the package list whenever the listener reports a change
        MyUtility.registerQueryListener(new QueryListener() {
            @Override
            public void onFailure(Object payload) {
                //No Implementation
            }

            @Override
            public void onSuccess(Object payload) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // The up arrow behaves like back, and the item is still passed to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds a tap on a package cell. If the store is disabled, it shows the language popup and
     * stops. Otherwise it sets selectedPackage and writes selectedMinutes on the package object
     * itself, then opens the confirmation popup. With minutes 30, promotionMinutes 45 and
     * isPromotion true, selectedMinutes becomes 45.
     */
    public void setPackageClickListener(final VideoCallPackage box, View boxView) {
        boxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MyUtility.isStoreEnabled()) {
                    showLanguageNotSupportedPopup(true);
                    return;
                }
                selectedPackage = box;

                //if this is promotion, ensure the minute is set correctly
                if (box.isPromotion) {
                    selectedPackage.selectedMinutes = box.promotionMinutes;
                } else {
                    selectedPackage.selectedMinutes = box.minutes;
                }

                showPurchaseConfirmation();
            }
        });

    }

    /**
     * The message is looked up from the map's errorCode, which must be an Integer. Contact us
     * passes the same map with no exception.
     */
    public void showErrorWithContact(final HashMap res) {
        final Popup popup = new Popup(this);

        String errorMessage = ErrorUtil.getErrorMessage((int) res.get("errorCode"), this);

        popup.setPopupTitle(errorMessage);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.contact_us));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                openContactUs(res, null);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Every caller in this activity passes errorCode 0. The popup title is always the fixed
     * purchase-failed text, and errMessage reaches only the contact form. A null or empty
     * errMessage is replaced with a default text first.
     */
    public void showPurchaseFailure(String errMessage, final int errorCode) {

        //------------ if error message is not set due to exception then we report the simple general text ------
        if (errMessage == null || errMessage.isEmpty()) {
            errMessage = "Error Purchasing From Google Play";
        }

        final Popup popup = new Popup(VideoStoreActivity.this);
        popup.setPopupTitle(getString(R.string.error_purchase_failed));
        popup.setRightButtonText(getString(R.string.call_us));

        final String d = errMessage;

        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                Intent ii = new Intent(VideoStoreActivity.this, ContactUsActivity.class);
                ii.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId());
                ii.putExtra(Constants.EXTRA_ERROR_CODE, errorCode);
                ii.putExtra(Constants.EXTRA_ERROR_MESSAGE, d);
                startActivity(ii);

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
     * Offers a way back or the recharge store; the recharge button opens PurchaseStoreActivity
     * after dismissing the popup.
     */
    public void showInsufficientBalance() {

        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.upload_not_enough_balance));
        popup.setRightButtonText(getString(R.string.back));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.upload_recharge));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                startActivity(new Intent(VideoStoreActivity.this, PurchaseStoreActivity.class));
            }
        });
        popup.show();
    }

    /**
     * The localized message has ##name## replaced with the professional's name. OK sets RESULT_OK
     * and closes the activity, since this professional cannot be bought from.
     */
    public void showNotFoundError(HashMap res) {
        final Popup popup = new Popup(this);

        String errorMessage = ErrorUtil.getErrorMessage((int) res.get("errorCode"), this).replace("##name##", professionalName);

        popup.setPopupTitle(errorMessage);
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                finishWithSuccess();
                finish();
                popup.dismiss();
            }
        });


        popup.show();
    }


}
