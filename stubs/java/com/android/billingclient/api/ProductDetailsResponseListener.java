// Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient.api), written from
// the app's callers.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
