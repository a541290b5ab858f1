package puzzles.engine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.fentefen.games.puzzles.offline.R;

/**
 * Rate prompts by RateUs' rules for one activity, and retention reports, which only go to the log
 * (there is no analytics service).
 */
public class MarketingHelper {

    private final Activity activity;

    public MarketingHelper(Activity activity) {
        this.activity = activity;
    }

    public static void reportRetantion(Context context, String event) {
        Log.d("MarketingHelper", "retention: " + context.getClass().getSimpleName() + " " + event);
    }

    public void updateRateCondition() {
        RateUs.updateRateCondition(activity);
    }

    public boolean showRate(int condition) {
        return RateUs.showRate(activity, condition);
    }

    /**
     * RateUs' rate dialog with the given title; its rate button opens the store page of the
     * activity's own package. packageName is not used.
     */
    public Dialog createRateDialog(String title, String packageName) {
        Dialog dialog = RateUs.createRateDialog(activity);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
        return dialog;
    }
}
