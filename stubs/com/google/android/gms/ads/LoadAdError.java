// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads;

/** Why an ad failed to load; the stand-in's ads always load. */
public class LoadAdError extends AdError {
}
