package puzzles.engine.utils;

import android.content.Context;

import com.zentenia.util.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: app folders under the external files dir and date-based file names.
 */
public class Utils {

    private static String lastDateName;
    private static int sameDateCount;

    /**
     * The folder under the app's external files dir, created if missing.
     */
    public static String getFolderPath(Context context, String folder) {
        File dir = new File(context.getExternalFilesDir(null), folder);
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getFullFileName(Context context, String folder, String extension) {
        return getFolderPath(context, folder) + "/" + getDateFileName() + "." + extension;
    }

    /**
     * yyyyMMdd_HHmmss_SSS of now; a second call within the same millisecond gets "_1", "_2"...
     */
    public static synchronized String getDateFileName() {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        if (name.equals(lastDateName)) {
            return name + "_" + (++sameDateCount);
        }
        lastDateName = name;
        sameDateCount = 0;
        return name;
    }

    public static void copy(File src, OutputStream out) throws IOException {
        AssetsUtils.copyFileSecurity(new FileInputStream(src), out);
    }
}
