/*
 * Sends every log call through write, which checks one global switch and puts FIDO_ before the
 * tag, so tag Auth is logged as FIDO_Auth. i and info do the same thing. error with a throwable
 * logs under FIDO_ERROR with the stack trace.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.util.Log;

/** Log output of the FIDO client, under one tag prefix. */
public final class AppLogger {
    private static final String PREFIX = "FIDO_";
    /**
     * Static and not synchronized. Logging is on until setEnabled(false) is called.
     */
    private static boolean enabled = true;

    private AppLogger() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void i(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void debug(String tag, Object message) {
        write(Log.DEBUG, tag, message);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void error(String message, Throwable throwable) {
        if (enabled) {
            Log.e(PREFIX + "ERROR", String.valueOf(message), throwable);
        }
    }

    public static void log(String message) {
        write(Log.DEBUG, "LOG", message);
    }

    private static void write(int priority, String tag, Object message) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null", because Log.println throws
            // on a null message.
            Log.println(priority, PREFIX + tag, String.valueOf(message));
        }
    }
}
