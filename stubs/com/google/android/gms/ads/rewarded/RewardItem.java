// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads.rewarded;

/** The reward granted by a rewarded ad; the app reads nothing from it. */
public class RewardItem {
}
