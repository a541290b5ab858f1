// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads;

import android.content.Context;

/** Banner size in dp. */
public class AdSize {

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width with a plain 50 dp banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
