// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

/** Response code of a billing call. */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
