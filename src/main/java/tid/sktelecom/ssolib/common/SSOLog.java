/*
 * Sends the SDK's logging through android.util.Log. Debug output appears only while
 * DefaultConstants.debugEnabled is true, while info, warn and error always log. The log, logError
 * and logException helpers just forward to debug or error.
 */
package tid.sktelecom.ssolib.common;

import android.util.Log;

/** The SDK's log, under one tag; debug lines only while DefaultConstants.debugEnabled is set. */
public final class SSOLog {
    private static final String TAG = "SSOLib";

    private SSOLog() {
    }

    public static String getTag() {
        return TAG;
    }

    public static void debug(String... messages) {
        if (DefaultConstants.debugEnabled) {
            // The parts are joined with single spaces, e.g. debug("sync", "pkg", "true") logs
            // "sync pkg true".
            Log.d(TAG, String.join(" ", messages));
        }
    }

    public static void debugWithTag(String tag, String message) {
        if (DefaultConstants.debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void info(String message) {
        // String.valueOf turns a null message into the text "null", as android.util.Log rejects a
        // null message.
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String... messages) {
        Log.w(TAG, String.join(" ", messages));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void errorWithTag(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void log(String message) {
        debug(String.valueOf(message));
    }

    public static void logWithTag(String tag, String message) {
        debugWithTag(tag, String.valueOf(message));
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logException(String message) {
        error(message);
    }
}
