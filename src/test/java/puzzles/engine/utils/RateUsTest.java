/*
 * Launches the app repeatedly through new hosts and expects the rate dialog only on the tenth
 * gallery start. It then checks what each of the dialog's four buttons leaves in the "rated" flag
 * and the "rate_condition" counter. click reports both values as one string, e.g. "true 7". A
 * second test drives RateUs' like, feedback and unlock dialogs directly and checks the dialog,
 * toast or callback each Yes button gives.
 */
package puzzles.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;

import com.fentefen.games.puzzles.offline.AppHost;
import com.fentefen.games.puzzles.offline.R;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.zentenia.util.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import puzzles.engine.GalleryActivity;
import puzzles.engine.PhotoPickerTest;

/** The gallery's rate prompt on its 10th start; RateUs' dialogs keep the "rated" and "rate_condition" rules. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {
    /**
     * Replaced on every start, so each start is a fresh launch.
     */
    private AppHost host;
    private GalleryActivity gallery;

    /** Starts the app anew; answers the rate dialog shown, if any. */
    private Dialog start() {
        host = new AppHost();
        host.launch();
        gallery = host.waitFor(GalleryActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog from an earlier start may still be the latest one, so only one that is showing
        // counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the dialog's button; answers "rated" and the counter. */
    private String click(Dialog dialog, String button) {
        dialog.findViewById(host.id(button)).performClick();
        host.step();
        // Reads both settings after the click has been handled, in the form "rated counter".
        return SettingsHelper.getBoolean(gallery, "rated", false) + " " + SettingsHelper.getInt(gallery, "rate_condition", 0);
    }

    @Test
    public void galleryAsksOnItsTenthStartAndTheRateButtonsKeepTheRules() throws Exception {
        for (int i = 1; i < 10; i++) assertEquals(null, start());
        Dialog rate = start();
        assertTrue(AppHost.texts(rate.getWindow().getDecorView()).contains(gallery.getString(R.string.rateTitle)));
        System.out.println(AppHost.screenshot(rate.getWindow().getDecorView(), "rate-dialog").getAbsolutePath());
        String[] buttons = {"btnRateUsLater", "btnClose", "btnRateUsNo", "btnRateUsYes"};
        // Later and Close reset the counter from 7 to 0 and leave rated false. No and Yes set
        // rated true and keep the counter at 7.
        String[] after = {"false 0", "false 0", "true 7", "true 7"};
        for (int i = 0; i < 4; i++) {
            // Both values are reset before each button, so every row starts from "false 7".
            SettingsHelper.setBoolean(gallery, "rated", false);
            SettingsHelper.setInt(gallery, "rate_condition", 7);
            rate.show();
            assertEquals(buttons[i], after[i], click(rate, buttons[i]));
            assertFalse(rate.isShowing());
        }
        // Only Yes started an outside activity: the store link for this package.
        assertEquals(1, host.external.size());
        assertEquals("market://details?id=" + gallery.getPackageName(), host.external.get(0).getDataString());
        // Where no app opens the store link, Yes still counts as rated and closes the dialog.
        shadowOf(host.app).checkActivities(true);
        SettingsHelper.setBoolean(gallery, "rated", false);
        rate.show();
        assertEquals("true 7", click(rate, "btnRateUsYes"));
        assertFalse(rate.isShowing());
        shadowOf(host.app).checkActivities(false);
        SettingsHelper.setInt(gallery, "rate_condition", 20);
        // With rated true and the counter at 20, a fresh start shows no rate dialog.
        assertEquals(null, start());
    }

    @Test
    public void likeFeedbackAndUnlockDialogsDoWhatTheirButtonsSay() throws Exception {
        start();
        SettingsHelper.setInt(gallery, "rate_condition", 3);
        // At counter 3 the first call shows no dialog and the second does.
        RateUs.showLikeOurAppDialog(gallery);
        assertEquals(null, ShadowDialog.getLatestDialog());
        RateUs.showLikeOurAppDialog(gallery);
        Dialog like = ShadowDialog.getLatestDialog();
        click(like, "btnRateUsYes");
        // Yes in the like dialog opens another dialog with the text "Rate us".
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Rate us"));
        like.show();
        click(like, "btnRateUsNo");
        Dialog feedback = ShadowDialog.getLatestDialog();
        // Yes in the feedback dialog leaves rated true and the counter at 4.
        assertEquals("true 4", click(feedback, "btnRateUsYes"));
        assertEquals("Couldn't find an email app and account", ShadowToast.getTextOfLatestToast());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        // Registers an outside mailto handler. The feedback Yes then starts an intent carrying the
        // mailto: intent in EXTRA_INTENT.
        PhotoPickerTest.install(mail);
        feedback.show();
        click(feedback, "btnRateUsYes");
        assertEquals("mailto:", host.external.get(0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        RateUs.showWatchToUnlockDialog(gallery, "");
        click(ShadowDialog.getLatestDialog(), "btnRateUsYes");
        assertEquals(gallery.getString(R.string.no_ads), ShadowToast.getTextOfLatestToast());
        AtomicInteger ok = new AtomicInteger();
        // The hint dialog runs the callback on Yes both with a null ad and the flag true, and with
        // an ad and the flag false: two calls in all.
        RateUs.showWatchToUnlockHintDialog(gallery, null, true, R.drawable.ic_load, ok::incrementAndGet);
        click(ShadowDialog.getLatestDialog(), "btnRateUsYes");
        RateUs.showWatchToUnlockHintDialog(gallery, new RewardedAd(), false, R.drawable.ic_load, ok::incrementAndGet);
        click(ShadowDialog.getLatestDialog(), "btnRateUsYes");
        assertEquals(2, ok.get());
    }
}
