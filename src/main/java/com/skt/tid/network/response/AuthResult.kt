/*
 * Holds the outcome of an authentication step: an error response, token info, a raw result string
 * or a result map.
 */
package com.skt.tid.network.response

data class AuthResult(
    var errorResponse: ErrorResponse? = null,
    var tokenInfo: TokenInfo? = null,
    var result: String? = null,
    var resultMap: Map<String, Any>? = null
) {
    constructor(
        networkResponse: NetworkResponse
    ) : this() {
        errorResponse = networkResponse.convertToErrorResponse()
    }

    /**
     * True only when an error response exists and its code is "0" (OK); a null error response
     * gives false.
     */
    fun isSuccess(): Boolean {
        return errorResponse?.isOk() ?: false
    }

    fun getInternalError() = ErrorResponse().apply {
        ErrorResponse.Code.ERROR_INTERNAL.let {
            errorCode = it.code.toString()
            errorMessage = it.message
        }
    }
}
