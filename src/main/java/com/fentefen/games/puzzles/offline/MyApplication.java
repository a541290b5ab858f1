/*
 * Sets up Play Billing and mobile ads when the app process starts, and tracks whether the in-app
 * product "remove_ads" is owned. It stores the result as a boolean through SettingsHelper under
 * the key "remove_ads". onCreate calls runOnCreate, which builds the BillingClient once and, after
 * a successful connection, fetches the product details that buyInApp needs to launch a purchase.
 * Purchases reach handlePurchase either from the billing listener after a purchase flow or from
 * runOnResume, which re-checks owned purchases. Both paths notify the single registered
 * OnPurchaseUpdated callback. runOnResume needs billingClient to have been built by runOnCreate
 * first.
 */
package com.fentefen.games.puzzles.offline;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zentenia.util.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends MultiDexApplication {

    private Activity currentActivity;
    // Billing
    public BillingClient billingClient;
    /**
     * Receives the outcome of purchase flows started by buyInApp. Updates are handled only when
     * the response code is OK and the list is non-null, so a cancelled or failed flow changes
     * nothing.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purches) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purches != null) {
                for(Purchase purchase:purches) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    /**
     * Product id used both in the details query and when matching owned purchases; the settings
     * key written in handlePurchase and runOnResume is a separate literal with the same text.
     */
    private static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";

    /**
     * A purchase counts only in PURCHASED state, so a PENDING one neither sets the flag nor gets
     * acknowledged until a later update reports it as purchased. The flag is written and the
     * callback notified before the acknowledgement is sent, so the UI does not wait on that
     * network call.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SettingsHelper.setBoolean(this, "remove_ads", true);

            if(onPurchaseUpdated != null) {
                onPurchaseUpdated.update();
            }
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Only unacknowledged purchases are acknowledged, because Play Billing refunds
            // purchases that are never acknowledged; a purchase seen again from runOnResume is
            // already acknowledged and skips this.
            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    }
                };
                // The acknowledgement result is delivered to the listener above and has no effect
                // on the stored flag.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Holds one callback only; a new call replaces the previous one, and passing null stops
     * notifications.
     */
    public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
        this.onPurchaseUpdated = onPurchaseUpdated;
    }

    /**
     * The owned-purchases query is started inside the history callback, so it runs only after the
     * history query has answered, whatever that answer was.
     */
    public void runOnResume() {
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                PurchasesResponseListener inAppListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // Set to true if any PURCHASED purchase lists "remove_ads" among its
                        // products. For example, a single PENDING remove_ads purchase leaves it
                        // false.
                        boolean inAppExist = false;
                        for (int index = 0; index < purchases.size(); index++) {
                            Purchase purchase = purchases.get(index);
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                List<String> products = purchase.getProducts();
                                for (int productIndex = 0; productIndex < products.size(); productIndex++) {
                                    String productName = products.get(productIndex);
                                    if (REMOVE_ADS_PUCHASE_ID.equals(productName)) {
                                        inAppExist = true;
                                        handlePurchase(purchase);
                                    }
                                }
                            }
                        }
                        // This is where ads are turned back on. When no owned remove_ads purchase
                        // is returned, for example after a refund, the flag is written as false.
                        // When one is found, handlePurchase has already written true.
                        if (!inAppExist) {
                            SettingsHelper.setBoolean(MyApplication.this, "remove_ads", inAppExist);
                            Log.d("PURCHACES","inAppExist NOT exist");
                        } else {
                            Log.d("PURCHACES","inAppExist exist");
                        }
                        // Notifies in both branches so the UI refreshes even when nothing is
                        // owned. When a purchase was found, handlePurchase has already notified
                        // once, so the callback runs twice.
                        if(onPurchaseUpdated != null) {
                            onPurchaseUpdated.update();
                        }
                    }
                };
                billingClient.queryPurchasesAsync(params, inAppListener);
            }
        };
        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener);
    }

    /**
     * Filled by the details callback in queryPurchacesInApp; buyInApp reads only its first
     * element.
     */
    public List<ProductDetails> productDetailsInAppList;
    public List<ProductDetails> productDetailsSubsList;

    // Interfaces
    public interface OnPurchaseUpdated {
        public void update();
    }

    private OnPurchaseUpdated onPurchaseUpdated;

    /**
     * Once billingClient is set, later calls return at once, whether or not the first connection
     * succeeded.
     */
    public void runOnCreate() {
        if(billingClient != null) {
            return;
        }
        // The billing library requires enablePendingPurchases before build; it lets purchases
        // arrive as PENDING, which handlePurchase ignores until they become PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Product details are requested only after a successful setup. Otherwise
                // productDetailsInAppList stays null and buyInApp returns without doing anything.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchacesInApp();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Billing is started before the ads configuration, and neither waits for the other.
        runOnCreate();
        // The under-age-of-consent tag is applied globally before initialize, so every later ad
        // request carries it.
        RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder()
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                .build();
        MobileAds.setRequestConfiguration(configuration);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    /**
     * Requests details for the single remove_ads product. The answer arrives asynchronously and
     * replaces productDetailsInAppList.
     */
    public void queryPurchacesInApp() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS_PUCHASE_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
                // Assigned without checking the response code; an empty list from Play makes
                // buyInApp return early.
                productDetailsInAppList = productDetailsList;
                for(int index = 0; index < productDetailsList.size(); index++) {
                    ProductDetails pd = productDetailsList.get(index);
                }
            }
        };

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                listener
        );

    }
    /**
     * Launches the purchase flow for the first loaded product. The outcome reaches
     * purchasesUpdatedListener rather than this method.
     */
    public void buyInApp(Activity activity) {
        // The list is null until the details callback has run, and empty when Play returned no
        // product for the id.
        if(productDetailsInAppList == null || productDetailsInAppList.size() == 0) return;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsInAppList.get(0))
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        for(int index = 0; index < productDetailsInAppList.size(); index++) {
            ProductDetails pd = productDetailsInAppList.get(index);
        }
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
}
