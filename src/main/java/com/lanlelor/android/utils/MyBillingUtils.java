/*
 * Wraps one BillingClient per purchase screen and starts connecting it as soon as it is
 * constructed. The connection outcome is recorded in billingAvailable and hasAccount and then
 * forwarded to the caller's state listener. Queried and newly made purchases both reach the same
 * PurchasesUpdatedListener, so the screen handles them in one place. Queries and purchase flows
 * need the connection to be set up first, so callers wait for onBillingSetupFinished.
 */
package com.lanlelor.android.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Play Billing connection of a purchase screen. Purchases (new and queried owned ones) go to the
 * screen's PurchasesUpdatedListener; the connection result goes to its state listener.
 */
public class MyBillingUtils {

    private final Activity activity;
    private final PurchasesUpdatedListener purchasesListener;
    private BillingClient billingClient;
    /**
     * True only after setup finished with response code OK; set back to false on disconnection.
     */
    public boolean billingAvailable = false;
    /**
     * Set together with billingAvailable when setup finishes but, unlike it, not cleared on
     * disconnection.
     */
    public boolean hasAccount = false;

    public MyBillingUtils(Activity activity, PurchasesUpdatedListener purchasesListener, final BillingClientStateListener stateListener) {
        this.activity = activity;
        this.purchasesListener = purchasesListener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();
        // The inner listener updates the flags before it forwards the result, so the caller's
        // listener already sees the new values. A null stateListener is allowed: the flags are
        // still kept.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingAvailable = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                hasAccount = billingAvailable;
                if (stateListener != null) stateListener.onBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingAvailable = false;
                if (stateListener != null) stateListener.onBillingServiceDisconnected();
            }
        });
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void queryPurchases(String productType) {
        // Owned purchases of the given type are passed to the screen's purchase listener as if
        // they had just been bought, so restoring and buying share one code path.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> purchasesListener.onPurchasesUpdated(billingResult, purchases));
    }

    public void queryProductDetails(List<QueryProductDetailsParams.Product> products, ProductDetailsResponseListener listener) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public BillingResult launchPurchaseFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // Subscriptions carry offer details and need an offer token, and the first offer is used.
        // One-time products have no offer details, so no token is set.
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            params.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build();
        // Opens the Play purchase sheet over the activity. The returned result only tells whether
        // the flow started; the purchase itself arrives at the purchase listener.
        return billingClient.launchBillingFlow(activity, flowParams);
    }
}
