/*
 * Keeps one loaded interstitial ad in a static field and shows it only when a stored counter
 * reaches a limit. loadInterstitial must run first: it sets the limit and fills the field when
 * loading succeeds. Each show call counts a request and shows the ad only when the counter has
 * reached the limit. Once shown, the ad is cleared and the next one loads with the same limit and
 * unit id.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zentenia.util.SettingsHelper;

public class AdsHelper extends AdListener {

    /**
     * Null until a load succeeds; set back to null when a load fails or the ad is shown.
     */
    private static InterstitialAd mInterstitialAd = null;
    
    /**
     * Threshold used by show, set by the latest loadInterstitial call.
     */
    private static int mMaxCounter;
    private final static String BANNER_COUNTER = "banner counter";

    public static void loadInterstitial(Context context, int maxCounter, String unitId) {
        AdsHelper.mMaxCounter = maxCounter;

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, unitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });

    }

    private static void upCounter(Context activity, String key) {
        // Reads the stored value, starting at 0 if none exists, and writes it back increased by
        // one.
        SettingsHelper.setInt(activity, key, SettingsHelper.getInt(activity, key, 0) + 1);
    }

    public static boolean isReady() {
        return mInterstitialAd != null;
    }

    public static boolean show(Activity activity, String id) {
        // Counts the request even when no ad is loaded. Example with a limit of 3: calls one and
        // two return false, and the third shows the ad and resets the counter to 0; if no ad is
        // loaded at that point, the counter keeps rising and the next call that finds an ad shows
        // it.
        upCounter(activity, BANNER_COUNTER);

        if (mInterstitialAd != null) {
            int counter = SettingsHelper.getInt(activity, BANNER_COUNTER, 0);
            if (counter >= mMaxCounter) {
                SettingsHelper.setInt(activity, BANNER_COUNTER, 0);
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the field makes isReady false until the reload started here
                        // completes.
                        mInterstitialAd = null;
                        loadInterstitial(activity, mMaxCounter, id);
                        Log.d("TAG", "The ad was shown.");
                    }
                });
                mInterstitialAd.show(activity);
                // True means that showing was requested, not that the ad actually appeared.
                return true;
            }

        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
        return false;
    }
}
