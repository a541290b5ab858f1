// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

import java.util.List;

/** Hears the outcome of a purchase flow; the list is null when nothing was bought. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
