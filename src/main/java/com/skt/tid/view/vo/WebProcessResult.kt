/*
 * Turns the raw outcome of a web login step into an error code and message, a result type, a
 * result string and optional extra pairs. The constructor runs handleProcessType, which picks a
 * branch by process type, may rewrite result (Base64 or URL decoding, or taking the location
 * parameter) and stores errors through a setError overload. Some types forward to another type by
 * recursing. Callers then read resultType, errorCode, errorMessage or extraResult, and
 * getReturnScheme builds the URL to send back from the return scheme plus either the result or an
 * error query.
 */
package com.skt.tid.view.vo

import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil
import androidx.annotation.Keep
import androidx.core.net.toUri
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.extension.decodeUrl
import com.skt.tid.utils.extension.encodeUrl
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.view.webview.WebProcessType

internal class WebProcessResult @JvmOverloads constructor(
    processType: WebProcessType?,
    private var result: String? = null,
    returnScheme: String? = null
) {
    @Keep
    companion object {
        /**
         * error_code is the key the provider-login branch reads and then strips from extraResult,
         * while error is read by the in-app and URL-collect branches.
         */
        const val RESPONSE_RESOURCE = "error_code"
        const val RESPONSE_INAPP = "error"
        const val ERROR_DESCRIPTION = "error_description"
    }

    var errorCode: String? = null
    private var returnScheme: String? = returnScheme
    var errorMessage: String? = null
    var extraResult: Map<String, String>? = null
    var resultType: WebResultType = WebResultType.TYPE_ERROR
    private var displayType: String? = null

    init {
        handleProcessType(processType)
    }

    val errorResponse: ErrorResponse
        get() = ErrorResponse(errorCode, errorMessage)

    /**
     * Falls back to an error query when result is null or empty. For example, code "E1" and
     * message "bad" give "error=E1&error_description=bad".
     */
    fun getResult(): String {
        if (!result.isNullOrEmpty()) {
            return result!!
        }
        return getErrorMap(errorCode, errorMessage)
    }

    fun getReturnScheme(): String {
        val result = getResult()
        if (result.isEmpty()) {
            val errorCode = ErrorResponse.Code.EMPTY_RESULT
            val errorResult = getErrorMap(errorCode.code.toString(), errorCode.message)
            val callResult = if (this.errorCode.isNullOrEmpty()) {
                getErrorMap(this.errorCode, errorMessage)
            } else {
                errorResult
            }
            return "$returnScheme?$callResult"
        }
        if (result.startsWith(returnScheme.orEmpty())) {
            return result
        } else if (URLUtil.isNetworkUrl(result)) {
            return "$returnScheme?callback=${result.encodeUrl()}"
        }
        return "$returnScheme?$result"
    }

    fun setReturnScheme(returnScheme: String?) {
        this.returnScheme = returnScheme
    }

    /**
     * Values are inserted without URL encoding, and null arguments appear as the text "null".
     */
    private fun getErrorMap(_errorCode: String?, _errorMessage: String?): String {
        return "error=$_errorCode&${ERROR_DESCRIPTION}=$_errorMessage"
    }

    /**
     * Null when uri is null or the key is absent.
     */
    private fun query(uri: Uri?, key: String): String? {
        return uri?.getQueryParameter(key)
    }

    /**
     * Missing keys reset the stored code or message to null.
     */
    private fun checkQueryError(query: String?) {
        splitQueryMessage(query).apply {
            setError(get("error"), get(ERROR_DESCRIPTION))
        }

    }

    /**
     * Splits on "&" and then on the first "=" only, so "a=b=c" maps a to "b=c". A pair without "="
     * maps to an empty value, a later duplicate key overwrites an earlier one, values are not
     * URL-decoded, and null input gives an empty map.
     */
    private fun splitQueryMessage(msg: String?): HashMap<String, String> {
        val map = HashMap<String, String>()
        msg?.split("&")?.forEach {
            val detail = it.split("=", limit = 2)
            if (detail.isNotEmpty()) map[detail[0]] = if (detail.size > 1) detail[1] else ""
        }
        return map
    }

    private fun setError(errors: HashMap<String, String>) {
        setError(
            errors["error"],
            errors[ERROR_DESCRIPTION]
        )
    }

    /**
     * Stores the enum's code as text, together with its message.
     */
    private fun setError(errorCode: ErrorResponse.Code?) {
        this.setError(errorCode?.code.toString(), errorCode?.message)
    }

    private fun setError(errorCode: String?, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    /**
     * Drops error_code, so extraResult holds the remaining query pairs.
     */
    private fun setExtraResult(errors: String?) {
        splitQueryMessage(errors).apply {
            this.remove(RESPONSE_RESOURCE)
            this@WebProcessResult.extraResult = this
        }
    }


    private fun handleProcessType(processType: WebProcessType?) {
        // Reset on every call, including the recursive ones, so a forwarded type starts again from
        // TYPE_ERROR.
        resultType = WebResultType.TYPE_ERROR
        when (processType) {
            // The custom tab and WebView screens' results: a close is a cancel, a missing WebView
            // is TYPE_NO_WEBVIEW, and a redirect (Base64) is read like a URL-collect result.
            WebProcessType.WEBVIEW_MAIN_CLOSE -> handleProcessType(WebProcessType.TYPE_CANCEL)
            WebProcessType.WEBVIEW_NOT_AVAILABLE -> handleProcessType(WebProcessType.TYPE_NO_WEBVIEW)
            WebProcessType.APPVIEW_MAIN_LOGIN_RESULT -> {
                // Decodes result as URL-safe Base64 without padding or line wraps into UTF-8 text;
                // malformed input makes Base64.decode throw out of the constructor. Text without
                // "?" gets one prefixed so that the URL-collect branch can parse it as a query.
                val redirect = String(Base64.decode(result.orEmpty(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
                result = if (redirect.contains('?')) redirect else "?$redirect"
                handleProcessType(WebProcessType.TYPE_URL_COLLECT)
            }
            WebProcessType.TYPE_CANCEL -> {
                setError(ErrorResponse.Code.USER_CANCEL)
            }
            // Here result is a query string. A display key selects how location is read; otherwise
            // result is tried as a network URL, and then as an error query.
            WebProcessType.TYPE_SCHEME, WebProcessType.TYPE_RESULT_ONLY -> {
                splitQueryMessage(result).apply {
                    displayType = get("display")
                    if (displayType.isNotNullOrEmpty()) {
                        // The decoded location replaces result, so getResult and getReturnScheme
                        // later work with it.
                        result = this["location"].decodeUrl()
                        val uri = result?.toUri()
                        when (displayType) {
                            "webview", "page", "redirect" -> {
                                resultType = WebResultType.TYPE_URL
                                // Errors come from the location URL's own query and stay null when
                                // absent. Only a null result stores ERROR_EMPTY_RESULT.
                                uri?.apply { setError(query(this, "error"), query(this, ERROR_DESCRIPTION)) } ?: kotlin.run {
                                    setError(ErrorResponse.Code.ERROR_EMPTY_RESULT)
                                }
                            }
                            "scheme" -> {
                                resultType = WebResultType.TYPE_SCHEME
                                // A callback parameter is itself parsed as a query for error
                                // fields. Otherwise the URL's whole query is parsed only when it
                                // has a non-empty error; with neither, no error is set.
                                if (query(uri, "callback").isNotNullOrEmpty()) {
                                    checkQueryError(query(uri, "callback"))
                                } else if (query(uri, "error").isNotNullOrEmpty()) {
                                    checkQueryError(uri?.query)
                                }
                            }
                            else -> { // 가이드 스펙외의 display type 인경우 메시지 처리
                                // Unknown display values are treated as errors read from the
                                // result string.
                                resultType = WebResultType.TYPE_ERROR
                                checkQueryError(getResult())
                            }
                        }
                    } else if (URLUtil.isNetworkUrl(result)) {
                        resultType = WebResultType.TYPE_URL
                        result?.toUri()?.apply {
                            setError(query(this, "error"), query(this, ERROR_DESCRIPTION))
                        } ?: kotlin.run {
                            setError(ErrorResponse.Code.ERROR_EMPTY_RESULT)
                        }
                    } else if (this.containsKey("error")) {
                        resultType = WebResultType.TYPE_ERROR
                        setError(this)
                    } else {
                        resultType = WebResultType.TYPE_ERROR
                        setError(ErrorResponse.Code.EMPTY_RESULT)
                    }
                }
            }
            WebProcessType.TYPE_INVALID_URL -> {
                setError(ErrorResponse.Code.ERROR_INVALID_LOGIN_URL)
                resultType = WebResultType.TYPE_ERROR_URL
            }
            WebProcessType.TYPE_NO_WEBVIEW -> {
                setError(ErrorResponse.Code.ERROR_WEBVIEW_NOT_AVAILABLE)
                resultType = WebResultType.TYPE_ERROR_WEBVIEW_NOT_INSTALLED
            }
            WebProcessType.TYPE_LOAD_CUSTOMTAB -> {
                setError(ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB)
                resultType = WebResultType.TYPE_ERROR_CUSTOMTAB
            }
            WebProcessType.TYPE_JSBRIDGE -> {
                setError(ErrorResponse.Code.WEB_OPEN_ERROR)
            }
            // An absent error or "0" means success: result is URL-decoded and resultType becomes
            // TYPE_REOPEN_INAPP. Any other value is stored with its decoded description and
            // returns early, leaving TYPE_ERROR.
            WebProcessType.TYPE_CHECK_IN_APP -> {
                val uri = result?.toUri()
                val error = query(uri, RESPONSE_INAPP)
                if (error != null && "0" != error) {
                    setError(error, query(uri, ERROR_DESCRIPTION).decodeUrl())
                    return
                }
                decodeUrlResult()
                resultType = WebResultType.TYPE_REOPEN_INAPP
            }
            WebProcessType.TYPE_URL_COLLECT -> {
                // Parameters are read from the still-encoded URL before decodeUrlResult. When code
                // is present it takes precedence over turl, and a URL with neither is marked
                // ERROR_INVALID_RESULT.
                val uri = result?.toUri()
                val code = query(uri, "code")
                val turl = query(uri, "turl")
                val error = query(uri, RESPONSE_INAPP)
                decodeUrlResult()
                if (error == null || "0" == error) {
                    if (code.isNotNullOrEmpty()) {
                        resultType = WebResultType.TYPE_URL
                    } else if (turl.isNotNullOrEmpty()) {
                        resultType = WebResultType.TYPE_REOPEN_WEBVIEW
                    } else {
                        setError(ErrorResponse.Code.ERROR_INVALID_RESULT)
                    }
                } else {
                    setError(error, query(uri, ERROR_DESCRIPTION).decodeUrl())
                }
            }
            // Here result is decoded before parsing, and resultType stays TYPE_RESOURCE even when
            // an error is stored. An empty or "0" error_code sends the whole query, minus
            // error_code, to extraResult.
            WebProcessType.TYPE_CHECK_PROVIDER_LOGIN -> {
                decodeUrlResult()
                resultType = WebResultType.TYPE_RESOURCE
                val uri = result?.toUri()
                val errors = query(uri, RESPONSE_RESOURCE).orEmpty()
                if (errors.isEmpty() || "0" == errors) {
                    setExtraResult(uri?.query.toString())
                } else {
                    setError(errors, query(uri, ERROR_DESCRIPTION))
                }
            }
            else -> {
                // A null process type and any type not listed above end as UNKNOWN_RESULT with
                // TYPE_ERROR.
                setError(ErrorResponse.Code.UNKNOWN_RESULT)
            }
        }
    }

    private fun decodeUrlResult() {
        result = result.decodeUrl()
    }
}
