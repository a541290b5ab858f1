// Stand-in for the Play Billing library, written for this project: no network, nothing fetched.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing client that answers unpaid on the main thread: it offers every asked product, takes no
 * payment and owns only the purchases a test adds with addOwnedPurchaseForTest.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final BillingResult RESULT_OK = new BillingResult(BillingResponseCode.OK);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: makes a PURCHASED, unacknowledged purchase of productId owned. */
    public static void addOwnedPurchaseForTest(String productId) {
        ownedPurchases.add(new Purchase(productId));
    }

    /** For tests only: forgets every owned purchase. */
    public static void clearOwnedPurchasesForTest() {
        ownedPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Owned purchases are never pending, so nothing changes. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(RESULT_OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (int index = 0; index < params.productList.size(); index++) {
            details.add(new ProductDetails());
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(RESULT_OK, details));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (int index = 0; index < ownedPurchases.size(); index++) {
            records.add(new PurchaseHistoryRecord());
        }
        mainHandler.post(() -> historyListener.onPurchaseHistoryResponse(RESULT_OK, records));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(RESULT_OK, purchases));
    }

    /** Takes no payment: the flow opens (OK) and the listener hears the user cancel it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return RESULT_OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(RESULT_OK));
    }
}
