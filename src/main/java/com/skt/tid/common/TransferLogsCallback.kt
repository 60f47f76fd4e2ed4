/*
 * Finishes one error-log send. On success the sent rows are deleted through ErrorLogManager and
 * its 1 or 0 result is passed on. On failure the rows are kept and 0 is reported.
 */
package com.skt.tid.common

import com.skt.tid.common.callback.DeleteLogsCallback
import com.skt.tid.common.data.ConvertData

/**
 * The outcome of one error-log transfer: sent logs are deleted locally (the delete result goes to
 * callback); a failed send keeps them and reports 0.
 */
class TransferLogsCallback(
    private val events: TidAppEvents,
    private val errorList: ConvertData,
    private val callback: DeleteLogsCallback
) {
    fun onSuccess() {
        // A null id list becomes an empty one, which deletes nothing and so reports 0.
        events.errorLogManager.deleteErrorLogsByList(errorList.id.orEmpty(), callback)
    }

    fun onFailure() {
        callback.onResult(0)
    }
}
