// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** An owned in-app purchase of one product; only BillingClient.addOwnedPurchaseForTest makes one. */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
