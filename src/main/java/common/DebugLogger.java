/*
 * Static logging helper that forwards to AppLogger.debug. For an intent it also appends the extras
 * Bundle, because an Intent's own toString doesn't show the extras' values.
 */
package common;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.util.AppLogger;

/** Logs an object, and an intent with its extras. */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void log(String tag, Object value) {
        // An intent without extras takes the plain branch, like any other object.
        if (value instanceof Intent && ((Intent) value).getExtras() != null) {
            AppLogger.debug(tag, value + " " + ((Intent) value).getExtras());
        } else {
            AppLogger.debug(tag, value);
        }
    }
}
