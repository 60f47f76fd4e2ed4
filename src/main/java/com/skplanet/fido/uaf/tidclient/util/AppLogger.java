package com.skplanet.fido.uaf.tidclient.util;

import android.util.Log;

/** Log output of the FIDO client, under one tag prefix. */
public final class AppLogger {
    private static final String PREFIX = "FIDO_";

    private AppLogger() {
    }

    public static void i(String tag, String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void debug(String tag, Object message) {
        Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void verbose(String tag, String message) {
        Log.v(PREFIX + tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(PREFIX + tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(PREFIX + "ERROR", String.valueOf(message), throwable);
    }

    public static void log(String message) {
        Log.d(PREFIX + "LOG", String.valueOf(message));
    }
}
