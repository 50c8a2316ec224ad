// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (the
// library is not served). purchases is null when a billing flow ends without a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
