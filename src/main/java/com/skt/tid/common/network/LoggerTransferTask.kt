package com.skt.tid.common.network

import G5.d_2
import G5.h_2

import I5.M_2
import I5.N_2
import I5.d0
import I5.g_2

import android.content.Context

import androidx.annotation.Keep

import com.google.gson.Gson

import callback.ResultCallback
import config.SdkConfig
import util.CommonUtils
import util.Logger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import org.json.JSONException

class LoggerTransferTask(private val context: Context) {

    private val scope: M_2 = N_2.a(d0.b())

    fun sendErrorLog(errorString: String, callback: ResultCallback) {
        if (CommonUtils.isNetworkAvailable(context)) {
            g_2.d(scope) {
                postErrorLog(errorString, callback)
            }
        }
        else {
            // Offline requests fail at once without starting the coroutine.
            callback.onFailure()
        }
    }

    companion object {

        /**
         * 15 s gives 15000 ms, used for both the connect and the read timeout.
         */
        private val timeoutMillis = TimeUnit.SECONDS.toMillis(15).toInt()

        private fun gzipCompress(bytes: ByteArray): ByteArray {
            // toByteArray must run after the GZIP stream is closed, because close writes the gzip
            // trailer that flush alone does not.
            return ByteArrayOutputStream().use { baos ->
                GZIPOutputStream(baos).use { gos ->
                    gos.write(bytes)
                    gos.flush()
                }
                baos.toByteArray()
            }
        }

        @JvmStatic
        fun postErrorLog(errorString: String, callback: ResultCallback) {
            if (!h_2.M(errorString)) {
                var stream: InputStream? = null
                try {
                    val endpoint = "${SdkConfig.getInstance().baseUrl}/sdk/api/v10/sdk-error-log"

                    Logger.debug(Logger.getTag(), "requestURL:$endpoint")
                    val connection: HttpURLConnection = URL(endpoint).openConnection() as HttpURLConnection
                    connection.connectTimeout = timeoutMillis
                    connection.readTimeout = timeoutMillis
                    connection.requestMethod = "POST"
                    // A 3xx reply is not followed; it falls into the errorStream branch below.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json; charset=utf-8")
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("content-encoding", "gzip")
                    connection.useCaches = false
                    connection.doOutput = true

                    Logger.debug(Logger.getTag(), "requestData:$errorString")
                    val bytes = errorString.toByteArray(d_2.b)
                    val compressed = gzipCompress(bytes)
                    connection.run {
                        // The body is sent with a fixed length, so exactly compressed.size bytes
                        // must be written; the gzip is built first to know that size.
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

                    // Non-2xx replies are still read from errorStream, so the server's JSON
                    // decides success.
                    stream = if (connection.responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val response = CommonUtils.readString(stream) ?: ""
                    Logger.debug(Logger.getTag(), "response:$response")

                    try {
                        // An empty body makes fromJson return null, and reading success then
                        // throws; that is caught below.
                        val responseData = Gson().fromJson(response, ResponseData::class.java)
                        if (responseData.success) {
                            callback.onSuccess()
                        } else {
                            callback.onFailure()
                        }
                    } catch (e: Exception) {
                        // Any parse or null failure is rewrapped so that it ends in onFailure.
                        throw IOException(e)
                    }
                } catch (ignore: IOException) {
                    callback.onFailure()
                } catch (ignore: JSONException) {
                    callback.onFailure()
                } finally {
                    // The response stream is closed on every path, including failures.
                    CommonUtils.closeQuietly(stream)
                }
            }
        }
    }

    /**
     * Keep preserves the field name so Gson can still map "success" after shrinking.
     */
    @Keep
    private data class ResponseData(val success: Boolean)
}
