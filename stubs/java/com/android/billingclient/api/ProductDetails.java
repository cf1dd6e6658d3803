// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api), written from
// the app's callers: a subscription has one base offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // One offer, its token built from the product id; Play supplies its own tokens and may
        // list several offers.
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails("offer-" + productId)) : null;
    }
}
