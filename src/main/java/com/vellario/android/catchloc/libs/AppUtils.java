/*
 * Package-private static helpers: resource lookup by name within the app's own package, and the
 * alarm that restarts WakeUpActivity. restartAlarm reads the interval stored in "mypref". The
 * PendingIntent always has the same request code and target, so each call replaces the previous
 * alarm instead of adding another.
 */
package com.vellario.android.catchloc.libs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The library's helpers that WakeUpActivity needs: its resources by name, and the wake-up alarm
 * that brings WakeUpActivity back after the location interval the library keeps.
 */
final class AppUtils {

    /** The interval when none is stored, as CatchLocApi uses for an interval of 0 minutes. */
    private static final long DEFAULT_INTERVAL_MS = 10000;

    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private AppUtils() {
    }

    /** Prepares the library's state before a screen runs; the alarm and resources need nothing more. */
    static void init() {
    }

    /** A resource of the app by type and name ("layout", "catchloclibs_main"), 0 when there is none. */
    static int getResourceId(Context context, String type, String name) {
        // The lookup happens by name at runtime, so a renamed resource silently gives 0 instead of
        // failing the build.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Replaces the wake-up alarm: after SETTING_LOCATION_INTERVAL (ms, in "mypref") WakeUpActivity
     * starts with TYPE WAKEUP_OFF, which arms it again.
     */
    static void restartAlarm(Context context) {
        // A value stored under this key with a type other than long makes getLong throw
        // ClassCastException. A stored 60000 fires the alarm one minute after the call.
        long interval = context.getSharedPreferences("mypref", Activity.MODE_PRIVATE)
                .getLong("SETTING_LOCATION_INTERVAL", DEFAULT_INTERVAL_MS);
        Intent wakeUp = new Intent(context, WakeUpActivity.class)
                .putExtra("TYPE", "WAKEUP_OFF")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT rewrites the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent operation = PendingIntent.getActivity(context, 0, wakeUp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(operation);
        // RTC_WAKEUP wakes the device. set is inexact from API 19 on, so delivery can come later
        // than the interval.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, operation);
    }
}
