package common.app.util;

import android.util.Log;

/**
 * Writes caught exceptions and errors to the log, so that a failing screen part stays on screen.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
