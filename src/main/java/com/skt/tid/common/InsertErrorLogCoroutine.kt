/*
 * Stores one serialized error report and, once a row is actually inserted, starts a background
 * send cycle.
 */
package com.skt.tid.common

internal suspend fun insertErrorLogCoroutine(events: TidAppEvents, errorString: String) {

    val errorLogManager = events.errorLogManager
    val affectedRows = errorLogManager.insertErrorLog(errorString)

    if(affectedRows > 0) {
        events.sendLogSilently()
    }

}
