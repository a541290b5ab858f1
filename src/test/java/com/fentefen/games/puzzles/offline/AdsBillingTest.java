/*
 * Runs the app under Robolectric through AppHost, from launch to a 2×2 game, and checks banners,
 * the held interstitial and the Remove Ads flow against what the billing client reports as owned.
 * The helpers wait for a screen's banner to be laid out with a size, tap Remove Ads, read the
 * saved remove_ads flag and read the interstitial field by reflection. That last lets a test tell
 * whether the held ad was replaced.
 */
package com.fentefen.games.puzzles.offline;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdView;
import com.zentenia.util.SettingsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import puzzles.engine.ChoosePuzzleCountActivity;
import puzzles.engine.GalleryActivity;
import puzzles.engine.GamePuzzleActivity;
import puzzles.engine.utils.AdsHelper;

/** Banners, the gallery's interstitial shown by the game, Remove Ads and the resume check. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {
    private final AppHost host = new AppHost();
    private final MyApplication app = (MyApplication) host.app;

    @Before
    public void setUp() throws Exception {
        BillingClient.clearOwnedPurchasesForTest();
        // The interstitial sits in a static field that outlives a test, so it is emptied to keep
        // one test's ad from reaching the next.
        AppHost.field(AdsHelper.class, "mInterstitialAd").set(null, null);
    }

    @Test
    public void bannersShowAndTheGameShowsTheGalleryInterstitial() throws Exception {
        GalleryActivity gallery = gallery();
        banner(gallery);
        host.until(AdsHelper::isReady);
        Object loaded = held();
        banner(play(gallery, true));
        assertNotNull(held());
        // Another object now held means the gallery's ad was given up on the way into the game and
        // a new one was loaded.
        assertNotSame(loaded, held());
    }

    @Test
    public void removeAdsStartsAnUnpaidPurchaseFlowOnGalleryAndGame() throws Exception {
        GalleryActivity gallery = gallery();
        host.until(() -> app.productDetailsInAppList != null && !app.productDetailsInAppList.isEmpty());
        PurchasesUpdatedListener own = (PurchasesUpdatedListener) AppHost.field(MyApplication.class, "purchasesUpdatedListener").get(app);
        List<Integer> answers = new ArrayList<>();
        // The app's own listener is wrapped so every response code is recorded and still reaches
        // the app.
        app.billingClient = BillingClient.newBuilder(app).setListener((result, purchases) -> {
            answers.add(result.getResponseCode());
            own.onPurchasesUpdated(result, purchases);
        }).build();
        unpaid(gallery);
        unpaid(play(gallery, true));
        // Exactly two answers, both cancels: each tap ran one flow, and it ended without a
        // purchase.
        assertEquals(List.of(BillingClient.BillingResponseCode.USER_CANCELED, BillingClient.BillingResponseCode.USER_CANCELED), answers);
    }

    @Test
    public void ownedRemoveAdsSetsTheFlagAndHidesAds() throws Exception {
        // Marked as owned before launch, so the app's purchase check finds it.
        BillingClient.addOwnedPurchaseForTest("remove_ads");
        GalleryActivity gallery = gallery();
        View button = gallery.findViewById(R.id.btnRemoveAds);
        host.until(() -> button.getVisibility() == View.GONE);
        assertTrue(removeAds());
        boolean[] acknowledged = {false};
        // Asks again for purchases; the callback runs on the next host step and shows whether the
        // app acknowledged the owned one.
        app.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(),
                (result, purchases) -> acknowledged[0] = purchases.get(0).isAcknowledged());
        host.step();
        assertTrue(acknowledged[0]);
        Object loaded = held();
        assertNotNull(loaded);
        GamePuzzleActivity game = play(gallery, false);
        // A zero height means the game's banner view exists but takes no space.
        assertEquals(0, ad(game).getHeight());
        assertEquals(View.GONE, game.findViewById(R.id.btnRemoveAds).getVisibility());
        // The interstitial held in the gallery stays the same object through the game, so it was
        // not replaced.
        assertSame(loaded, held());
    }

    @Test
    public void hiddenAdsAtStartAndTheResumeCheckClearsAStaleFlag() {
        // A flag left true with nothing owned: the gallery starts without a banner, then the
        // resume check shows the button again, clears the flag and leaves no interstitial ready.
        SettingsHelper.setBoolean(app, "remove_ads", true);
        GalleryActivity gallery = gallery();
        assertNull(ad(gallery));
        host.until(() -> gallery.findViewById(R.id.btnRemoveAds).getVisibility() == View.VISIBLE);
        assertFalse(removeAds());
        assertFalse(AdsHelper.isReady());
    }

    private GalleryActivity gallery() {
        host.launch();
        return host.waitFor(GalleryActivity.class);
    }

    /** From the gallery through the piece-count screen (its banner checked) to a 2×2 game. */
    private GamePuzzleActivity play(GalleryActivity gallery, boolean ads) {
        host.tile(gallery, 1).performClick();
        ChoosePuzzleCountActivity choose = host.waitFor(ChoosePuzzleCountActivity.class);
        if (ads) banner(choose);
        else assertEquals(0, ad(choose).getHeight());
        choose.findViewById(host.id("btnChoosePieces4")).performClick();
        return host.waitFor(GamePuzzleActivity.class);
    }

    private void unpaid(Activity screen) {
        screen.findViewById(R.id.btnRemoveAds).performClick();
        // One step runs the purchase flow to its cancel; the button, the false flag and the banner
        // must all remain.
        host.step();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRemoveAds).getVisibility());
        assertFalse(removeAds());
        banner(screen);
    }

    /** The banner in the screen's adViewContainer once laid out, null if none was added. */
    private AdView ad(Activity screen) {
        ViewGroup box = screen.findViewById(R.id.adViewContainer);
        host.until(box::isLaidOut);
        return box.getChildCount() == 0 ? null : (AdView) box.getChildAt(0);
    }

    private void banner(Activity screen) {
        AdView ad = ad(screen);
        assertNotNull(ad);
        // Shown means laid out with both width and height above zero.
        host.until(() -> ad.getWidth() > 0 && ad.getHeight() > 0);
    }

    private boolean removeAds() {
        return SettingsHelper.getBoolean(app, "remove_ads", false);
    }

    private static Object held() throws Exception {
        return AppHost.field(AdsHelper.class, "mInterstitialAd").get(null);
    }
}
