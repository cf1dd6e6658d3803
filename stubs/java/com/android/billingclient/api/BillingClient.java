// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, 7.x API),
// written from the app's callers (MyBillingUtils, SubscribeActivity). There is no Play Store here:
// the connection is set up at once and product details are returned for every product asked (a
// subscription gets one offer), but the billing flow answers unpaid (USER_CANCELED, no purchases)
// unless a test's own call to setTestPurchasesApproved(true) approves it; an approved purchase is
// PURCHASED, not yet acknowledged, and owned for the rest of the process (queryPurchasesAsync).
// Every answer is posted on the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks; Play Billing's build throws IllegalArgumentException unless
         * enablePendingPurchases was called, and here that call is ignored.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static boolean purchasesApproved = false;
    /** Purchases approved in this process: what Play would list as owned. */
    private static final List<Purchase> OWNED = new ArrayList<>();

    /** Test hook: true makes the billing flow buy the product; false (the default) cancels it. */
    public static void setTestPurchasesApproved(boolean approved) {
        purchasesApproved = approved;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike Play Billing, which
     * binds to the Play Store service and can fail to connect or lose the connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /**
     * OK for any feature string, where Play Billing can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList())
            details.add(new ProductDetails(p.getProductId(), p.getProductType()));
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is bought and its offer token is never read; an empty list throws
        // here.
        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        main.post(() -> {
            if (listener == null) return;
            if (!purchasesApproved) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Purchase canceled"), null);
                return;
            }
            synchronized (OWNED) {
                for (Purchase owned : OWNED)
                    if (owned.getProducts().contains(product.getProductId())) {
                        listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
                        return;
                    }
                Purchase purchase = new Purchase(product.getProductId(), product.getProductType(),
                        "GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
                OWNED.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
        // Returned at once, before the posted purchase answer; Play Billing shows its purchase
        // screen instead.
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (OWNED) {
            for (Purchase p : OWNED) if (p.productType.equals(params.getProductType())) purchases.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (OWNED) {
            for (Purchase p : OWNED)
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
        }
        final int answer = code;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(answer, "")));
    }
}
