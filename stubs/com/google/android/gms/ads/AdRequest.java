// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads;

/** A request for an ad; it carries nothing, as nothing is fetched. */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
