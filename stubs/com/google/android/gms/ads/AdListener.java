// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads;

/** Base for listeners of ad events; the stand-in reports none. */
public abstract class AdListener {
}
