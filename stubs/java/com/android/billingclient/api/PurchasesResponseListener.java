// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api), written from
// the app's callers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
