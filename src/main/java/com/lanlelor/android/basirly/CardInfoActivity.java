/*
 * Collects a card's number, expiry and CVC, enables the save control only while Stripe's Card
 * validation passes, and on save creates a Stripe card source whose 3D Secure status picks the
 * payment path. When DefaultConfig has 3D Secure off, or the card reports NotSupported, a Stripe
 * token is created and handed back to the calling activity through setResult. Otherwise the Parse
 * cloud function create3DSource is called, the user is sent to the returned verification URL, and
 * on return get3DSource is polled until the source is chargeable. The 3D steps are static and keep
 * their progress in static fields (redirectSource, cardSource, rechargeProductId, uuid, method
 * names, retry flag, poll handler), so the store activities can run them with themselves as
 * context and recharge directly. create3DSource must have stored redirectSource before a returning
 * link or activity result is checked against it.
 */
package com.lanlelor.android.basirly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.raw.CardObject;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.RegisterReceiptEnum;
import com.lanlelor.android.raw.ThreeDSecureStatus;
import com.lanlelor.android.raw.ThreeDSourceObject;
import com.lanlelor.android.raw.database.AppLoggingTags;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Stripe3DSecureStatus;
import com.lanlelor.android.raw.database.ThreeDSource;
import com.lanlelor.android.raw.database.ThreeDSourceDO;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.ErrorUtil;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.CardNumberEditText;
import com.lanlelor.android.widgets.CardPopup;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CardUtils;
import com.stripe.android.Stripe;
import com.stripe.android.StripeTextUtils;
import com.stripe.android.model.Card;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;
import com.stripe.android.model.SourceTypeModel;
import com.stripe.android.model.Token;
import com.stripe.android.view.ExpiryDateEditText;
import com.stripe.android.view.StripeEditText;

import java.util.HashMap;
import java.util.UUID;

import kotlin.Pair;

public class CardInfoActivity extends GeneralActivity {

    /**
     * Static so the polling runnable can re-post itself from inside its own cloud callback;
     * pullThreeDSource replaces both on each call.
     */
    private static Handler pullHandler;
    private static Runnable pullRunnable;

    /**
     * Maximum CVC lengths applied as input filters whenever the card number changes: 4 for an
     * American Express prefix, 3 for any other brand.
     */
    public static final int CVC_LENGTH_AMEX = 4;
    public static final int CVC_LENGTH_COMMON = 3;

    /**
     * The number field's length filters match these digit counts plus spaces: 19 + 4 = 23 for
     * Visa, 15 + 2 = 17 for American Express and 16 + 3 = 19 otherwise.
     */
    public static final int LENGTH_AMERICAN_EXPRESS = 15;
    public static final int LENGTH_AMERICAN_SPACES = 2;
    public static final int LENGTH_COMMON_CARD = 16;
    public static final int LENGTH_COMMON_SPACES = 3;
    public static final int LENGTH_VISA_CARD = 19;
    public static final int LENGTH_VISA_SPACES = 4;

    private TextView save;

    private ImageView scan;
    private ImageView expiryInfo;
    private ImageView cvcInfo;

    private StripeEditText cvcEditText;
    private CardNumberEditText cardEditText;
    private ExpiryDateEditText expiryDateEditText;

    private String itemId;
    private String professionalId;
    private String itemType;
    private String redirectUrl;

    /**
     * Static recharge method names: the old one is returned with a Stripe token, the 3D one with a
     * 3D source id, and the store activities pass the 3D one to rechargeProduct; onCreate
     * overwrites both from the extras, so absent extras leave them null.
     */
    public static String oldMethodName;
    public static String threeDMethodName;

    /**
     * Card built from the snapshot on each save tap; it is handed to the 3D flows and to the
     * polling started on return.
     */
    private Card card;
    /**
     * Snapshot of the field values taken at the last successful validation; the save listener
     * builds its Card from this rather than re-reading the fields.
     */
    private CardObject cardObject;
    private boolean fromPurchaseStore = false;
    private Stripe stripe;
    /**
     * Lets get3DSource be polled at most twice per pull: false allows one re-post, and it becomes
     * true after the first Pending or failed response.
     */
    private static boolean didRetryThreeDPull;
    /**
     * Last source returned by createSource, kept static because the static 3D flows read its id
     * and 3D Secure status; it holds whatever source this activity created most recently.
     */
    private static Source cardSource;

    /**
     * The threeDsecure map from create3DSource's result; its "id" is sent as the 3D source id, and
     * both "id" and "client_secret" must equal the values in the return URL before polling starts.
     */
    public static HashMap<String, Object> redirectSource;

    /**
     * Query parameter names read from the return URL in onActivityResult and onNewIntent.
     */
    public static final String QUERY_SOURCE_ID = "source";
    public static final String QUERY_CLIENT_SECRET = "client_secret";
    public static final String SOURCE_ID = "id";

    /**
     * Static values that tag each recharge log entry sent from here; rechargeProductId is set from
     * the item id in onCreate and overwritten from the request in create3DSource.
     */
    public static String rechargeProductId;
    public static String uuid;

    /**
     * Stores the text form of the purchase UUID, or an empty string for null, so the logs receive
     * a string either way.
     */
    public static void setUuid(UUID purchaseUuid){
        if (purchaseUuid != null)
            CardInfoActivity.uuid = purchaseUuid.toString();
        else
            CardInfoActivity.uuid = "";
    }

    @Override
    protected void onForeground() {
        super.onForeground();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras come from the starting activity; without them itemId stays null and the screen is
        // not built.
        Bundle bundle = getIntent().getExtras();
        if(bundle!= null){
            itemId          = bundle.getString(Constants.STORE_ITEM_ID);
            // The item id doubles as the static rechargeProductId used by the log calls.
            rechargeProductId = itemId;
            professionalId  = bundle.getString(Constants.PROFESSIONAL_ID);
            itemType        = bundle.getString(Constants.RECHARGE_PRODUCT_TYPE);
            fromPurchaseStore = bundle.getBoolean(Constants.FROM_STORE);
            redirectUrl     = bundle.getString(Constants.REDIRECT_URL);
            oldMethodName   = bundle.getString(Constants.OLD_RECHARGE_METHOD_NAME);
            threeDMethodName = bundle.getString(Constants.THREE_D_RECHARGE_METHOD_NAME);
        }

        // Without an item id no layout is set: if this is the root activity of its task, the app
        // is restarted before finishing, otherwise it only finishes.
        if (itemId != null) {
            setContentView(R.layout.activity_card_info);

            initializeBackButton();

            // Back leaves through onBackPressed without calling setResult, so the caller receives
            // a cancelled result.
            backButton.setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    onBackPressed();
                }
            });

            // save gets no touch listener here; userInteractedWithViews attaches one only once all
            // three fields validate.
            save = (TextView) findViewById(R.id.card_info_done);
            // card scanning is hidden
            scan = (ImageView) findViewById(R.id.card_info_scan);
            scan.setVisibility(View.GONE);


            // Both info icons open a CardPopup with a string title, a description and an image for
            // that field.
            expiryInfo = (ImageView) findViewById(R.id.card_info_expiry_info);
            expiryInfo.setOnTouchListener(new DegradeAlphaTouchListener(){
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    new CardPopup(CardInfoActivity.this,R.string.card_exp_expiry,R.string.card_desc_expiry, R.drawable.card_expiry_exp).show();
                }
            });

            cvcInfo = (ImageView) findViewById(R.id.card_info_cvc_info);
            cvcInfo.setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    new CardPopup(CardInfoActivity.this,R.string.card_exp_cvc,R.string.card_desc_cvc, R.drawable.card_cvc_exp).show();
                }
            });

            cvcEditText = (StripeEditText) findViewById(R.id.card_info_card_cvc_edit_text);
            cvcEditText.setErrorColor(ContextCompat.getColor(this, R.color.recorder_red_color));
            // Each field re-runs userInteractedWithViews after every edit, so the save control
            // follows validity as the user types.
            cvcEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    userInteractedWithViews();
                }
            });
            expiryDateEditText = (ExpiryDateEditText) findViewById(R.id.card_info_card_expiry_edit_text);
            expiryDateEditText.setErrorColor(ContextCompat.getColor(this, R.color.recorder_red_color));
            expiryDateEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    userInteractedWithViews();
                }
            });
            cardEditText = (CardNumberEditText) findViewById(R.id.card_info_card_number_edit_text);
            cardEditText.setErrorColor(ContextCompat.getColor(this, R.color.recorder_red_color));
            cardEditText.addTextChangedListener( new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // getPossibleCardBrand guesses the brand from the digits typed so far, and the
                    // number field's maximum length is reset on each change with the formatting
                    // spaces counted; a Visa number, for example, allows 23 characters, 19 digits
                    // and 4 spaces.
                    CardBrand cardBrand = CardUtils.getPossibleCardBrand(charSequence.toString());
                    if (cardBrand.equals(CardBrand.Visa)){
                        cardEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(23) });
                    } else if (cardBrand.equals(CardBrand.AmericanExpress)) {
                        cardEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17) });
                    } else {
                        cardEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
                    }

                    // American Express takes a 4-digit code with the cvv hint; other brands take 3
                    // digits with the cvc hint.
                    if (CardBrand.AmericanExpress.equals(cardBrand)) {
                        cvcEditText.setFilters(
                                new InputFilter[]{ new InputFilter.LengthFilter(CVC_LENGTH_AMEX)});
                        cvcEditText.setHint(R.string.cvv);
                    } else {
                        cvcEditText.setFilters(
                                new InputFilter[]{ new InputFilter.LengthFilter(CVC_LENGTH_COMMON)});
                        cvcEditText.setHint(R.string.cvc);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    userInteractedWithViews();
                }
            });

        }else{
            if(isTaskRoot()){
                MyUtility.restartApp(this);
                finish();
            }else{
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static void setOldMethodName(String stripeInApp) {
        oldMethodName = stripeInApp;
    }

    public static void setThreeDMethodName(String stripeIn3DApp) {
        threeDMethodName = stripeIn3DApp;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Revalidates the form. getValidDateFields gives null until the expiry holds a usable month
     * and year, and then save is dimmed to 0.3 alpha with its listener removed. Otherwise a Card
     * is built from the number with spaces and hyphens removed, the parsed month and year, and the
     * CVC, and validateCard decides between enabling save and disabling it again.
     */
    public void userInteractedWithViews() {
        boolean completed = true;
        Pair<Integer, Integer> dateInfo = expiryDateEditText.getValidDateFields();
        if (dateInfo != null) {
            Card tempCard = Card.create(
                    StripeTextUtils.removeSpacesAndHyphens(cardEditText.getText().toString()),
                    dateInfo.getFirst(),
                    dateInfo.getSecond(),
                    cvcEditText.getText().toString()
            );
            completed = (tempCard.validateCard());
            // Enabling sets full alpha, copies the current values into a new cardObject and
            // attaches listener; a later failed check detaches it, so an older snapshot cannot be
            // submitted.
            if (completed) {
                save.setAlpha(1f);
                cardObject = new CardObject();
                cardObject.cvc = cvcEditText.getText().toString();
                cardObject.month = dateInfo.getFirst();
                cardObject.year = dateInfo.getSecond();
                cardObject.number = cardEditText.getText().toString();
                save.setOnTouchListener(listener);
            } else {
                save.setOnTouchListener(null);
                save.setAlpha(.3f);
            }
        } else {
            save.setOnTouchListener(null);
            save.setAlpha(.3f);
        }
    }

    /**
     * Save tap handler: rebuilds the Card from the snapshot and revalidates it. With 3D Secure
     * enabled it clears the poll retry flag so a new attempt gets its own retry, then starts
     * source creation.
     */
    private DegradeAlphaTouchListener listener = new DegradeAlphaTouchListener() {
        @Override
        public void viewIsClicked(View v) {
            super.viewIsClicked(v);
            card = Card.create(
                    cardObject.number,
                    cardObject.month,
                    cardObject.year,
                    cardObject.cvc);
            if (card.validateCard()) {
                // reset the 3D Secure retry flag before a new attempt
                if (DefaultConfig.threeDSecureEnabled)
                    didRetryThreeDPull = false;
                createCardSource(card);
            }
        }
    };

    /**
     * Creates a Stripe token for the card, creating the Stripe client on first use with the
     * publishable key from resources. Success hides the loader, logs the token id and returns the
     * token with the source to the caller. Failure hides the loader, shows the add-card error
     * popup with forToken true so its Retry calls this method again, and logs the error message,
     * or an empty string when there is no exception.
     */
    private void getToken(final Card card, final Source cardSource) {
        if(stripe == null){
            stripe = new Stripe(this,getString(R.string.com_stripe_publishable_key));
        }
        //Tracking token requesting
        PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.createCardToken, uuid, RegisterReceiptEnum.CreditCard, "", "", null);
        stripe.createToken(card, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(Token token) {
                if (loader != null)
                    loader.hide();

                //Tracking token creation
                PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.createCardTokenSuccess, uuid, RegisterReceiptEnum.CreditCard, token.getId(), "", null);
                finishActivityForThreeDSecure(token, cardSource);
            }

            @Override
            public void onError(Exception e) {
                if (loader != null){
                    loader.hide();
                }

                showErrorPopup(card, e, CardInfoActivity.this, true);

                String error = "";
                if (e != null)
                    error = e.getMessage();
                //Tracking token error
                PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.createCardTokenFailure, uuid, RegisterReceiptEnum.CreditCard, "", "", error);
            }
        });
    }

    /**
     * First network step after save: shows the loader if it is hidden and asks Stripe for a card
     * source. Success stores the source in the static cardSource before check3DSecure runs.
     * Failure hides the loader, shows the add-card error popup whose Retry repeats this call, and
     * logs the message.
     */
    private void createCardSource(final Card card) {
        if (loader != null && !loader.isShowing)
            loader.show();
        if(stripe == null){
            stripe = new Stripe(this,getString(R.string.com_stripe_publishable_key));
        }

        SourceParams sourceParams = SourceParams.createCardParams(card);

        stripe.createSource(sourceParams, new ApiResultCallback<Source>() {
            @Override
            public void onSuccess(Source source) {
                // Stored before check3DSecure so the token retry and the static 3D flows read this
                // same source.
                cardSource = source;
                CardInfoActivity.this.check3DSecure(source);
            }

            @Override
            public void onError(Exception e) {
                if (loader != null && loader.isShowing)
                    loader.hide();

                // whether 3d secure is enabled or not, create source has error: simply show error popup
                showErrorPopup(card, e, CardInfoActivity.this, false);

                String error = "";
                if (e != null)
                    error = e.getMessage();
                //Tracking source creation failed
                PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.createCardSourceFailure, uuid, RegisterReceiptEnum.CreditCard, "", "", error);
            }
        });
    }

    /**
     * Returns the card's 3D Secure status as text, or an empty string when the source, its card
     * model or the status is null; the cast expects the source model to be a card model.
     */
    private static String getThreeDataSourceStatus(Source source) {
        if (source == null)
            return "";
        SourceTypeModel.Card card = (SourceTypeModel.Card) source.getSourceTypeModel();
        if (card != null && card.getThreeDSecureStatus() != null)
            return card.getThreeDSecureStatus().toString();
        return "";
    }

    /**
     * Routes the new source. An empty status ends the flow with a general message and nothing
     * saved. Otherwise the status is logged, and when DefaultConfig enables 3D Secure and the
     * status is anything but NotSupported, create3DSource is started with this activity as
     * context; in every other case a token is requested.
     */
    private void check3DSecure(Source source) {
        String cardSourceStatus = getThreeDataSourceStatus(source);
        if (cardSourceStatus.equals("")) {
            ErrorUtil.showGeneralMessageWithLog(CardInfoActivity.this, "Card source info is null", null);
            return;
        }

        //Tracking source creation complete
        PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.createCardSourceSuccess + " - " + cardSourceStatus, uuid, RegisterReceiptEnum.CreditCard, "", "", null);

        //Add 3D check for supported countries
        if (DefaultConfig.threeDSecureEnabled) {
            if (!SourceTypeModel.Card.ThreeDSecureStatus.NotSupported.toString().equals(cardSourceStatus)) {
                // The request carries the ids and product data create3DSource sends to the server,
                // plus the Stripe source used on its chargeable path.
                ThreeDSourceDO threeDSourceDO = new ThreeDSourceDO();
                threeDSourceDO.professionalId = professionalId;
                threeDSourceDO.rechargeProductId = itemId;
                threeDSourceDO.rechargeProductType = itemType;
                threeDSourceDO.sourceId = source.getId();
                threeDSourceDO.redirectUrl = "basirly://create3dsource";
                threeDSourceDO.source = source;

                create3DSource(CardInfoActivity.this, threeDSourceDO, card);
            } else { // no 3D Secure
                getToken(card, source);
            }
        } else {
            // 3D is disabled
            getToken(card, source);
        }

        // Records the observed status, user, language and device in a Stripe3DSecureStatus row. It
        // runs after either path has been started, and saveInBackground is not awaited, so the
        // outcome of the save does not change the payment flow.
        ParseObject stripe3DSecureStatus = new ParseObject(DatabaseTables.Stripe3DSecureStatus);
        stripe3DSecureStatus.put(Stripe3DSecureStatus.status, cardSourceStatus);
        stripe3DSecureStatus.put(Stripe3DSecureStatus.user_obj, ParseUser.getCurrentUser());
        stripe3DSecureStatus.put(Stripe3DSecureStatus.appLanguage, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        stripe3DSecureStatus.put(Stripe3DSecureStatus.deviceIdentifier, getDeviceIdentifier());
        stripe3DSecureStatus.put(Stripe3DSecureStatus.deviceType, "ANDROID");
        stripe3DSecureStatus.saveInBackground();
    }

    /**
     * Ends the screen with RESULT_OK and the data the caller needs to charge. A token selects the
     * first path: its id goes out with oldMethodName. A null token selects the 3D path:
     * threeDMethodName plus the "id" of redirectSource, which create3DSource must already have
     * filled. Both paths add the card source id, its 3D Secure status and the item id.
     */
    private void finishActivityForThreeDSecure(Token tokenObject, Source cardSource) {

        Intent returnIntent = new Intent();
        // first charge with card as no3D Secure triggered

        if (tokenObject != null) {
            returnIntent.putExtra(Constants.CARD_INFO_OBJECT, tokenObject.getId());
            returnIntent.putExtra(Constants.RECHARGE_METHOD_NAME, oldMethodName);
        } else {
            // second charge with 3DSecureSourceId
            returnIntent.putExtra(Constants.RECHARGE_METHOD_NAME, threeDMethodName);
            returnIntent.putExtra(Constants.THREE_D_SOURCE_ID, String.valueOf(redirectSource.get("id")));
        }

        returnIntent.putExtra(Constants.CARD_ITEM_SOURCE_ID, cardSource.getId());
        returnIntent.putExtra(Constants.CARD_ITEM_SOURCE_TYPE, getThreeDataSourceStatus(cardSource));
        returnIntent.putExtra(Constants.STORE_ITEM_ID, itemId);

        CardInfoActivity.this.setResult(Activity.RESULT_OK, returnIntent);
        CardInfoActivity.this.finish();
    }

    /**
     * Asks the create3DSource cloud function to make a 3D Secure source from the card source. It
     * is static so the store activities can call it with themselves as context, and each outcome
     * is dispatched on that context's type. Shows the loader, copies the product id into the
     * static rechargeProductId for the logs, and sends the professional, language, device,
     * package, platform, product, redirect URL and source id.
     */
    public static void create3DSource(final GeneralActivity mContext, final ThreeDSourceDO cardSource, final Card card) {

        //Tracking 3dSource log before sending it to the params before firing create 3DSource Function
        PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.create3DSourceStart, uuid, RegisterReceiptEnum.CreditCard, "", "", null);

        if (mContext.loader != null && !mContext.loader.isShowing)
            mContext.loader.show();

        rechargeProductId = cardSource.rechargeProductId;

        final HashMap<String, Object> params = new HashMap<>();
        params.put(ThreeDSource.professionalId, cardSource.professionalId);
        params.put(ThreeDSource.appLanguage, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        params.put(ThreeDSource.deviceIdentifier, mContext.getDeviceIdentifier());
        params.put(ThreeDSource.packageName, mContext.getPackageName());
        params.put(ThreeDSource.platform, "ANDROID");
        params.put(ThreeDSource.rechargeProductId, cardSource.rechargeProductId);
        params.put(ThreeDSource.rechargeProductType, cardSource.rechargeProductType);
        params.put(ThreeDSource.redirecturl, cardSource.redirectUrl);
        params.put(ThreeDSource.sourceId, cardSource.sourceId);

        ParseCloud.callFunctionInBackground("create3DSource", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, ParseException e) {

                // Without a Parse error the server can still report failure through hasError: the
                // loader is hidden, the add-card popup is shown when the context is this activity
                // and the purchase popup otherwise, and the server error is logged.
                if (e == null) {
                    Log.i("", "the error is " + e);
                    if ((boolean) result.get(ThreeDSource.hasError)) {
                        if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing) {
                            ((GeneralActivity)mContext).loader.hide();
                        }
                        Log.i("", "the error is " + result.get(ThreeDSource.error) );
                        if(mContext instanceof CardInfoActivity){
                            showErrorPopupAddingCard(result.get(ThreeDSource.error), mContext);
                        }else{
                            showErrorPurchasingItem(result.get(ThreeDSource.error), mContext);
                        }

                        //Tracking create 3DSource failure from server.
                        PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.create3DSourceFailure, uuid, RegisterReceiptEnum.CreditCard, "", "", String.valueOf(result.get(ThreeDSource.error)));
                    } else {
                        // Kept static for finishActivityForThreeDSecure, the return-URL checks and
                        // the recharge calls. The status then decides the next step. Pending needs
                        // the user to verify at the redirect URL. Chargeable skips verification:
                        // this activity finishes with a null token, and the store activities call
                        // rechargeProduct with threeDMethodName, the 3D source id and the card
                        // source status, with PurchaseStoreActivity also receiving the product id.
                        // Any other status hides the loader and shows the purchase error popup.
                        redirectSource = (HashMap<String,Object>) result.get(ThreeDSource.threeDsecure);

                        if (redirectSource == null) {
                            return;
                        }

                        // Copied from the nested redirect map when present: the verification URL,
                        // return URL and failure reason, plus the source status.
                        ThreeDSourceObject threeDSourceObject = new ThreeDSourceObject();
                        HashMap<String, String> redirectUrl = (HashMap<String, String>) redirectSource.get(ThreeDSource.redirect);
                        if (redirectUrl != null) {
                            threeDSourceObject.failureReason = redirectUrl.get(ThreeDSource.failureReason);
                            threeDSourceObject.url = redirectUrl.get(ThreeDSource.url);
                            threeDSourceObject.returnUrl = redirectUrl.get(ThreeDSource.returnUrl);
                            threeDSourceObject.status = (String) redirectSource.get(ThreeDSource.status);
                        }

                        //Tracking success log
                        PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.create3DSourceSuccess + " - " + threeDSourceObject.status, uuid, RegisterReceiptEnum.CreditCard, "", "", null);

                        //Handle response for 3D secure
                        if (threeDSourceObject.status.equals(ThreeDSecureStatus.Pending.getValue())) {

                            // Pending: the loader is hidden while the user verifies. With the
                            // user's open3dOut flag the URL opens in an external browser and the
                            // return arrives through onNewIntent; otherwise
                            // StripeVerificationActivity loads it, and its result comes back to
                            // the context's onActivityResult under request code 127.
                            if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing)
                                ((GeneralActivity)mContext).loader.hide();

                            if (ParseUser.getCurrentUser().getBoolean(User.open3dOut)) {
                                Uri uriUrl = Uri.parse(threeDSourceObject.url);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                mContext.startActivity(launchBrowser);
                            } else {
                                 Intent intent = new Intent(null, null,
                                        mContext, StripeVerificationActivity.class);
                                    intent.putExtra(Constants.WEBVIEW_LINK_URL, threeDSourceObject.url);
                                    mContext.startActivityForResult(intent, 127);
                                }

                            //Tracking stripe window is loading
                            PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.launchStripeVerification, uuid, RegisterReceiptEnum.CreditCard, "", "", null);

                        } else if (threeDSourceObject.status.equals(ThreeDSecureStatus.Chargeable.getValue())) {

                            //Calling server charge
                            if(mContext instanceof CardInfoActivity){
                                ((CardInfoActivity)mContext).finishActivityForThreeDSecure(null, cardSource.source);
                            }else if(mContext instanceof PackagesStoreActivity){
                                ((PackagesStoreActivity)mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")),getThreeDataSourceStatus(CardInfoActivity.cardSource));
                            }else if (mContext instanceof VideoStoreActivity) {
                                ((VideoStoreActivity) mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")), getThreeDataSourceStatus(CardInfoActivity.cardSource));
                            }else if (mContext instanceof PurchaseStoreActivity){
                                ((PurchaseStoreActivity) mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")), getThreeDataSourceStatus(CardInfoActivity.cardSource), cardSource.rechargeProductId);
                            }

                        } else { // any other status, e.g. failed

                            //Hide loader
                            if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing)
                                ((GeneralActivity)mContext).loader.hide();

                            //show error popup errors from creating threeDSource
                            showErrorPurchasingItem("Card is required but returning failed in create threedsource", mContext);

                        }
                    }

                } else {

                    //Tracking error from server
                    PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.create3DSourceFailure, uuid, RegisterReceiptEnum.CreditCard, "", "", e);

                    // A Parse error is logged with the exception, the loader is hidden, and the
                    // same context-based popups are shown.
                    if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing)
                        ((GeneralActivity)mContext).loader.hide();
                    if(mContext instanceof CardInfoActivity){
                        showErrorPopupAddingCard(e, mContext);
                    }else{
                        showErrorPurchasingItem(e, mContext);
                    }
                }
            }
        });

    }

    /**
     * Handles the in-app verification result; 127 is the request code used when
     * StripeVerificationActivity is started. The callback URL must carry a query whose
     * client_secret and source equal those in redirectSource. A missing value or a mismatch
     * returns without a message, and a match starts polling get3DSource with the same pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 127) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                Uri returnUrl = Uri.parse(bundle.getString(Constants.CALL_BACK_URL));
                if (returnUrl == null || returnUrl.getQuery() == null)
                    return;

                String host = returnUrl.getHost();
                String clientSecret = returnUrl.getQueryParameter(QUERY_CLIENT_SECRET);
                String sourceId = returnUrl.getQueryParameter(QUERY_SOURCE_ID);

                // Checked against the stored map so that only the source this flow created is
                // polled; a callback whose source matches but whose client_secret differs stops
                // here.
                if (clientSecret == null || sourceId == null || !clientSecret.equals(redirectSource.get("client_secret")) || !sourceId.equals(redirectSource.get("id")))
                    return;

                //pull from cloud code
                pullThreeDSource(this, sourceId, clientSecret, card);

                PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.backToAppFromStripeDeepLink, uuid, RegisterReceiptEnum.CreditCard, "", "", null);
            }
        }
    }

    /**
     * Handles the browser return path. It acts only after create3DSource has stored
     * redirectSource, when the user opens 3D pages outside the app and the incoming intent carries
     * a URI with a query. A mismatching source id or secret is logged and shown as an add-card
     * error; a match starts polling as onActivityResult does.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (redirectSource == null)
            return;
        if (ParseUser.getCurrentUser().getBoolean(User.open3dOut) && intent.getData() != null && intent.getData().getQuery() != null) {
            String host = intent.getData().getHost();
            String clientSecret = intent.getData().getQueryParameter(QUERY_CLIENT_SECRET);
            String sourceId = intent.getData().getQueryParameter(QUERY_SOURCE_ID);

            if (clientSecret == null || sourceId == null || !clientSecret.equals(redirectSource.get("client_secret")) || !sourceId.equals(redirectSource.get("id"))) {
                //Tracking error report case
                PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.backToAppFromStripeDeepLinkError, uuid.toString(), RegisterReceiptEnum.CreditCard, "", "", null);

                showErrorAddingCard(getString(R.string.error_creating_card_2), "secret or source doesn't match", this);
                return;
            }
            pullThreeDSource(this, sourceId, clientSecret, card);

            PurchaseStoreActivity.sendInAppRechargeLog(CardInfoActivity.this, rechargeProductId, AppLoggingTags.backToAppFromStripeDeepLink, uuid.toString(), RegisterReceiptEnum.CreditCard, "", "", null);
        }
    }

    /**
     * Polls the get3DSource cloud function for the returned source. It clears the retry flag,
     * shows the loader and builds a Handler on the calling thread, whose runnable sends the query
     * and, on a Pending status or a Parse error, re-posts itself once after 200 ms. It is static
     * so the store activities can run it with themselves as context.
     */
    public static void pullThreeDSource(final GeneralActivity mContext, final String sourceId, final String secret, final Card card) {

        //Tracking pulling process started
        PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSourceCheckStarted, uuid, RegisterReceiptEnum.CreditCard, "", "", null);

        didRetryThreeDPull = false;
        if (mContext.loader != null && !mContext.loader.isShowing)
            mContext.loader.show();

        pullHandler = new Handler();
        pullRunnable = new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put(ThreeDSource.sourceId, sourceId);
                params.put(ThreeDSource.clientSecret, secret);

                ParseCloud.callFunctionInBackground("get3DSource", params, new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> result, ParseException e) {
                        if (e == null) {

                            //Tracking pulling success
                            PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSourceCheckSuccess + " - " + result.get(ThreeDSource.status), uuid, RegisterReceiptEnum.CreditCard, "", "", null);

                            Log.i("", "No error ");
                            // Chargeable: the context finishes or recharges as in create3DSource,
                            // using the static cardSource for the source id and its status.
                            if (result.get(ThreeDSource.status).equals(ThreeDSecureStatus.Chargeable.getValue())) {

                                if(mContext instanceof CardInfoActivity){
                                    ((CardInfoActivity)mContext).finishActivityForThreeDSecure(null, cardSource);
                                }else if(mContext instanceof PackagesStoreActivity){
                                    ((PackagesStoreActivity)mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")),getThreeDataSourceStatus(cardSource));
                                }else if (mContext instanceof VideoStoreActivity) {
                                    ((VideoStoreActivity) mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")), getThreeDataSourceStatus(cardSource));
                                }else if (mContext instanceof PurchaseStoreActivity){
                                    ((PurchaseStoreActivity) mContext).rechargeProduct(threeDMethodName, String.valueOf(redirectSource.get("id")), getThreeDataSourceStatus(cardSource), rechargeProductId);
                                }

                            } else if (result.get(ThreeDSource.status).equals(ThreeDSecureStatus.Pending.getValue())) {
                                // Pending gets one more look. The first Pending finds the flag
                                // false and re-posts after 200 ms; the flag is then set, so a
                                // second Pending hides the loader, shows "Invalid 3d secure" with
                                // the status, and logs a purchase failure.
                                if (!didRetryThreeDPull) {
                                    pullHandler.postDelayed(pullRunnable, 200);
                                } else {
                                    if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing) {
                                        ((GeneralActivity)mContext).loader.hide();
                                    }

                                    if (mContext instanceof CardInfoActivity) {
                                        showErrorPopupAddingCard("Invalid 3d secure: " + result.get(ThreeDSource.status), mContext);
                                    } else
                                        showErrorPurchasingItem("Invalid 3d secure: " + result.get(ThreeDSource.status), mContext);

                                    //Tracking purchase error
                                    PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSecurePurchaseFailure + " - " + result.get(ThreeDSource.status), uuid, RegisterReceiptEnum.CreditCard, "", "", null);

                                }
                                // Set after the check so that the first Pending pass still
                                // schedules its retry.
                                didRetryThreeDPull = true;
                            } else {
                                // Any status other than Chargeable or Pending fails at once with
                                // no retry.
                                if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing) {
                                    ((GeneralActivity)mContext).loader.hide();
                                }

                                if (mContext instanceof CardInfoActivity) {
                                    showErrorPopupAddingCard("Invalid 3d secure: " + result.get(ThreeDSource.status), mContext);
                                } else
                                    showErrorPurchasingItem("Invalid 3d secure: " + result.get(ThreeDSource.status), mContext);

                                //Tracking purchase error
                                PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSecurePurchaseFailure + " - " + result.get(ThreeDSource.status), uuid, RegisterReceiptEnum.CreditCard, "", "", null);
                            }

                        } else {

                            //Tracking purchase error
                            PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSourceCheckFailure, uuid, RegisterReceiptEnum.CreditCard, "", "", e);

                            // A Parse error follows the same one-retry rule before its popup is
                            // shown.
                            if (!didRetryThreeDPull) {
                                pullHandler.postDelayed(pullRunnable, 200);
                            } else {

                                if (((GeneralActivity)mContext).loader != null && ((GeneralActivity)mContext).loader.isShowing) {
                                    ((GeneralActivity)mContext).loader.hide();
                                }

                                if (mContext instanceof CardInfoActivity) {
                                    showErrorPopupAddingCard(e, mContext);
                                } else
                                    showErrorPurchasingItem(e, mContext);

                                //Tracking purchase error
                                PurchaseStoreActivity.sendInAppRechargeLog(mContext, rechargeProductId, AppLoggingTags.threeDSecurePurchaseFailure + " - Error fetching card status", uuid, RegisterReceiptEnum.CreditCard, "", "", null);

                            }
                            didRetryThreeDPull = true;
                        }
                    }
                });
            }
        };
        // The first query runs as soon as the handler's thread reaches it; only the retry is
        // delayed.
        pullHandler.post(pullRunnable);
    }

    /**
     * Error dialog for token or source failures on this screen. Call us opens ContactUsActivity
     * with the current user's object id and, when e is given, a message built from it and prefixed
     * by its type, with a String passed on as is. Retry hides the dialog and, only on this
     * activity, repeats the failed step: getToken with the static cardSource when forToken is
     * true, createCardSource otherwise.
     */
    public void showErrorPopup(final Card card, final Object e, final Activity mContext, final boolean forToken) {
        final Popup errorPopup = new Popup(mContext);
        errorPopup.setPopupTitle(getString(R.string.error_adding_card));
        errorPopup.setRightButtonText(mContext.getString(R.string.call_us));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(mContext, ContactUsActivity.class);
                intent.putExtra(Constants.CONTACT_US_USER_ID, ParseUser.getCurrentUser().getObjectId());
                if (e != null) {
                    if (e instanceof ParseException) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Parse: " + ((ParseException) e).getMessage());
                    }
                    if (e instanceof Exception) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Stripe: " + ((Exception) e).getMessage());
                    }
                    if (e instanceof String) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, String.valueOf(e));
                    }
                }

                mContext.startActivity(intent);
                errorPopup.hide();
            }
        });

        errorPopup.setLeftButtonText(mContext.getString(R.string.retry));
        errorPopup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                errorPopup.hide();
                if (mContext instanceof  CardInfoActivity) {
                    if (forToken) {
                        ((CardInfoActivity)mContext).getToken(card, cardSource);
                    } else {
                        ((CardInfoActivity)mContext).createCardSource(card);
                    }
                }

            }
        });

        errorPopup.show();
    }

    /**
     * Add-card error dialog used by the 3D flows when their context is this activity; it has the
     * same contact-us button as the others, and OK only dismisses.
     */
    public static void showErrorPopupAddingCard(final Object e, final Activity mContext){
        final Popup errorPopup = new Popup(mContext);
        errorPopup.setPopupTitle(mContext.getString(R.string.error_creating_card));
        errorPopup.setRightButtonText(mContext.getString(R.string.call_us));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(mContext, ContactUsActivity.class);
                intent.putExtra(Constants.CONTACT_US_USER_ID, ParseUser.getCurrentUser().getObjectId());
                if(e!=null){
                    if(e instanceof ParseException) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Exception: " + ((ParseException) e).getMessage());
                    }
                    if (e instanceof Exception) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Stripe: " + ((Exception) e).getMessage());
                    }
                    if(e instanceof String){
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, String.valueOf(e));
                    }
                }

                mContext.startActivity(intent);
                errorPopup.hide();
            }
        });

        errorPopup.setLeftButtonText(mContext.getString(R.string.ok));
        errorPopup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                errorPopup.hide();
            }
        });

        errorPopup.show();
    }


    /**
     * Same dialog with a title supplied by the caller; onNewIntent uses it for a return URL whose
     * values do not match.
     */
    public static void showErrorAddingCard(String title, final Object e, final Activity mContext) {
        final Popup errorPopup = new Popup(mContext);
        errorPopup.setPopupTitle(title);
        errorPopup.setRightButtonText(mContext.getString(R.string.call_us));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(mContext, ContactUsActivity.class);
                intent.putExtra(Constants.CONTACT_US_USER_ID, ParseUser.getCurrentUser().getObjectId());
                if(e!=null){
                    if(e instanceof ParseException) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Exception: " + ((ParseException) e).getMessage());
                    }
                    if (e instanceof Exception) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Stripe: " + ((Exception) e).getMessage());
                    }
                    if(e instanceof String){
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, String.valueOf(e));
                    }
                }

                mContext.startActivity(intent);
                errorPopup.hide();
            }
        });

        errorPopup.setLeftButtonText(mContext.getString(R.string.ok));
        errorPopup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                errorPopup.hide();
            }
        });

        errorPopup.show();
    }


    /**
     * Purchase-failed dialog for the 3D flows run with a store context, and for any unexpected
     * status from create3DSource.
     */
    public static void showErrorPurchasingItem(final Object e, final Activity mContext){
        final Popup errorPopup = new Popup(mContext);
        errorPopup.setPopupTitle(mContext.getString(R.string.error_purchase_failed));
        errorPopup.setRightButtonText(mContext.getString(R.string.call_us));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(mContext, ContactUsActivity.class);
                intent.putExtra(Constants.CONTACT_US_USER_ID, ParseUser.getCurrentUser().getObjectId());
                if(e!=null){
                    if(e instanceof ParseException) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Exception: " + ((ParseException) e).getMessage());
                    }
                    if (e instanceof Exception) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Stripe: " + ((Exception) e).getMessage());
                    }
                    if(e instanceof String){
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, String.valueOf(e));
                    }
                }

                mContext.startActivity(intent);
                errorPopup.hide();
            }
        });

        errorPopup.setLeftButtonText(mContext.getString(R.string.ok));
        errorPopup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                errorPopup.hide();
            }
        });

        errorPopup.show();
    }

    /**
     * General error dialog: logs e through ClientErrorLogUtils before showing, and its Cancel both
     * dismisses and finishes the given activity, unlike the OK-only dialogs above.
     */
    public static void showErrorPopup(final Object e, final Activity mContext) {
        ClientErrorLogUtils.logError(e);
        final Popup errorPopup = new Popup(mContext);
        errorPopup.setPopupTitle(mContext.getString(R.string.error_occured));
        errorPopup.setRightButtonText(mContext.getString(R.string.call_us));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent intent = new Intent(mContext, ContactUsActivity.class);
                intent.putExtra(Constants.CONTACT_US_USER_ID, ParseUser.getCurrentUser().getObjectId());
                if(e!=null){
                    if(e instanceof ParseException) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Exception: " + ((ParseException) e).getMessage());
                    }
                    if (e instanceof Exception) {
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, "Stripe: " + ((Exception) e).getMessage());
                    }
                    if(e instanceof String){
                        intent.putExtra(Constants.CONTACT_US_ERROR_MESSAGE, String.valueOf(e));
                    }
                }

                mContext.startActivity(intent);
                errorPopup.hide();
            }
        });

        errorPopup.setLeftButtonText(mContext.getString(R.string.cancel));
        errorPopup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                errorPopup.hide();
                mContext.finish();
            }
        });

        errorPopup.show();
    }

    /**
     * Overrides GeneralActivity's ad layout id with 0 for this screen.
     */
    @Override
    public int getAdLayoutId() {
        return 0;
    }
}
