package puzzles.engine.utils;

import android.app.Activity;
import android.net.Uri;

/**
 * Stores picked images as files in one folder (see ImageLoadTask).
 */
public class ImageLoader {

    private final String folderPath;

    public ImageLoader(String folderPath) {
        this.folderPath = folderPath;
    }

    public void load(Activity activity, Uri uri, ImageLoadTask.OnCompleteListener listener) {
        listener.onStartLoad();
        new ImageLoadTask(activity, uri, folderPath, listener).execute();
    }
}
