// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads.initialization;

/** Hears that MobileAds.initialize has finished. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
