/*
 * Shows modal dialogs for a rate-the-app flow, an email feedback form and rewarded-ad unlock
 * prompts, keeping the rating state in SettingsHelper under a boolean "rated" and an int counter
 * "rate_condition". showLikeOurAppDialog is the entry to the rating flow. It counts calls until
 * showRate allows it, then opens the rate dialog on Yes or the feedback dialog on No. In those
 * dialogs, rating or declining sets "rated" to true, which stops all later prompts. Later, close
 * and back reset the counter, so counting starts again, and the back key in any of those dialogs
 * also finishes the host activity.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentefen.games.puzzles.offline.R;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.zentenia.util.SettingsHelper;

public class RateUs {

    /**
     * Loads the .ttf asset first and asks for the .otf only when TypefaceManager returns null, so
     * the result is whatever the second lookup yields if the first fails.
     */
    private static Typeface getFont(Context context) {
        Typeface typeface = TypefaceManager.createFromAsset(context.getAssets(), "fonts/dialog_font.ttf");
        if (typeface == null)
            typeface = TypefaceManager.createFromAsset(context.getAssets(), "fonts/dialog_font.otf");

        return typeface;
    }

    /**
     * Every exit (Yes, No, close, back) only closes the dialog; Yes shows the no_ads toast first.
     */
    public static void showWatchToUnlockDialog(final Activity activity, String businessName){
        final Dialog dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
        // On a Dialog, requestWindowFeature must run before setContentView, because Android
        // rejects feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close it, but the back key still cancels, which reaches the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rateus_watch_to_unlock);

        ((TextView)dialog.findViewById(R.id.tvTitle)).setTypeface(getFont(activity));
        ((TextView)dialog.findViewById(R.id.tvSubTitle)).setTypeface(getFont(activity));

        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, R.string.no_ads, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * resId is the image shown in ivGlue, and okRunnable is the unlock action. It may be null, in
     * which case every path simply skips it.
     */
    public static void showWatchToUnlockHintDialog( final Activity activity, final RewardedAd rewardedAd, final boolean isAdsHidden, int resId, final Runnable okRunnable){
        final Dialog dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rateus_watch_to_unlock_hint);

        ((TextView)dialog.findViewById(R.id.tvTitle)).setTypeface(getFont(activity));
        ((ImageView)dialog.findViewById(R.id.ivGlue)).setImageResource(resId);

        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three outcomes: if ads are hidden, the unlock runs at once; if an ad is loaded,
                // it is shown and the unlock runs only when the user earns the reward; if no ad is
                // loaded, a toast appears and nothing unlocks.
                if(!isAdsHidden) {
                    if(rewardedAd != null) {
                        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                if(okRunnable != null)
                                    okRunnable.run();
                            }
                        });
                    }
                    else
                        Toast.makeText(activity, R.string.no_ads, Toast.LENGTH_LONG).show();
                }
                else {
                    if(okRunnable != null)
                        okRunnable.run();
                }

                // Runs right after rewardedAd.show returns, long before any reward arrives, so
                // okRunnable later runs with this dialog already gone.
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Each call either counts or shows, never both. From a counter of 0, calls one to four raise
     * it to 1, 2, 3 and 4 and return; call five sees 4 >= 4 and shows the dialog without changing
     * the counter.
     */
    public static void showLikeOurAppDialog(final Activity activity){
        if(!showRate(activity)){
            updateRateCondition(activity);
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rateus_likeourapp_dialog);

        ((TextView) dialog.findViewById(R.id.tvTitle)).setTypeface(getFont(activity));
        ((TextView) dialog.findViewById(R.id.tvSubTitle)).setTypeface(getFont(activity));

        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the follow-up dialog first; it is a separate Dialog, so dismissing this
                // one does not affect it.
                showFeedbackDialog(activity);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog(activity);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves the user unrated and zeroes the counter, so four more calls are
                // needed before the next prompt.
                SettingsHelper.setBoolean(activity, "rated", false);
                resetRateCondition(activity);
                dialog.dismiss();
            }
        });

        // Back key applies the same reset as close and also finishes the host activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                SettingsHelper.setBoolean(activity, "rated", false);
                resetRateCondition(activity);
                activity.finish();
            }
        });

        dialog.show();
    }

    /**
     * Convenience wrapper that builds the rate dialog and shows it at once.
     */
    public static void showRateDialog(final Activity activity){
        createRateDialog(activity).show();
    }

    /**
     * Returns the dialog unshown, so a caller can adjust or show it itself.
     */
    public static Dialog createRateDialog(final Activity activity){
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rateus_rate_dialog);

        ((TextView) dialog.findViewById(R.id.tvTitle)).setTypeface(getFont(activity));
        ((TextView) dialog.findViewById(R.id.tvSubTitle)).setTypeface(getFont(activity));

        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored before the store intent is launched, so the prompt stays off even if no
                // activity can open the link.
                SettingsHelper.setBoolean(activity, "rated", true);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is the rateUrlPrefix string with the package name appended and no
                // separator, so the prefix must already end where the package name belongs.
                intent.setData(Uri.parse(activity.getString(R.string.rateUrlPrefix)+activity.getPackageName()));
                try {
                    // A missing handler is caught, so the tap still reaches dismiss below instead
                    // of crashing.
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens the store link; the dialog still closes.
                }

                dialog.dismiss();

            }
        });
        // Declining also sets "rated" to true, which silences future prompts exactly as rating
        // does.
        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingsHelper.setBoolean(activity, "rated", true);
                dialog.dismiss();

            }
        });
        // "Later" keeps the user unrated and restarts the count from zero.
        dialog.findViewById(R.id.btnRateUsLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.setBoolean(activity, "rated", false);
                resetRateCondition(activity);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.setBoolean(activity, "rated", false);
                resetRateCondition(activity);
                dialog.dismiss();
            }
        });

        // Unlike the buttons, the back key also finishes the host activity after resetting the
        // counter.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                SettingsHelper.setBoolean(activity, "rated", false);
                resetRateCondition(activity);
                activity.finish();
            }
        });

        return dialog;

    }

    /**
     * Every exit here sets "rated" to true, so after the feedback dialog the rating prompt never
     * appears again.
     */
    public static void showFeedbackDialog(final Activity activity){
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rateus_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.rateus_sendfeedback);

        ((TextView)dialog.findViewById(R.id.tvTitle)).setTypeface(getFont(activity));
        ((TextView) dialog.findViewById(R.id.tvSubTitle)).setTypeface(getFont(activity));

        dialog.findViewById(R.id.btnRateUsYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingsHelper.setBoolean(activity, "rated", true);

                // ACTION_SENDTO with a bare mailto URI targets only email handlers. The recipient
                // is built as "name <address>" from two string resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO)
                        .setData(new Uri.Builder().scheme("mailto").build())
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.developer_name ) + " <"+ activity.getString(R.string.mail_adress) + ">"})
                        .putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                        .putExtra(Intent.EXTRA_TEXT, "");

                // Need to resolve to an Activity that handles email
                final ComponentName emailReceiver = emailIntent.resolveActivity(activity.getPackageManager());
                // A resolved handler equal to this component counts the same as no handler at all.
                final ComponentName fallbackReceiver = ComponentName.unflattenFromString(
                        "com.android.fallback/.Fallback");
                // When the chooser launches, the method returns here, so the dialog stays open
                // behind the chooser rather than being dismissed.
                if (emailReceiver != null && !emailReceiver.equals(fallbackReceiver)) {
                    try {
                        emailIntent = Intent.createChooser(emailIntent, "Send email with");
                        activity.startActivity(emailIntent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // handled below
                    }
                }

                // Reached when no email handler resolves, when only the fallback resolves, or when
                // starting the chooser throws.
                Toast.makeText(activity, "Couldn't find an email app and account", Toast.LENGTH_LONG).show();

                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnRateUsNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingsHelper.setBoolean(activity, "rated", true);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.setBoolean(activity, "rated", true);
                dialog.dismiss();
            }
        });

        // The back key marks the user rated and finishes the host activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                SettingsHelper.setBoolean(activity, "rated", true);
                activity.finish();
            }
        });

        dialog.show();
    }

    /**
     * Uses a fixed threshold of 4. Once "rated" is true it returns false whatever the counter
     * holds.
     */
    public static boolean showRate(Context context){
        if (!SettingsHelper.getBoolean(context, "rated", false))
            return isRateCondition(context, 4);

        return false;
    }

    /**
     * Same check with a caller-chosen threshold; for example, a condition of 2 passes once the
     * counter reaches 2.
     */
    public static boolean showRate(Context context, int condition){
        if (!SettingsHelper.getBoolean(context, "rated", false))
            return isRateCondition(context, condition);

        return false;
    }

    /**
     * An unset counter reads as 0, so a cond of 0 or less is always met.
     */
    public static boolean isRateCondition(Context context, int cond){
        return SettingsHelper.getInt(context, "rate_condition", 0)>=cond;
    }

    /**
     * Reads the stored counter, with 0 when absent, adds one and writes it back.
     */
    public static void updateRateCondition(Context context) {
        SettingsHelper.setInt(context, "rate_condition", SettingsHelper.getInt(context, "rate_condition", 0) + 1);
    }

    /**
     * Sets the counter back to 0, so showRate with the default threshold needs four more
     * increments before it returns true.
     */
    public static void resetRateCondition(Context context) {
        SettingsHelper.setInt(context, "rate_condition", 0);
    }
}
