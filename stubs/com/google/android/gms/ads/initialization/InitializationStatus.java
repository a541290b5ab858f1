// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads.initialization;

/** Result of MobileAds.initialize; the app reads nothing from it. */
public class InitializationStatus {
}
