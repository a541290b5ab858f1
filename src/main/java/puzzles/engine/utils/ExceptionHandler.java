package puzzles.engine.utils;

import android.util.Log;

/**
 * Reports a caught error to the log under the given tag (there is no crash service).
 */
public class ExceptionHandler {

    public ExceptionHandler(Throwable throwable, String tag) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
