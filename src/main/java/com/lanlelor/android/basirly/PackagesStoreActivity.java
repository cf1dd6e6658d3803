/*
 * Lists one professional's voice-minute packages in a two-column grid, loaded from the
 * "getVoicePackages" Parse cloud function, and sells the one the user picks. Payment goes either
 * by card through a Stripe payment sheet run by StripeIntentViewModel, or by charging the user's
 * balance through "rechargeVoiceBalanceV3". onCreate reads the professional extras, registers the
 * view model observers and starts the load. Once packages arrive, a STRIPE_ACCESS query sets the
 * static hasStripeAccess flag, which both the adapter and the confirm popup read. A package click
 * fills selectedPackage, and the confirm popup draws purchaseUuid and picks the payment path. The
 * Stripe callbacks then read selectedPackage, purchaseUuid and paymentIntentId, so those must be
 * set before the intent is fetched.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.PackageStoreRecyclerViewAdapter;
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
import com.lanlelor.android.raw.database.VoicePackageKeys;
import com.lanlelor.android.raw.database.objects.VoicePackage;
import com.lanlelor.android.raw.database.objects.VoicePackageObject;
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
 * The screen must be opened with the professional id extra, otherwise onCreate closes it before
 * any layout is set. A purchase ends with RESULT_OK and a pending refresh flag on success, or with
 * RESULT_CANCELED after a failed balance recharge.
 */
public class PackagesStoreActivity extends GeneralActivity {
    /**
     * Read from the launching intent; a null value makes onCreate leave the screen before any view
     * or view model is set up.
     */
    private String professionalId;
    /**
     * Shown, cut at its first dash, as the action bar title, and put into the
     * professional-not-found message in place of ##name##.
     */
    private String professionalName;
    private String bassaraImageUrl;
    private MYRoundedImageView bassaraImageView;
    /**
     * Holds the info object and the parsed package list from the first element of the cloud
     * function result; rebuilt on every load.
     */
    private VoicePackageObject packageData;
    private PackageStoreRecyclerViewAdapter packageAdapter;
    private RtlGridLayoutManager layoutManager;
    private RecyclerView packageRecyclerView;
    /**
     * Static, so the value outlives this instance; set to true only when the payment sheet reports
     * Completed.
     */
    public static boolean purchaseCompleted = false;
    /**
     * Set in the click handler, and read by the confirm popup, every Stripe callback and every log
     * call; those paths assume a click came first.
     */
    private VoicePackage selectedPackage;
    // Whether the current user can pay by card through Stripe
    public static boolean hasStripeAccess = false;
    // Transaction id of the current purchase attempt
    private UUID purchaseUuid;
    /**
     * Obtained from ViewModelProvider in onCreate; its LiveData streams drive the intent result,
     * sheet result, status result and loader handlers below.
     */
    private StripeIntentViewModel stripeViewModel;
   
    /**
     * Sent as the call type when the intent is created, when its status is polled, and as the
     * recharge product type for 3-D Secure charges.
     */
    private String callType2 = "VoiceCall";
    /**
     * Draws a new UUID, replacing the one just drawn by the confirm popup, so the STRIPE_START
     * event and every later Stripe event share this id. The fetched intent comes back through
     * getFetchResult to handlePaymentIntentResult.
     */
    private void startThreeDSecure(String productId) {
        purchaseUuid = UUID.randomUUID();
        PurchaseStoreActivity.logPurchaseEvent(this, productId, AppLoggingTags.STRIPE_START, purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", "", null);
        ThreeDSourceDO threeDSourceDO = new ThreeDSourceDO();
        threeDSourceDO.productId = productId;
        threeDSourceDO.callType = callType2;
        threeDSourceDO.professionalId = professionalId;

        // the view model fetches the payment intent
        stripeViewModel.fetchStripeIntent(this, threeDSourceDO);
    }
    /**
     * Cleared at the start of every intent fetch result, so log calls made before an intent exists
     * send an empty id.
     */
    private String paymentIntentId = "";
    /**
     * The server may return an intent that is already settled. "succeeded" shows success at once,
     * "failed" shows an error popup with code 0, and any other status (a null status is ignored)
     * opens the payment sheet for the user to finish.
     */
    private void handlePaymentIntentStatus(HashMap<String, Object> result) {
        String paymentIntentStatus = (String) result.get("paymentIntentStatus");
        if (paymentIntentStatus != null) {
            if (paymentIntentStatus.equals("succeeded")) {
                showPurchaseSuccess(selectedPackage.selectedMinutes);
                finishPurchaseSuccess();
            } else if (paymentIntentStatus.equals("failed")) {
                showPurchaseErrorPopup("Intent id = " + paymentIntentId +
                        " / No Error but the status of the payment intent is Failed", 0);
            } else {
                // With Arabic active, the app switches to English while the sheet is shown;
                // handlePaymentSheetResult switches back once the sheet returns.
                if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId())
                    MyUtility.applyLocale("EN", this);

                // present the Stripe payment sheet
                String paymentIntentClientSecret = (String) result.get("paymentIntent");
                String stripeCustomerId          = (String) result.get("customerId");
                String ephemeralKey              = (String) result.get("ephemeralKeySecret");
                Object stripeAmount              = result.get("amount");

                stripeViewModel.presentPaymentSheet(
                        this,
                        new StripeIntentViewModel.PaymentConfig(
                                paymentIntentClientSecret,
                                stripeCustomerId,
                                ephemeralKey,
                                stripeAmount
                        )
                );
            }
        }
    }
    /**
     * The failure dialog's retry action is retryPaymentIntent, which re-polls the same intent
     * instead of creating a new one; the failure is logged with the current intent id and error.
     */
    private void reportPurchaseFailure(Object errorObj) {
        PurchaseStoreActivity.showPaymentFailedDialog(errorObj, this, this::retryPaymentIntent, paymentIntentId);
        PurchaseStoreActivity.logPurchaseEvent(PackagesStoreActivity.this, selectedPackage.productId, AppLoggingTags.STRIPE_PAYMENT_FAILED,
                purchaseUuid.toString(), RegisterReceiptEnum.CreditCard, "", paymentIntentId, errorObj);
    }
    /**
     * The header image is loaded by Glide from the URL passed in the intent extras.
     */
    private void bindHeader(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(MyUtility.firstDashSegment(professionalName));
        }
        bassaraImageView = findViewById(R.id.package_store_bassara_image);
        GlideApp.with(this).load(bassaraImageUrl).into(bassaraImageView);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Steps 1 to 5 in the log messages follow the load from request to adapter binding. The
     * request sends the professional id and the current language code. The loader shown here is
     * hidden by checkStripeAccess.
     */
    public void loadVoicePackages(){
        Log.info("VoicePackages" , "1) getting the voice packages with professional id " + professionalId
                + " and name " + professionalName, getAnalyticsToken() );
        if ( loader != null ) loader.show();
        HashMap<String, String> params = new HashMap<>();
        params.put(Professional.PROFESSIONAL_ID,  professionalId);
        params.put(Professional.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        ParseCloud.callFunctionInBackground("getVoicePackages",  params ,  new FunctionCallback<ArrayList<HashMap<String,Object>>>() {
            @Override
            public void done(ArrayList<HashMap<String, Object>> results, ParseException exception) {
                // On error, only logging and handleParseError run; no adapter is bound.
                if( exception != null ) {
                    Log.info("VoicePackages" , "5) an error happened: " + exception.getMessage() + " " + exception.getCode(), getAnalyticsToken());
                    handleParseError(exception);
                }
                else {
                    Log.info("VoicePackages" , "2) getting the voice packages no error " + results.toString(), getAnalyticsToken());
                    packageData = new VoicePackageObject();
                    ArrayList<VoicePackage> packageList = new ArrayList<>();
                    // An empty result binds no adapter and skips the Stripe access check.
                    if( !results.isEmpty() ){
                        // Only the first element of the result is read; its INFO entry is the
                        // header object and its PACKAGES entry is the list of package maps.
                        HashMap<String,  Object> allData     = results.get(0);
                        packageData.info                     = (ParseObject) allData.get(VoicePackageKeys.INFO);
                        ArrayList<HashMap<String,  Object>> packagePairs   = (ArrayList<HashMap<String,  Object>>) allData.get(VoicePackageKeys.PACKAGES);
                        for (HashMap<String,  Object> item : packagePairs) {
                            Log.info("VoicePackages" , "3) filling array " + item.get(VoicePackageKeys.NAME), getAnalyticsToken());
                            VoicePackage newItem = new VoicePackage();
                            newItem.productId = (String) item.get( VoicePackageKeys.PRODUCT_ID );
                            newItem.name = (String) item.get( VoicePackageKeys.NAME );
                            newItem.description = (String) item.get( VoicePackageKeys.DESCRIPTION );

                            Object amount = item.get( VoicePackageKeys.MINUTES );
                            Object minutes = item.get( VoicePackageKeys.OFFER_MINUTES );
                            Object amountPlusTax = item.get( VoicePackageKeys.PRICE );

                            // Decoded numbers can come back as Double or Integer, so each one is
                            // widened to double. For example, an Integer 30 for MINUTES becomes
                            // 30.0. A value of any other type, or a missing one, leaves the field
                            // at its default.
                            if( amount instanceof Double ){
                                newItem.minutes = (Double) item.get( VoicePackageKeys.MINUTES );
                            } else if ( amount instanceof Integer ){
                                Integer value = (Integer) item.get( VoicePackageKeys.MINUTES );
                                newItem.minutes = value.doubleValue();
                            }
                            if( minutes instanceof Double ){
                                newItem.offerMinutes = (Double) item.get( VoicePackageKeys.OFFER_MINUTES );
                            } else if ( minutes instanceof Integer ){
                                Integer value = (Integer) item.get( VoicePackageKeys.OFFER_MINUTES );
                                newItem.offerMinutes = value.doubleValue();
                            }
                            if( amountPlusTax instanceof Double ){
                                newItem.price = (Double) item.get( VoicePackageKeys.PRICE );
                            } else if ( amountPlusTax instanceof Integer ){
                                Integer value = (Integer) item.get( VoicePackageKeys.PRICE );
                                newItem.price = value.doubleValue();
                            }
                            newItem.name = (String) item.get( VoicePackageKeys.NAME );
                            // HAS_OFFER is cast straight to Boolean; it decides later whether
                            // offerMinutes or minutes is sold.
                            newItem.hasOffer = (Boolean) item.get( VoicePackageKeys.HAS_OFFER );
                            packageList.add( newItem );
                        }
                        packageData.packages = packageList;
                        //populating the grid views
                        Log.info("VoicePackages" , "4) binding the adapter " + packageData.packages.size(), getAnalyticsToken());
                        // A fresh adapter is built on each load over the new list, and given the
                        // grid so it can bind rows.
                        packageAdapter = new PackageStoreRecyclerViewAdapter(PackagesStoreActivity.this, packageRecyclerView, packageData.packages);
                        packageRecyclerView.setAdapter(packageAdapter);

                       // The check runs after the adapter exists, so its callback can push the
                       // flag into the adapter and redraw prices.
                       checkStripeAccess();
                    }
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three extras come from the launching intent; without extras the id stays null and
        // the guard below closes the screen.
        Bundle bundle = getIntent().getExtras();

        if( bundle != null ) {
            professionalId = bundle.getString( Constants.EXTRA_PROFESSIONAL_ID );
            professionalName = bundle.getString( Constants.EXTRA_PROFESSIONAL_NAME );
            bassaraImageUrl = bundle.getString( Constants.EXTRA_PROFESSIONAL_IMAGE);
        }
        // With no professional id, a screen that is the task root restarts the app before
        // finishing; otherwise it only finishes. The return skips all view and view model setup.
        if( professionalId == null ) {
            if ( isTaskRoot() ) {
                MyUtility.restartApp(this);
                finish();
            }
            else {

                finish();
            }
            return;
        }
        setContentView( R.layout.activity_packages_store );
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The observers are tied to this activity's lifecycle, so their results are delivered only
        // while it is active.
        stripeViewModel = new ViewModelProvider(this).get(StripeIntentViewModel.class);
        stripeViewModel.setPaymentSheet(this);
        stripeViewModel.getFetchResult().observe(this, this::handlePaymentIntentResult);
        stripeViewModel.getPaymentResult().observe(this, this::handlePaymentSheetResult);
        stripeViewModel.getStatusResult().observe(this, this::handlePurchaseResult);
        stripeViewModel.getLoading().observe(this, this::setLoading);
        packageRecyclerView = findViewById( R.id.purchase_store_grid_view );
        packageRecyclerView.setHasFixedSize(true);
        // Two columns, mirrored when the current language does not use Latin digits.
        layoutManager = new RtlGridLayoutManager( this, 2);
        if ( !MyUtility.isLatinDigitsLanguage(MyUtility.getCurrentLanguageId()) ) {
            layoutManager.setRtl(true);
        }
        packageRecyclerView.setLayoutManager(layoutManager);
        bindHeader();
        loadVoicePackages();
        // A successful query event redraws the grid if packages are already bound; failures are
        // ignored.
        MyUtility.registerQueryListener(new QueryListener() {
            @Override
            public void onFailure(Object object) {

            }

            @Override
            public void onSuccess(Object item) {
                if ( packageAdapter != null )  packageAdapter.notifyDataSetChanged();

            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Attaches the purchase flow to a package button. While the store is disabled, only the
     * language popup shows. Otherwise selectedMinutes becomes offerMinutes when hasOffer is set,
     * else minutes. For example, minutes 30, offerMinutes 45 and hasOffer true sell 45 minutes.
     */
    public void bindPackageClick(VoicePackage item , View fromButton ){
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MyUtility.isStoreEnabled()) {
                    showLanguageNotSupportedPopup(true);
                    return;
                }
                selectedPackage = item;
                if ( selectedPackage.hasOffer )
                    selectedPackage.selectedMinutes = selectedPackage.offerMinutes;
                else
                    selectedPackage.selectedMinutes = selectedPackage.minutes;
                showConfirmPurchasePopup();
            }
        });
    }
    /**
     * Sets the static flag to true only when the STRIPE_ACCESS table has at least one row for the
     * current user. A query error or an empty result sets it to false. The loader is shown only if
     * it is not already up, and is hidden when the query returns.
     */
    private void checkStripeAccess(){
        if ( loader != null && !loader.isShowing ) loader.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery( DatabaseTables.STRIPE_ACCESS);
        query.whereEqualTo( StripeAccess.USER, ParseUser.getCurrentUser() );
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if ( loader != null ) loader.hide();
                if( e == null ) {
                    if ( objects != null && objects.size() > 0 ){
                        hasStripeAccess = true;
                    }
                    else hasStripeAccess = false;
                }
                else hasStripeAccess = false;
                // The flag goes into the adapter and the grid redraws, since price display depends
                // on it.
                if ( packageAdapter != null ) {
                    packageAdapter.setHasStripeAccess(hasStripeAccess);
                    packageAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    // ----------------- Stripe helpers (VM-based) -----------------

    private void setLoading(boolean isLoading) {
        if (isLoading) loader.show();
        else loader.hide();
    }

    /**
     * Failure callback for the status poll started by the retry dialog; it logs
     * STRIPE_STATUS_CHECK_FAILED with the current intent id.
     */
    private void logIntentConfirmFailed() {
        PurchaseStoreActivity.logPurchaseEvent(
                PackagesStoreActivity.this,
                selectedPackage.productId,
                AppLoggingTags.STRIPE_STATUS_CHECK_FAILED,
                purchaseUuid.toString(),
                RegisterReceiptEnum.CreditCard,
                "",
                paymentIntentId,
                null
        );
    }

    /**
     * Re-polls the existing intent after the view model's initial delay; the outcome arrives in
     * handlePurchaseResult through getStatusResult.
     */
    private void retryPaymentIntent() {
        stripeViewModel.checkForIntentStatus(
                paymentIntentId,
                callType2,
                StripeIntentViewModel.getInitialDelay(),
                this::logIntentConfirmFailed
        );
    }

    /**
     * Failure callback for the status poll started after the sheet completes; it logs the same
     * event as the retry poll's callback.
     */
    private void logIntentActionFailed() {
        PurchaseStoreActivity.logPurchaseEvent(
                PackagesStoreActivity.this,
                selectedPackage.productId,
                AppLoggingTags.STRIPE_STATUS_CHECK_FAILED,
                purchaseUuid.toString(),
                RegisterReceiptEnum.CreditCard,
                "",
                paymentIntentId,
                null
        );
    }

    /**
     * Handles the view model's intent fetch. On success the intent id is saved first, so every
     * later log and dialog carries it. A payload with hasError false is logged with its status and
     * passed on to handlePaymentIntentStatus. A payload with hasError true shows the server error.
     * A null payload does nothing.
     */
    private void handlePaymentIntentResult(ApiCallResult result) {
        paymentIntentId = "";
        if (result instanceof ApiCallResult.Success) {
            ApiCallResult.Success success = (ApiCallResult.Success) result;
            if (success.getData() != null) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> response = (HashMap<String, Object>) success.getData();

                if (response.get("paymentIntentId") != null) {
                    paymentIntentId = (String) response.get("paymentIntentId");
                }
                // hasError is unboxed straight from the map, so the server payload must always
                // carry it.
                if (!(boolean) response.get("hasError")) {
                    // Success
                    AnalyticsUtils.logSignupEvent(AppSignupEvents.BeginCheckoutMoney);

                    PurchaseStoreActivity.logPurchaseEvent(
                            PackagesStoreActivity.this,
                            selectedPackage.productId,
                            AppLoggingTags.STRIPE_INTENT_CREATED + " - " + response.get("paymentIntentStatus"),
                            purchaseUuid.toString(),
                            RegisterReceiptEnum.CreditCard,
                            "",
                            paymentIntentId,
                            null
                    );
                    handlePaymentIntentStatus(response);
                } else {
                    // Server error inside success payload
                    PurchaseStoreActivity.showStripeErrorDialog(response.get(ThreeDSource.ERROR), this);
                    PurchaseStoreActivity.logPurchaseEvent(
                            PackagesStoreActivity.this,
                            selectedPackage.productId,
                            AppLoggingTags.STRIPE_INTENT_ERROR,
                            purchaseUuid.toString(),
                            RegisterReceiptEnum.CreditCard,
                            "",
                            paymentIntentId,
                            String.valueOf(response.get(ThreeDSource.ERROR))
                    );
                }
            }
        } else {
            // Error path
            ParseException e = ((ApiCallResult.Error) result).getException();
            PurchaseStoreActivity.logPurchaseEvent(
                    PackagesStoreActivity.this,
                    selectedPackage.productId,
                    AppLoggingTags.STRIPE_INTENT_ERROR,
                    purchaseUuid.toString(),
                    RegisterReceiptEnum.CreditCard,
                    "",
                    paymentIntentId,
                    e
            );
            PurchaseStoreActivity.showStripeErrorDialog(e, this);
        }
    }

    /**
     * Handles the sheet outcome: Completed, Failed, and any other outcome, which is treated as a
     * cancel.
     */
    private void handlePaymentSheetResult(StripeIntentViewModel.PaymentResult result) {
        // restore the app language
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId()) {
            // Undoes the switch to English made before the sheet opened by applying the current
            // language's locale again.
            MyUtility.applyLocale(
                    MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()),
                    this
            );
        }

        // On completion the receipt is registered with the package price cast to float and marked
        // not failed. The intent status is then polled at the view model's poll interval, and its
        // result arrives in handlePurchaseResult.
        if (result.getPaymentSheetResult() instanceof PaymentSheetResult.Completed) {
            // set completed flag
            purchaseCompleted = true;

            PurchaseStoreActivity.logPurchaseEvent(
                    PackagesStoreActivity.this,
                    selectedPackage.productId,
                    AppLoggingTags.STRIPE_SHEET_COMPLETED,
                    purchaseUuid.toString(),
                    RegisterReceiptEnum.CreditCard,
                    "",
                    paymentIntentId,
                    null
            );

            PurchaseStoreActivity.registerReceipt(
                    this,
                    selectedPackage.productId,
                    (float) selectedPackage.price,
                    paymentIntentId,
                    false,
                    null,
                    RegisterReceiptEnum.CreditCard
            );

            // poll the intent status, log on failure
            stripeViewModel.checkForIntentStatus(
                    paymentIntentId,
                    callType2,
                    StripeIntentViewModel.getPollInterval(),
                    this::logIntentActionFailed
            );

            // The screen result is set to OK as soon as the sheet completes, before the status
            // poll confirms the payment.
            finishPurchaseSuccess();

        } else if (result.getPaymentSheetResult() instanceof PaymentSheetResult.Failed) {
            // The message combines the intent id with the Stripe error text; it is both logged and
            // passed on through the error popup to Contact Us.
            String errorMessage =
                    "Error from stripe payment sheet with intent id : " + paymentIntentId + " / " +
                            ((PaymentSheetResult.Failed) result.getPaymentSheetResult()).getError().getMessage();

            PurchaseStoreActivity.logPurchaseEvent(
                    PackagesStoreActivity.this,
                    selectedPackage.productId,
                    AppLoggingTags.STRIPE_SHEET_FAILED,
                    purchaseUuid.toString(),
                    RegisterReceiptEnum.CreditCard,
                    "",
                    paymentIntentId,
                    errorMessage
            );
            // Error code 0 marks a Stripe sheet failure.
            showPurchaseErrorPopup(errorMessage, 0);

        } else {
            // Canceled
            PurchaseStoreActivity.logPurchaseEvent(
                    PackagesStoreActivity.this,
                    selectedPackage.productId,
                    AppLoggingTags.STRIPE_SHEET_CANCELED,
                    purchaseUuid.toString(),
                    RegisterReceiptEnum.CreditCard,
                    "",
                    paymentIntentId,
                    null
            );
        }
    }

    /**
     * Handles the server status check for the intent. A Success result counts as a purchase only
     * when hasError is false and paymentIntentFound is true; both keys are unboxed directly, so
     * the payload must carry them. An Error result is passed to reportPurchaseFailure.
     */
    private void handlePurchaseResult(ApiCallResult result) {
        if (result instanceof ApiCallResult.Error) {
            Object error = ((ApiCallResult.Error) result).getException();
            reportPurchaseFailure(error);
        } else {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> response = (HashMap<String, Object>) ((ApiCallResult.Success) result).getData();
            if (!(boolean) response.get("hasError") &&
                    (boolean) response.get("paymentIntentFound")) {
                // eventParams is filled here, but only the Branch event object below is sent.
                JSONObject eventParams = new JSONObject();
                try {
                    eventParams.put("PurchaseID", selectedPackage.productId);
                    eventParams.put("Type", AnalyticEvents.VOICE_PACKAGE_TYPE);
                } catch (Exception ignored) {}
                // A confirmed purchase is reported to Branch, the voice purchase analytics calls
                // and the purchase log, all under the same purchaseUuid and intent id.
                AnalyticsUtils.logBranchPurchaseEvent(new BranchCustomEventDO(
                        selectedPackage.name,
                        selectedPackage.productId,
                        paymentIntentId,
                        selectedPackage.price,
                        AnalyticEvents.VOICE_PACKAGE_BRANCH_EVENT
                ));

                AnalyticsUtils.logVoicePurchase(this, selectedPackage);
                AnalyticsUtils.logVoiceEvent(AnalyticEvents.VOICE_PACKAGE_PURCHASED, selectedPackage, purchaseUuid.toString(), true);
                AnalyticsUtils.logVoiceEvent("purchase", selectedPackage, purchaseUuid.toString(), true);

                PurchaseStoreActivity.logPurchaseEvent(
                        PackagesStoreActivity.this,
                        selectedPackage.productId,
                        AppLoggingTags.STRIPE_PAYMENT_CONFIRMED,
                        purchaseUuid.toString(),
                        RegisterReceiptEnum.CreditCard,
                        "",
                        paymentIntentId,
                        null
                );
                showPurchaseSuccess(selectedPackage.selectedMinutes);
            } else {
                // A found-but-not-confirmed case has two outcomes. With hasError false, the intent
                // was not found. With hasError true, the server's error text and code are joined,
                // for example error "x" with code 5 gives "x 5".
                if (!(boolean) response.get("hasError")) {
                    reportPurchaseFailure("Payment intent is not found");
                } else {
                    reportPurchaseFailure(response.get("error").toString() + " " + response.get("errorCode"));
                }
            }
        }
    }

    /**
     * Buys the package from the user's balance with no card. The start event is logged against
     * selectedPackage and the purchaseUuid field. Every later event uses the voicePackage and uuid
     * arguments, so a retry from showErrorPopup logs under the same id.
     */
    private void rechargeVoiceBalance(VoicePackage voicePackage, String uuid) {
        if (loader != null && !loader.isShowing) loader.show();
        PurchaseStoreActivity.logPurchaseEvent(
                PackagesStoreActivity.this,
                selectedPackage.productId,
                AppLoggingTags.RECHARGE_START,
                purchaseUuid.toString(),
                RegisterReceiptEnum.CreditCard,
                "",
                "",
                null
        );

        // The server gets the app package name, the analytics token as device id, the language
        // code, the platform, the product and the professional.
        HashMap<String, String> params = new HashMap<>();
        params.put("packageName", getPackageName());
        params.put("deviceIdentifier", getAnalyticsToken());
        params.put("appLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        params.put("platform", "ANDROID");
        params.put("productId", voicePackage.productId);
        params.put("professionalId", professionalId);

        ParseCloud.callFunctionInBackground(
                "rechargeVoiceBalanceV3",
                params,
                new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> result, ParseException exception) {
                        if (loader != null) loader.hide();
                        if (exception == null) {
                            // With hasError set, errorCode is unboxed as int and mapped to a
                            // popup. Missing-package and missing-balance codes, and
                            // charge-creation failures, show the contact-us popup.
                            // ProfessionalNotFound gets its own popup, and InsufficientFunds
                            // offers a balance recharge. Any other code gets the retry popup.
                            if ((boolean) result.get("hasError")) {
                                if ((int) result.get("errorCode") == Errors.VoicePackageNotFound.getCode() ||
                                        (int) result.get("errorCode") == Errors.UserBalanceNotFound.getCode() ||
                                        (int) result.get("errorCode") == Errors.VoicePackageNotFound2.getCode()) {
                                    showContactUsErrorPopup(result);
                                } else if ((int) result.get("errorCode") == Errors.ProfessionalNotFound.getCode()) {
                                    showProfessionalNotFoundPopup(result);
                                } else if ((int) result.get("errorCode") == Errors.CouldNotCreateCharge.getCode()) {
                                    showContactUsErrorPopup(result);
                                } else if ((int) result.get("errorCode") == Errors.InsufficientFunds.getCode()) {
                                    showInsufficientBalancePopup();
                                    // Replaces the server error text before it is logged below, so
                                    // the failure log carries this message.
                                    result.put("error", "Insufficient Basirlees to Buy Minutes");
                                } else {
                                    showErrorPopup(
                                            voicePackage,
                                            ErrorUtil.getErrorMessage((int) result.get("errorCode"), PackagesStoreActivity.this),
                                            result,
                                            exception,
                                            uuid
                                    );
                                }
                                // Every server-side failure is logged and registered as a failed
                                // receipt with the server's transaction id and error code, then
                                // the screen result is set to canceled.
                                PurchaseStoreActivity.logPurchaseEvent(
                                        PackagesStoreActivity.this,
                                        voicePackage.productId,
                                        AppLoggingTags.RECHARGE_FAILED,
                                        uuid,
                                        RegisterReceiptEnum.CreditCard,
                                        voicePackage.purchaseToken,
                                        "",
                                        result.get("errorCode") + " - " + result.get("error")
                                );
                                PurchaseStoreActivity.registerReceipt(
                                        PackagesStoreActivity.this,
                                        voicePackage.productId,
                                        0.0F,
                                        (String) result.get("transactionId"),
                                        true,
                                        String.valueOf(result.get("errorCode")),
                                        RegisterReceiptEnum.CreditCard
                                );
                                setResult(RESULT_CANCELED);
                            } else {
                                // A success is logged to analytics with false as the last flag,
                                // which differs from the Stripe path's true.
                                AnalyticsUtils.logVoiceEvent(AnalyticEvents.VOICE_PACKAGE_PURCHASED, voicePackage, uuid, false);
                                showPurchaseSuccess(voicePackage.selectedMinutes);
                                // The transaction id falls back to an empty string when the server
                                // sends none, so the receipt never gets null.
                                String transactionId = "";
                                if (result.get("transactionId") != null) {
                                    transactionId = (String) result.get("transactionId");
                                }
                                PurchaseStoreActivity.logPurchaseEvent(
                                        PackagesStoreActivity.this,
                                        voicePackage.productId,
                                        AppLoggingTags.RECHARGE_SUCCESS,
                                        uuid,
                                        RegisterReceiptEnum.CreditCard,
                                        voicePackage.purchaseToken,
                                        "",
                                        null
                                );
                                // The purchase token is cleared after it has been logged.
                                voicePackage.purchaseToken = "";
                                // A successful balance recharge registers a receipt with price 0,
                                // since no card money moved.
                                PurchaseStoreActivity.registerReceipt(
                                        PackagesStoreActivity.this,
                                        voicePackage.productId,
                                        0.0F,
                                        transactionId,
                                        false,
                                        null,
                                        RegisterReceiptEnum.CreditCard
                                );
                                finishPurchaseSuccess();
                            }
                            Log.debug("", "the registration is successful");
                        } else {
                            Log.debug("", "the registration is error: " + exception.getMessage() + " / " + exception.getCode());
                            // A cloud script error gets the purchase-failed text. Any other Parse
                            // error is also sent to the client error log and gets the generic
                            // text; both offer retry and contact.
                            if (exception.getCode() == ParseException.SCRIPT_ERROR) {
                                showErrorPopup(
                                        voicePackage,
                                        getString(R.string.error_purchase_failed),
                                        result,
                                        exception,
                                        uuid
                                );
                            } else {
                                ClientErrorLogUtils.logError(exception);
                                showErrorPopup(
                                        voicePackage,
                                        getString(R.string.error_occured),
                                        result,
                                        exception,
                                        uuid
                                );
                            }
                            PurchaseStoreActivity.logPurchaseEvent(
                                    PackagesStoreActivity.this,
                                    voicePackage.productId,
                                    AppLoggingTags.RECHARGE_FAILED,
                                    uuid,
                                    RegisterReceiptEnum.CreditCard,
                                    voicePackage.purchaseToken,
                                    "",
                                    exception
                            );
                            // A transport failure has no transaction id, so the failed receipt
                            // gets an empty id and the exception in place of an error code.
                            PurchaseStoreActivity.registerReceipt(
                                    PackagesStoreActivity.this,
                                    voicePackage.productId,
                                    0.0F,
                                    "",
                                    true,
                                    exception,
                                    RegisterReceiptEnum.CreditCard
                            );
                            setResult(RESULT_CANCELED);
                        }
                    }
                }
        );
    }

    /**
     * Charges the selected package with a card source that passed 3-D Secure (CardInfoActivity),
     * as PurchaseStoreActivity.rechargeProduct does for wallet products.
     */
    public void rechargeProduct(String methodName, final String sourceId, String sourceStatus) {
        // A null or empty method name returns with no charge and no popup.
        if (methodName == null || methodName.isEmpty())
            return;
        final VoicePackage voicePackage = selectedPackage;
        // The shared 3-D Secure parameters are extended with the call type and professional id, so
        // the server charges this voice package. The success callback shows the minutes and sets
        // the OK result.
        HashMap<String, Object> params = PurchaseStoreActivity.threeDSourceParams(this, sourceId, sourceStatus, voicePackage.productId);
        params.put(ThreeDSource.rechargeProductType, callType2);
        params.put("professionalId", professionalId);
        PurchaseStoreActivity.chargeThreeDSource(this, methodName, params, voicePackage.productId, sourceId, (float) voicePackage.price, () -> {
            showPurchaseSuccess(voicePackage.selectedMinutes);
            finishPurchaseSuccess();
        });
    }

    /**
     * Opens Contact Us with the user id. An exception's code and message take precedence;
     * otherwise the server map's errorCode, cast to Integer, and error text are sent. With
     * neither, only the user id is passed.
     */
    private void openContactUs(HashMap error, ParseException exception) {
        Intent intent = new Intent( this, ContactUsActivity.class );
        intent.putExtra( Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId() );
        if ( exception == null ) {
            if ( error != null ) {
                intent.putExtra( Constants.EXTRA_ERROR_CODE, ((Integer) error.get("errorCode")).intValue() );
                intent.putExtra( Constants.EXTRA_ERROR_MESSAGE, (String) error.get("error") );
            }
        } else {
            intent.putExtra( Constants.EXTRA_ERROR_CODE, exception.getCode() );
            intent.putExtra( Constants.EXTRA_ERROR_MESSAGE, exception.getMessage() );
        }
        startActivity( intent );
    }

    /**
     * Does not close the screen; it sets the RESULT_OK result and the refresh-pending flag, so the
     * screen that opened it can reload the balance.
     */
    private void finishPurchaseSuccess(){
        MyUtility.setRefreshPending( true);
        setResult(RESULT_OK);
    }
    /**
     * The title fills ##value## and ##minutes## from selectedMinutes and ##money## from the price,
     * formatted with the current Stripe access flag; ##unit## is removed.
     */
    private void showConfirmPurchasePopup(){
        final Popup popup = new Popup( this );
        popup.setPopupTitle(
                getString( R.string.store_package_sure_purchase_minutes )
                        .replace( "##value##", MyUtility.localizeDigits(MyUtility.decimalFormat  .format(selectedPackage.selectedMinutes) ))
                        .replace( "##money##", VideoStoreRecyclerViewAdapter.formatPrice( selectedPackage.price, hasStripeAccess,this) )
                        .replace( "##unit##", "" )
                        .replace( "##minutes##", MyUtility.formatMinutesText(this, selectedPackage.selectedMinutes))
        );
        popup.setRightButtonText(getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                // Each confirmation draws a new purchase id. The balance recharge runs when Stripe
                // is disabled in config or the user has no Stripe access; otherwise the Stripe
                // flow starts.
                purchaseUuid = UUID.randomUUID();
                if ( DefaultConfig.disableStripe ) {
                    rechargeVoiceBalance( selectedPackage, purchaseUuid.toString() );
                } else {
                    if ( !hasStripeAccess ) {
                        rechargeVoiceBalance( selectedPackage, purchaseUuid.toString() );
                    }
                    else{
                        startThreeDSecure( selectedPackage.productId );
                    }
                }
            }
        });
        popup.setLeftButtonText(getString(R.string.cancel));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.show();
    }
    /**
     * The retry button reruns the balance recharge with the same package and uuid, so a retried
     * attempt logs under one id. The contact button forwards the server map or the exception.
     */
    public void showErrorPopup( final VoicePackage voicePackage , String errorMessage , final HashMap error, final ParseException exception, final String uuid ){
        final Popup popup = new Popup( this );
        popup.setPopupTitle(errorMessage);
        popup.setLeftButtonText(getString(R.string.call_us));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                openContactUs(error, exception);
                popup.dismiss();
            }
        });
        popup.setRightButtonText(getString(R.string.retry));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                rechargeVoiceBalance( voicePackage, uuid );
                popup.dismiss();
            }
        });
        popup.show();
    }
    /**
     * Fills ##value## with the localized digits and ##minutes## with the matching minutes word for
     * the amount bought.
     */
    public void showPurchaseSuccess( double minutes ){
        final Popup popup = new Popup( this );
        popup.setPopupTitle(
                getString( R.string.package_store_purchase_success )
                        .replace( "##value##", MyUtility.localizeDigits(MyUtility.decimalFormat  .format(minutes) ))
                        .replace( "##minutes##", MyUtility.formatMinutesText(this, minutes))
        );

        popup.setRightButtonText(getString( R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.show();
    }
    /**
     * The title comes from the server error code through ErrorUtil, so the map must hold an int
     * errorCode; the contact button forwards the map with no exception.
     */
    public void showContactUsErrorPopup( final HashMap error ){
        final Popup popup = new Popup( this );
        popup.setPopupTitle( ErrorUtil.getErrorMessage((int) error.get("errorCode"), this ) );
        popup.setRightButtonText( getString( R.string.ok ) );
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText( getString( R.string.contact_us ) );
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                openContactUs( error, null);
                popup.dismiss();
            }
        });
        popup.show();
    }
    /**
     * A null or empty message is replaced by a default text. The popup always shows the generic
     * purchase-failed title; the detailed message and code reach only the Contact Us extras.
     */
    public void showPurchaseErrorPopup( String error, final int errorCode ){
        if ( error == null || error.isEmpty() ){
            error = "Error Purchasing From Google Play";
        }
        final Popup popup = new Popup( this );
        popup.setPopupTitle(getString(R.string.error_purchase_failed));
        popup.setRightButtonText(getString(R.string.call_us));
        final String finalError = error;
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                Intent intent = new Intent( PackagesStoreActivity.this , ContactUsActivity.class );
                intent.putExtra( Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId() );
                intent.putExtra( Constants.EXTRA_ERROR_CODE, errorCode);
                intent.putExtra( Constants.EXTRA_ERROR_MESSAGE, finalError );
                startActivity( intent );
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.cancel));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.show();
    }
    /**
     * The recharge button opens PurchaseStoreActivity so the user can top up, then buy minutes
     * again.
     */
    public void showInsufficientBalancePopup(){
        final Popup popup = new Popup( this );
        popup.setPopupTitle(getString(R.string.upload_not_enough_balance) );
        popup.setRightButtonText(getString(R.string.back));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
            }
        });
        popup.setLeftButtonText(getString(R.string.upload_recharge));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                startActivity( new Intent( PackagesStoreActivity.this , PurchaseStoreActivity.class));
            }
        });
        popup.show();
    }
    /**
     * The error text gets the professional's name in place of ##name##. OK sets the success result
     * and closes the screen, so the caller refreshes.
     */
    public void showProfessionalNotFoundPopup( final HashMap error ){
        final Popup popup = new Popup( this );
        popup.setPopupTitle( ErrorUtil.getErrorMessage(( int) error.get("errorCode"), this ).replace( "##name##", this.professionalName ));
        popup.setRightButtonText( getString( R.string.ok ) );
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                finishPurchaseSuccess();
                finish();
                popup.dismiss();
            }
        });
        popup.show();
    }
}
