package com.zentenia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Copies the asset tree "sd" to &lt;external files dir&gt;/assets/sd in the background. The result is
 * true when every file was copied, false when a copy failed.
 */
public class CopyAssetsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public CopyAssetsAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            AssetsUtils.copyAssets(context.getAssets(), "sd",
                    new File(context.getExternalFilesDir(null), "assets/sd"));
            return true;
        } catch (IOException e) {
            Log.e("AssetsUtils", "copy failed", e);
            return false;
        }
    }
}
