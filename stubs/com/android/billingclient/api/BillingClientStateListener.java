// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

/** Hears the connection's set-up result. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
