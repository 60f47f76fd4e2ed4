/*
 * Gzips a JSON error-log string and POSTs it to the stat domain's error-log endpoint, then reports
 * the outcome through a TransferLogsCallback. The suspend entry point runs the companion's
 * postErrorLog in the task's IO scope context. postErrorLog builds the connection, writes the
 * compressed body, reads the input or error stream, and maps a parsed success flag to onSuccess or
 * onFailure. I/O and response-parsing failures end in onFailure.
 */
package com.skt.tid.common.network

import android.content.Context

import androidx.annotation.Keep

import com.google.gson.Gson

import com.skt.tid.common.TidAppEvents
import com.skt.tid.common.TransferLogsCallback
import com.skt.tid.common.utils.CommonUtils
import com.skt.tid.common.utils.LogLevel
import com.skt.tid.common.utils.Logger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException

private const val TAG = "_SSOCommon_"

/**
 * Sends one batch of stored error logs; TidAppEvents checks the network and launches it on scope.
 */
internal suspend fun loggerTransferCoroutine(task: LoggerTransferTask, errorString: String, callback: TransferLogsCallback) {
    // Only the scope's context is borrowed here, so the blocking HTTP work runs on Dispatchers.IO
    // while the caller suspends.
    withContext(task.scope.coroutineContext) {
        LoggerTransferTask.postErrorLog(errorString, callback)
    }
}

class LoggerTransferTask(val context: Context) {

    val scope = CoroutineScope(Dispatchers.IO)

    companion object {

        // 15 seconds, or 15000 ms, used for both the connect and read timeouts.
        private val timeoutMillis = TimeUnit.SECONDS.toMillis(15).toInt()

        private fun gzipCompress(bytes: ByteArray): ByteArray {
            return ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gos ->
                    gos.write(bytes)
                    gos.flush()
                }
                // Read only after the inner use block has closed the gzip stream, since closing
                // writes the gzip trailer; reading earlier would give a truncated body.
                baos.toByteArray()
            }
        }

        @JvmStatic
        fun postErrorLog(errorString: String, callback: TransferLogsCallback) {
            // A blank string sends nothing and never calls the callback.
            if (!errorString.isBlank()) {
                var stream: InputStream? = null
                try {
                    val endpoint = "${TidAppEvents.statDomain.domainName()}/sdk/api/v10/sdk-error-log"

                    Logger.log(LogLevel.DEBUG, TAG, "requestURL:$endpoint")
                    val connection: HttpURLConnection = URL(endpoint).openConnection() as HttpURLConnection
                    connection.connectTimeout = timeoutMillis
                    connection.readTimeout = timeoutMillis
                    connection.requestMethod = "POST"
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json; charset=utf-8")
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is gzipped, so this header tells the server to inflate it before
                    // parsing the JSON.
                    connection.setRequestProperty("content-encoding", "gzip")
                    connection.useCaches = false
                    connection.doOutput = true

                    Logger.log(LogLevel.DEBUG, TAG, "requestData:$errorString")
                    val bytes = errorString.toByteArray(Charsets.UTF_8)
                    val compressed = gzipCompress(bytes)
                    connection.run {
                        // Fixed-length mode sends the exact compressed size as Content-Length and
                        // must be set before the output stream is opened.
                        setFixedLengthStreamingMode(compressed.size)
                        var output: OutputStream? = null
                        try {
                            output = connection.outputStream
                            output.write(compressed)
                            output.flush()
                        } finally {
                            // a failing close does not abort the request
                            try {
                                output?.close()
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // A 2xx status reads the normal body; any other status reads the error body,
                    // so a server failure message still reaches the parser.
                    stream = if (connection.responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    // A null read becomes an empty string, which fails parsing below and leads to
                    // onFailure.
                    val response = CommonUtils.readString(stream) ?: ""
                    Logger.log(LogLevel.DEBUG, TAG, "response:$response")

                    try {
                        val responseData = Gson().fromJson(response, ResponseData::class.java)
                        if (responseData.success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure()
                        }
                    } catch (e: Exception) {
                        // Any parse or callback exception is wrapped as IOException so the outer
                        // catch turns it into onFailure.
                        throw IOException(e)
                    }
                } catch (ignore: IOException) {
                    callback.onFailure()
                } catch (ignore: JSONException) {
                    callback.onFailure()
                } finally {
                    // Runs on success and failure alike, so the response stream is closed on every
                    // path that opened it.
                    CommonUtils.closeQuietly(stream)
                }
            }
        }
    }

    /**
     * Kept for Gson, which fills the success field by reflection from the response JSON.
     */
    @Keep
    private data class ResponseData(val success: Boolean)
}
