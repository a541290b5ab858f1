package puzzles.engine.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests and their results.
 */
public class PermissionUtils {

    /**
     * Runs granted at once when every permission is held; otherwise requests them, and the answer
     * comes to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable granted) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        granted.run();
    }

    /**
     * Does nothing unless forThisRequest. Then runs granted when all were granted, else refused
     * (if not null).
     */
    public static void onRequestPermissionsResult(boolean forThisRequest, int[] grantResults, Runnable granted, Runnable refused) {
        if (!forThisRequest) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            granted.run();
        } else if (refused != null) {
            refused.run();
        }
    }
}
