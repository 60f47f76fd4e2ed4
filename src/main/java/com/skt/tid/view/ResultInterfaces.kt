/*
 * Callback contracts through which the SDK returns results. Every public callback extends
 * AuthFailResult, whose onFailure is empty by default, so an implementer that doesn't override it
 * drops errors silently. Each interface adds one onResponse for its payload.
 * ITidLoginProcessResult is the internal channel through which web screens report each step.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidAuthInfo
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.view.vo.WebProcessResult

/** Every SDK callback: failures arrive here with their code and message. */
interface AuthFailResult {
    fun onFailure(errorResponse: ErrorResponse) {}
}

/** Login and join: the tokens and id token of the new session. */
interface AuthInfoResult : AuthFailResult {
    fun onResponse(authInfo: TidAuthInfo)
}

/** Tokens without the public wrapper (scopes, restore). */
interface AuthLoginResult : AuthFailResult {
    fun onResponse(tokenInfo: TokenInfo)
}

/** Logout: code "0" is success. */
interface AuthLogoutResult : AuthFailResult {
    fun onResponse(errorResponse: ErrorResponse)
}

/** The stored (or refreshed) access token. */
interface TokenInfoResult : AuthFailResult {
    fun onResponse(tokenInfo: TidTokenInfo)
}

interface UserInfoResult : AuthFailResult {
    fun onResponse(userInfo: TidUserInfo)
}

/** A resource call: the response body as received. */
interface ResourceResult : AuthFailResult {
    fun onResponse(response: String)
}

/** A web page flow: its result map, or the error that ended it. */
interface WebResult : AuthFailResult {
    /**
     * Both arguments default to null; a receiver tells success from failure by which one is
     * non-null.
     */
    fun onResponse(map: Map<Any, Any>? = null, errorResponse: ErrorResponse? = null)

    /**
     * Failures arrive as onResponse(null, error), so an implementer needs to handle only
     * onResponse.
     */
    override fun onFailure(errorResponse: ErrorResponse) {
        onResponse(null, errorResponse)
    }
}

/** A login step that hands back the redirect (scheme) carrying the authorization code. */
interface ILoginResult : AuthFailResult {
    fun onResponse(scheme: String)
}

/** Receives the result of one web step (custom tab, WebView or JS bridge). */
internal interface ITidLoginProcessResult {
    fun onResult(result: WebProcessResult)
}

/**
 * This interface doesn't extend AuthFailResult, so it has no failure path.
 */
interface IEventLogResult {
    fun onResponse(map: Map<String, Any>)
}
