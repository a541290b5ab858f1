/*
 * Copies a picked image into a folder as a JPEG. doInBackground reads the image bounds, picks a
 * power-of-two sample size, decodes, and writes the file under a date-based name, keeping any
 * failure text in error. onPostExecute then hands the listener either the path or that text on the
 * main thread.
 */
package puzzles.engine.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads an image URI through the ContentResolver in the background and stores it as a JPEG file in
 * a folder; the listener gets the file path or the error on the main thread.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, String> {

    public interface OnCompleteListener {
        void onStartLoad();

        void onBitmapReady(String path);

        void onBitmapLoadError(String url, boolean isForced, String message);
    }

    /**
     * Larger images are sampled down by powers of two until no side exceeds this.
     */
    private static final int MAX_SIDE = 2048;

    private final Context context;
    private final Uri uri;
    private final String folderPath;
    private final OnCompleteListener listener;
    /**
     * Set on the background thread just before doInBackground returns null, then read in
     * onPostExecute.
     */
    private String error;

    public ImageLoadTask(Context context, Uri uri, String folderPath, OnCompleteListener listener) {
        this.context = context;
        this.uri = uri;
        this.folderPath = folderPath;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            ContentResolver resolver = context.getContentResolver();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes it; the second opening
            // decodes the pixels.
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles until the longer side divided by the sample size is at most 2048: a
            // 5000×3000 image gets 4, decoding to about 1250×750.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A null bitmap means the data was not a decodable image.
            if (bitmap == null) {
                error = "Cannot decode image";
                return null;
            }
            // getDateFileName appends a counter for calls within one millisecond, so two loads do
            // not share a file name.
            String path = folderPath + "/" + Utils.getDateFileName() + ".jpg";
            try (OutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            bitmap.recycle();
            return path;
        } catch (IOException | SecurityException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            listener.onBitmapReady(path);
        } else {
            // isForced is always false from this task.
            listener.onBitmapLoadError(uri.toString(), false, error);
        }
    }
}
