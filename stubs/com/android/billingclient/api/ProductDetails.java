// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

/** Details of a product on offer; the app only counts them and hands one to the purchase flow. */
public class ProductDetails {
}
