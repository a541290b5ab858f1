// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

/** History entry of an owned purchase; the app reads nothing from it. */
public class PurchaseHistoryRecord {
}
