/*
 * Turns a possibly null NetworkResponse into an ErrorResponse. Null gives an empty one, and code
 * 1003 gives the network-failure message. An empty body gives ERROR_EMPTY_RESULT; otherwise the
 * body is parsed as JSON.
 */
@file:JvmName("NetworkResponseKt")

package com.skt.tid.network.response

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.skt.tid.exception.TidInvalidResultException

fun NetworkResponse?.convertToErrorResponse(): ErrorResponse {
    return if (this == null) {
        ErrorResponse()
    } else {
        if (code == ErrorResponse.Code.HTTP_IO_EXCEPTION.code) {
            ErrorResponse(
                code.toString(),
                ErrorResponse.Code.HTTP_IO_EXCEPTION.message
            )
        } else {
            if (response.isNotEmpty()) {
                // Malformed JSON propagates as JsonSyntaxException, and any other parsing failure
                // is wrapped in TidInvalidResultException.
                try {
                    Gson().fromJson(
                        response, ErrorResponse::class.java
                    )
                } catch (jse: JsonSyntaxException) {
                    throw jse
                } catch (ite: Exception) {
                    throw TidInvalidResultException(ite)
                }
            } else {
                ErrorResponse.Code.ERROR_EMPTY_RESULT.getErrorResponse()
            }
        }
    }!!
}
