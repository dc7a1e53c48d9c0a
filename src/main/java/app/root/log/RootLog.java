package app.root.log;

import android.util.Log;

/**
 * Log of the root checks.
 */
public final class RootLog {
    public static final String TAG = "RootDetector";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }
}
