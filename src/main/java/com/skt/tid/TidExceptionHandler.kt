/*
 * Maps an exception that a job's coroutine did not catch to an SDK error code, then reports it.
 * exceptionHandler acts only when placed in a coroutine context. It first stores an error log
 * through TidAuthLib and then sends the failure to the callback given at construction.
 */
package com.skt.tid

import android.content.Context
import com.google.gson.JsonSyntaxException
import com.skt.tid.exception.TidDecryptException
import com.skt.tid.exception.TidEncryptException
import com.skt.tid.exception.TidInvalidResultException
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.exception.TidLoadCustomTabException
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Ends a job that failed with an uncaught exception: the error is logged for the stat server and
 * the callback gets the matching error code.
 */
class TidExceptionHandler(
    private val tidAuthLib: TidAuthLib,
    private val context: Context,
    private val callback: AuthFailResult
) {
    val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        val errorResponse = errorCodeOf(throwable).getErrorResponse()
        // The log is written before the failure is sent, so it is stored even if the callback
        // throws.
        tidAuthLib.insertErrorLog(context, throwable, null, errorResponse, null)
        tidAuthLib.sendFailResult(errorResponse, callback)
    }

    /**
     * The when takes the first matching branch, so a type listed earlier wins over a supertype
     * listed later. For example, an IOException subclass that matches no branch above gives
     * HTTP_IO_EXCEPTION. Anything unlisted gives ERROR_INTERNAL.
     */
    private fun errorCodeOf(throwable: Throwable): ErrorResponse.Code = when (throwable) {
        is TidInvalidUrlException -> ErrorResponse.Code.ERROR_INVALID_LOGIN_URL
        is TidLoadCustomTabException -> ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB
        is TidInvalidResultException -> ErrorResponse.Code.ERROR_INVALID_RESULT
        is JsonSyntaxException -> ErrorResponse.Code.ERROR_JSON_FORMAT
        is IOException -> ErrorResponse.Code.HTTP_IO_EXCEPTION
        is TidEncryptException -> ErrorResponse.Code.ERROR_ENCRYPT
        is TidDecryptException -> ErrorResponse.Code.ERROR_DECRYPT
        else -> ErrorResponse.Code.ERROR_INTERNAL
    }
}
