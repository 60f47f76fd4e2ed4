/*
 * Receives the outcome of deleting stored error logs.
 */
package com.skt.tid.common.callback

/** 1 when every given log was deleted, 0 otherwise. */
fun interface DeleteLogsCallback {
    fun onResult(result: Int)
}
