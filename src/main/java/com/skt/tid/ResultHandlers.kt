/*
 * Turns the outcome of a login or service page into callbacks. A login page result goes to an
 * ILoginResult. Its redirect is split into query parameters, checked against this login's state,
 * and its code is handed to sendAuthCode. A service page result either ends the job and passes its
 * parameters to a WebResult, or goes to TidAuthLib.sendFailResult with its error.
 */
package com.skt.tid

import android.content.Context
import android.net.Uri
import com.skt.tid.constants.LoginType
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ITidLoginProcessResult
import com.skt.tid.view.WebResult
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.vo.WebResultType

/** The query parameters of a redirect, given as a whole URI or as its query alone. */
internal fun queryOf(result: String): Map<String, String> {
    // A bare query such as "code=a&state=b" gets a leading "?" so that Uri.parse reads it as a
    // query. A string with a '?' anywhere is parsed as a whole URI.
    val uri = Uri.parse(if (result.contains('?')) result else "?$result")
    // A key present without a value maps to "". For a repeated key, getQueryParameter gives only
    // the first value.
    return uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
}

/**
 * Takes the result of the login page (custom tab or WebView): a redirect with a code goes on to
 * the callback; a cancel, a missing WebView or an error ends the job with its error.
 */
internal class CustomTabResultHandler(
    private val tidAuthLib: TidAuthLib,
    private val loginType: LoginType,
    private val callback: ILoginResult,
    private val params: Map<String, String>?
) : ITidLoginProcessResult {
    override fun onResult(result: WebProcessResult) {
        // Only a URL result with no error code counts as success. Any other result type goes to
        // onFailure with result.errorResponse, even when it has no error code.
        if (result.resultType == WebResultType.TYPE_URL && result.errorCode.isNullOrEmpty()) {
            callback.onResponse(result.getResult())
        } else {
            callback.onFailure(result.errorResponse)
        }
    }
}

/** Takes the result of a service page: its parameters, or the error that ended it. */
internal class PresentWebResultHandler(
    private val tidAuthLib: TidAuthLib,
    private val loginType: LoginType,
    private val callback: WebResult,
    private val loginCallback: ILoginResult?
) : ITidLoginProcessResult {
    override fun onResult(result: WebProcessResult) {
        if (result.errorCode.isNullOrEmpty()) {
            // finishJob is called only on this success path. On failure, sendFailResult gets the
            // error instead.
            tidAuthLib.finishJob()
            // The parameters are copied into a HashMap<Any, Any> for the WebResult, and the second
            // argument is null on success.
            callback.onResponse(HashMap<Any, Any>(queryOf(result.getResult())), null)
        } else {
            tidAuthLib.sendFailResult(result.errorResponse, callback)
        }
    }
}

/**
 * The login page's redirect: its state must be this login's, and its code is exchanged for tokens
 * (sendAuthCode). Failures end the job.
 */
internal class LoginResultCallback(
    private val tidAuthLib: TidAuthLib,
    private val context: Context,
    private val requestData: LoginRequestData,
    private val callback: AuthFailResult
) : ILoginResult {
    override fun onResponse(scheme: String) {
        val query = queryOf(scheme)
        val code = query["code"]
        // A missing or empty code fails with ERROR_INVALID_RESULT and nothing is exchanged. So
        // does a state that differs from requestData.state, and a missing state counts as
        // different unless requestData.state is null too.
        if (code.isNullOrEmpty() || query["state"] != requestData.state) {
            tidAuthLib.sendFailResult(ErrorResponse.Code.ERROR_INVALID_RESULT.getErrorResponse(), callback)
            return
        }
        // The code is stored on requestData before the exchange. The full redirect string is
        // passed along with it.
        requestData.authCode = code
        tidAuthLib.sendAuthCode(context, code, scheme, requestData, callback)
    }

    override fun onFailure(errorResponse: ErrorResponse) {
        tidAuthLib.sendFailResult(errorResponse, callback)
    }
}

/** The result of the deprecated logout(), which nobody waits for. */
internal class EmptyLogoutResult : AuthLogoutResult {
    /**
     * Does nothing, so the logout outcome is dropped.
     */
    override fun onResponse(errorResponse: ErrorResponse) {}
}
