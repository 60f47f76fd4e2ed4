/*
 * Runs one send cycle: it reads the stored error batch and hands it to the transfer path when the
 * batch has ids. Otherwise it ends the cycle.
 */
package com.skt.tid.common

import com.skt.tid.common.utils.LogLevel
import com.skt.tid.common.utils.Logger

private const val TAG = "_SSOCommon_"

internal suspend fun sendStoredLogsCoroutine(events: TidAppEvents) {

    val errorLogManager = events.errorLogManager
    val errorList = errorLogManager.selectErrorLog()

    if (errorList != null && !errorList.id.isNullOrEmpty()) {
        Logger.log(LogLevel.DEBUG, TAG, "Total number of logs : ${errorList.id.size}")
        events.transferLogsToServer(errorList)

    } else {
        Logger.log(LogLevel.DEBUG, TAG, "No logs to send.")
        // Clearing the job here frees the single-cycle guard, so a later insert can start a new
        // cycle.
        events.destroySenderJob()
    }

}
