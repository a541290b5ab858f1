// Stand-in for the Google Mobile Ads SDK, written for this project: no network, nothing fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Banner view: empty until loadAd, then a flat gray area of its ad size. */
public class AdView extends View {

    private AdSize adSize;
    private AdSize loadedSize;

    public AdView(Context context) {
        super(context);
    }

    /** Nothing is fetched, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        loadedSize = adSize;
        setBackgroundColor(Color.LTGRAY);
        requestLayout();
    }

    /** Nothing was fetched, so there is nothing to release. */
    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(loadedSize == null ? 0 : Math.round(loadedSize.width * density),
                loadedSize == null ? 0 : Math.round(loadedSize.height * density));
    }
}
