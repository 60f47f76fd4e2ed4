/*
 * Writes to logcat through android.util.Log, and only while logEnabled is true.
 */
package com.skt.tid.common.utils

import android.util.Log

/** Logging of the error-report code, on only when the app enables the SDK log. */
object Logger {
    var logEnabled: Boolean = false

    fun log(level: LogLevel, tag: String, msg: String?) {
        if (!logEnabled) return
        when (level) {
            // A null message is written as the text "null".
            LogLevel.DEBUG -> Log.d(tag, msg.toString())
            LogLevel.ERROR -> Log.e(tag, msg.toString())
        }
    }
}
