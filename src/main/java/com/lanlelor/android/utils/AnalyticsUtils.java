/*
 * Sends app events to several analytics backends: bundles through MyUtility.analytics, events
 * through Branch, and purchases through Facebook App Events. Each method builds its own Bundle or
 * Branch payload and tags it with the current app language code from MyUtility. Most also add the
 * Parse user's object id when someone is signed in. Store purchases read their amount from the
 * record returned by MyUtility.findPurchaseStore, and every amount is reported in USD. No state is
 * kept between calls, so the methods can be called in any order.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.lanlelor.android.basirly.PurchaseStoreActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.BranchCustomEventDO;
import com.lanlelor.android.raw.database.VideoCallPackage;
import com.lanlelor.android.raw.database.objects.VoicePackage;
import com.parse.ParseUser;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchContentSchema;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.CurrencyType;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsUtils {

    public static void logSignupEvent(AppSignupEvents event) {
        Bundle bundle = new Bundle();
        // The language id is mapped to its code once, and that code is used for both the bundle
        // and the Branch event, so both backends get the same value.
        int currentLangCode1 = MyUtility.getCurrentLanguageId();
        String currentLangCode2 = MyUtility.getLanguageCode(currentLangCode1);
        bundle.putString("AppLanguage", currentLangCode2);
        // The user id is added only when a Parse user is signed in; signups without a user are
        // logged without the key.
        if (ParseUser.getCurrentUser() != null)
            bundle.putString("user_id", ParseUser.getCurrentUser().getObjectId());
        MyUtility.analytics.logEvent(event.getEventName(), bundle);

        // The Branch event uses the same event name as the bundle event, so the two backends
        // record matching names.
        BranchEvent branchEvent = new BranchEvent(event.getEventName());
        branchEvent.addCustomDataProperty("AppLanguage", currentLangCode2);
        if (ParseUser.getCurrentUser() != null)
            branchEvent.addCustomDataProperty("user_id", ParseUser.getCurrentUser().getObjectId());

        branchEvent.logEvent(MyUtility.appContext);
    }

    public static void logBranchPurchaseEvent(BranchCustomEventDO data){

        // Describes the bought item as a commerce product priced in USD with quantity fixed at 1;
        // the user_id metadata is null when nobody is signed in.
        BranchUniversalObject buo = new BranchUniversalObject().setCanonicalIdentifier(data.getId()).setTitle(data.getTitle()).setContentMetadata(new ContentMetadata()
                .setPrice(data.getPrice(), CurrencyType.USD).setQuantity(1.0).setProductName(data.getTitle())
                .addCustomMetadata("product_type" , data.getProductType()).addCustomMetadata("app_language" , MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()))
                .addCustomMetadata("product_transaction_id" , data.getTransactionId()).addCustomMetadata("user_id" , ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : null)
        .setContentSchema(BranchContentSchema.COMMERCE_PRODUCT));
        // The standard PURCHASE event repeats the item price as revenue and uses the transaction
        // id as its description.
        new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE).setCurrency(CurrencyType.USD).setRevenue(data.getPrice())
                .setDescription(data.getTransactionId())
                .addContentItems(buo)
                .logEvent(MyUtility.getContext());
    }

    public static void logBranchCustomEvent(String eventName, JSONObject params) {

        try {
            // A null params is replaced by an empty object, so AppLanguage is always sent. A
            // non-null object passed by the caller gains the AppLanguage key.
            if(params == null)
                params = new JSONObject();
            params.put("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every key, including the AppLanguage just added, becomes a Branch custom property. Each
        // value is cast to String, so all values must be Strings.
        Iterator<String> iter = params.keys();
        BranchEvent branchEvent = new BranchEvent(eventName);
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                branchEvent.addCustomDataProperty(key , (String) params.get(key));
            } catch (JSONException e) {
                // A failed lookup is rethrown as unchecked, so neither backend receives the event.
                throw new RuntimeException(e);
            }
        }

        branchEvent.logEvent(MyUtility.appContext);

        // The bundle event carries only AppLanguage, not the custom params sent to Branch.
        Bundle bundle = new Bundle();
        bundle.putString("AppLanguage" , MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        MyUtility.analytics.logEvent(eventName, bundle);
    }

    public static void logFacebookPurchase(Activity activity, String storeId) {
        // The ninth entry of the store record is parsed as an int for the amount; a non-numeric
        // entry throws NumberFormatException. For example, "5" logs a purchase of 5 USD.
        String[] data = MyUtility.findPurchaseStore(activity,storeId);
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(BigDecimal.valueOf(Integer.parseInt(data[8])),
                Currency.getInstance("USD"));
    }

    public static void logVideoCallPurchase(Activity activity, VideoCallPackage vcp) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        // The package price is converted to BigDecimal as it is and always logged as USD.
        logger.logPurchase(BigDecimal.valueOf(vcp.price),
                Currency.getInstance("USD"));
    }

    public static void logVoicePurchase(Activity activity, VoicePackage vcp) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(BigDecimal.valueOf(vcp.price),
                Currency.getInstance("USD"));
    }

    public static void logItemPurchase(Activity activity, String storeId, String vcpTransactionId) {
        String[] data = MyUtility.findPurchaseStore(activity,storeId);
        // The event name is PURCHASE_PREFIX, an underscore and the store's currency, so a currency
        // X gives PREFIX_X. The vip_subscription store replaces this with the _TAMAYAZ suffix.
        String eventName = AnalyticEvents.PURCHASE_PREFIX+"_"+ MyUtility.getStoreCurrency(activity, storeId);
        if(storeId.equals(activity.getString(R.string.vip_subscription)))
            eventName = AnalyticEvents.PURCHASE_PREFIX+"_TAMAYAZ";
        Bundle params = new Bundle();
        // The value is the ninth entry of the store record parsed as an int, the same source that
        // logFacebookPurchase uses.
        params.putInt("value", Integer.parseInt(data[8]));
        params.putString("item_id", storeId);
        params.putString("currency", "USD");
        params.putString("transaction_id", vcpTransactionId);
        params.putString("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        MyUtility.analytics.logEvent(eventName, params);
    }

    public static void logPurchaseEvent(Activity activity, String storeId, String storeCurrency, String vcpTransactionId){
        // Logged under the fixed name "purchase"; both value and price come from the same store
        // entry, and quantity is always 1.
        String[] data = MyUtility.findPurchaseStore(activity,storeId);
         /*predefined event*/
        Bundle params = new Bundle();
        params.putInt("value", Integer.parseInt(data[8]));
        params.putString("item_id", storeId);
        params.putString("currency", "USD");
        if(ParseUser.getCurrentUser() != null)
            params.putString("user_id",ParseUser.getCurrentUser().getObjectId());
        // The item name comes from PurchaseStoreActivity.getAnalyticsValue for this store id.
        params.putString("item_name", PurchaseStoreActivity.getAnalyticsValue(activity, storeId));
        params.putInt("price", Integer.parseInt(data[8]));
        params.putInt("quantity", 1);
        params.putString("product_type", AnalyticEvents.PRODUCT_TYPE);
        params.putString("transaction_id", vcpTransactionId);
        params.putString("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        MyUtility.analytics.logEvent("purchase", params);
    }

    public static void logVideoCallEvent(String eventName, VideoCallPackage vcp, String transactionId, boolean success) {
        Bundle params = new Bundle();
        // On success, value is the price cast to int, so a price of 4.99 would log 4. Only events
        // named "purchase" also get the user and item fields. On failure, value is 0 and the item
        // fields are skipped.
        if(success) {
            params.putInt("value", (int) vcp.price);
            if(eventName.equals("purchase")) {
                if(ParseUser.getCurrentUser() != null)
                    params.putString("user_id", ParseUser.getCurrentUser().getObjectId());
                params.putString("product_type", AnalyticEvents.PRODUCT_TYPE);
                params.putString("item_name", vcp.name);
                params.putInt("price", (int) vcp.price);
                params.putInt("quantity", 1);
            }
        }else
            params.putInt("value", 0);
        // Item id, currency, transaction id and language are sent whether or not the purchase
        // succeeded.
        params.putString("item_id", vcp.productId);
        params.putString("currency", "USD");
        params.putString("transaction_id", transactionId);
        params.putString("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        MyUtility.analytics.logEvent(eventName, params);
    }

    /**
     * Mirrors logVideoCallEvent for voice packages, with the same success, failure and "purchase"
     * rules.
     */
    public static void logVoiceEvent(String eventName, VoicePackage vp, String transactionId, boolean success) {
        Bundle params = new Bundle();
        if(success){
            params.putInt("value", (int) vp.price);
            if(eventName.equals("purchase")) {
                if(ParseUser.getCurrentUser() != null)
                    params.putString("user_id", ParseUser.getCurrentUser().getObjectId());
                params.putString("product_type", AnalyticEvents.PRODUCT_TYPE);
                params.putString("item_name", vp.name);
                params.putInt("price", (int) vp.price);
                params.putInt("quantity", 1);
            }
        }else
            params.putInt("value", 0);
        params.putString("item_id", vp.productId);
        params.putString("currency", "USD");
        params.putString("transaction_id", transactionId);
        params.putString("AppLanguage", MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        MyUtility.analytics.logEvent(eventName, params);
    }
}
