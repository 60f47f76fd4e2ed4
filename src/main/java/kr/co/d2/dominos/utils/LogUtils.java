/*
 * Thin wrappers over Log.d with a fixed tag; debug joins title and message with no separator,
 * while logValue puts a space between them.
 */
package kr.co.d2.dominos.utils;

import android.util.Log;

/** Debug logging under one tag. */
public final class LogUtils {
    private static final String TAG = "Dominos";

    private LogUtils() {
    }

    public static void debug(String title, String message) {
        Log.d(TAG, title + message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logValue(String name, String value) {
        Log.d(TAG, name + " " + value);
    }
}
