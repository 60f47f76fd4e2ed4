/*
 * Top-level suspend functions that do the work behind the library's public calls. Login, join and
 * business flows build an authorize request with state, nonce and a PKCE challenge, then open it
 * in a custom tab. Token calls read the stored token, refresh it or check it with the server, and
 * hand an AuthResult to TidAuthLib's sendResult or sendFailResult. sendResultBlock picks the
 * callback method from the callback's type. Blocks switch to the main thread only for UI work or
 * direct callbacks.
 */
package com.skt.tid

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.model.DeleteTokenLauncher
import com.skt.tid.model.GetTokenCoroutine
import com.skt.tid.model.TokenStorage
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.network.response.getAuthInfo
import com.skt.tid.network.response.getTokenInfo
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.clearBlockstore
import com.skt.tid.utils.extension.redirectUri
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.AuthLoginResult
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import com.skt.tid.view.WebResult
import com.skt.tid.view.customtab.CustomTabFallback
import java.text.SimpleDateFormat
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The work of TidAuthLib's public calls, each run in the IO scope of its call.

/** The authorize request of one login: its state, nonce and PKCE challenge, the redirect URI. */
private fun authorizeRequest(sktOpenId: TidAuthLib, requestData: LoginRequestData, params: Map<String, String>?): AuthorizeRequestBuilder =
    AuthorizeRequestBuilder(requestData.state, requestData.nonce)
        .setClientID(sktOpenId.getClientId())
        .setRedirectUri(requestData.redirectUri)
        .setCodeChallenge(PKCEHelper.getEncodeSha256(requestData.codeVerifier!!))
        .setCodeChallengeMethod()
        .apply { params?.let { setParams(it) } }

/**
 * Reads the stored token through GetTokenCoroutine. Null means nothing is stored, and callers
 * treat a blank access token the same way.
 */
internal suspend fun tokenInfoBlock(context: Context): TokenInfo? = GetTokenCoroutine(TokenStorage(context)).get()

/**
 * Prepares a custom tab ahead of use. It waits for the browser service session, hints the base URL
 * so the browser can connect early, and stores the intent for later launches.
 */
internal suspend fun warmUpBrowserBlock(tidAuthLib: TidAuthLib, baseUrl: String): CustomTabFallback {
    // Null when there is no authorization service or no session. newSession(null) means no
    // navigation callback is attached.
    val session = tidAuthLib.mAuthorizationService?.waitForSession()?.newSession(null)
    session?.mayLaunchUrl(Uri.parse(baseUrl), null, null)
    // Set in both cases, so mAuthIntent always holds an intent once this returns, using the warmed
    // session when there is one.
    tidAuthLib.mAuthIntent.set(if (session != null) CustomTabsIntent.Builder(session).build() else CustomTabsIntent.Builder().build())
    return CustomTabFallback()
}

/**
 * Builds the login address from the API base, the login path and the authorize query, then opens
 * it on the given dispatcher. The scope falls back to openid alone when none is given.
 */
internal suspend fun loginBlock(
    dispatcher: CoroutineContext,
    currentContext: Context,
    sktOpenId: TidAuthLib,
    requestData: LoginRequestData,
    display: AuthorizeConstants.DISPLAY,
    scope: Set<String>?,
    params: Map<String, String>?,
    tidExceptionHandler: TidExceptionHandler,
    isAppToAppLogin: Boolean,
    callback: AuthFailResult
) {
    val builder = authorizeRequest(sktOpenId, requestData, params)
        .setScope(scope ?: setOf(OPENID_SCOPE))
        .setDisplay(display)
    val url = AuthRepository.apiUrl + TidAuthLib.LOGIN_URL_PATH + builder.queryParams
    withContext(dispatcher) {
        // For app-to-app login the whole address is percent-encoded with Uri.encode and appended
        // to the app-to-app scheme, so it travels as a single value.
        sktOpenId.loadTidCustomTab(currentContext, if (isAppToAppLogin) TidAuthLib.APP_TO_APP_LOGIN_SCHEME + Uri.encode(url) else url)
    }
}

/**
 * Like login, but always with only the openid scope and no display setting. The query follows the
 * join path directly because that path ends in a question mark.
 */
internal suspend fun joinBlock(
    coroutineContext: CoroutineContext,
    currentContext: Context,
    sktOpenId: TidAuthLib,
    requestData: LoginRequestData,
    params: Map<String, String>?,
    tidExceptionHandler: TidExceptionHandler
) {
    val builder = authorizeRequest(sktOpenId, requestData, params).setScope(setOf(OPENID_SCOPE))
    withContext(coroutineContext) {
        sktOpenId.loadTidCustomTab(currentContext, AuthRepository.apiUrl + JOIN_URL_PATH + builder.queryParams)
    }
}

internal suspend fun tidBizBlock(
    coroutineContext: CoroutineContext,
    currentContext: Context,
    sktOpenId: TidAuthLib,
    requestData: LoginRequestData,
    tidBizType: String,
    tidExceptionHandler: TidExceptionHandler
) {
    // The business type is added as an extra type query parameter next to the authorize
    // parameters.
    val builder = authorizeRequest(sktOpenId, requestData, mapOf("type" to tidBizType)).setScope(setOf(OPENID_SCOPE))
    withContext(coroutineContext) {
        sktOpenId.loadTidCustomTab(currentContext, AuthRepository.apiUrl + TID_BIZ_URL_PATH + builder.queryParams)
    }
}

/**
 * Opens a service page in the library's WebView. The service type is encoded into the path, and
 * the query carries only the client id, the redirect URI and the extra queries, with no state,
 * nonce or PKCE challenge.
 */
internal suspend fun serviceWebBlock(
    context: Context,
    tidAuthLib: TidAuthLib,
    callback: WebResult,
    serviceType: String,
    queries: Map<String, String>?
) {
    val query = AuthorizeRequestBuilder(tidAuthLib.getClientId())
        .setRedirectUri(redirectUri(context, ""))
        .apply { queries?.let { setParams(it) } }
        .queryParams
    // Runs on the main thread because registering the callback and loading the WebView are UI
    // work. The callback is registered before the page starts loading.
    withContext(Dispatchers.Main) {
        tidAuthLib.setPresentWebViewResultCallback(LoginType.UNKNOWN, callback)
        tidAuthLib.loadTidWebView(context, AuthRepository.apiUrl + SERVICE_URL_PATH + Uri.encode(serviceType) + "?" + query)
    }
}

/**
 * Loads any given address in the WebView after registering the callback as a custom-tab callback
 * with login type UNKNOWN.
 */
internal suspend fun loadWebViewBlock(context: Context, tidAuthLib: TidAuthLib, callback: ILoginResult, url: String) {
    withContext(Dispatchers.Main) {
        tidAuthLib.setCustomTabCallback(LoginType.UNKNOWN, callback)
        tidAuthLib.loadTidWebView(context, url)
    }
}

internal suspend fun sendAuthCodeBlock(
    context: Context,
    builder: AuthorizeRequestBuilder,
    requestData: LoginRequestData,
    tidExceptionHandler: TidExceptionHandler,
    tidAuthLib: TidAuthLib,
    callback: AuthFailResult
) {
    // Exchanges the authorize result for tokens using the code verifier whose challenge went into
    // the authorize request, then forwards whatever comes back.
    val result = AuthRepository().processAuthorizeWithCode(context, builder, requestData.codeVerifier, tidExceptionHandler)
    tidAuthLib.sendResult(result, callback)
}

internal suspend fun autoLoginBlock(
    functionProgressLogin: suspend (Boolean) -> AuthResult?,
    tokenExpiryCheckNeeded: Boolean,
    isForked: Boolean,
    sktOpenId: TidAuthLib,
    callback: AuthFailResult
) {
    // Runs the given login function with the expiry flag and passes its result and isForked on to
    // sendResult.
    sktOpenId.sendResult(functionProgressLogin(tokenExpiryCheckNeeded), callback, isForked = isForked)
}

/** True when the token's lifetime (expires_in seconds from create_date) is over. */
private fun isExpired(tokenInfo: TokenInfo): Boolean {
    // read as SaveTokenLauncher writes it, in the default locale
    val created = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tokenInfo.createDate!!)!!.time }.getOrNull() ?: return true
    // Example: a token created at 10:00:00 with expiresIn 3600 counts as expired from 11:00:00 on.
    // A missing expiresIn counts as zero, so such a token is already expired, and an unreadable
    // date returns true above.
    return created + (tokenInfo.expiresIn ?: 0) * 1000L <= System.currentTimeMillis()
}

/**
 * Fails with NO_TOKEN when no access token is stored. It refreshes when the expiry check is off or
 * the token has expired, can load user info, and rejects a login id that differs from lastId with
 * OTHER_TID_LOGIN.
 */
internal suspend fun refreshTokenBlock(
    context: Context,
    tidAuthLib: TidAuthLib,
    callback: TokenInfoResult,
    tidExceptionHandler: TidExceptionHandler,
    needCheckTokenExpiry: Boolean,
    requestUserInfo: Boolean,
    lastId: String?
) {
    val stored = tokenInfoBlock(context)
    if (stored == null || stored.accessToken.isNullOrBlank()) {
        tidAuthLib.sendFailResult(ErrorResponse.Code.NO_TOKEN.getErrorResponse(), callback)
        return
    }
    var tokenInfo: TokenInfo = stored
    // needCheckTokenExpiry false forces a refresh, and true refreshes only an expired token. A
    // missing refresh token is sent as an empty string and left for the server to answer.
    if (!needCheckTokenExpiry || isExpired(stored)) {
        val refreshed = AuthRepository().refreshToken(context, tidAuthLib.getClientId(), stored.refreshToken.orEmpty(), stored.codeVerifier)
        val newToken = refreshed.tokenInfo
        // A successful refresh without token info still counts as a failure. When the response
        // carries no error, INVALID_TOKEN is reported.
        if (!refreshed.isSuccess() || newToken == null) {
            tidAuthLib.sendFailResult(invalidTokenOr(refreshed.errorResponse), callback)
            return
        }
        tokenInfo = newToken
    }
    if (requestUserInfo) {
        // tokenInfo is the refreshed token when a refresh ran, otherwise the stored one, whose
        // access token was checked above to be non-blank.
        val userInfo = AuthRepository().userInfo(tokenInfo.accessToken!!)
        if (!userInfo.isSuccess()) {
            tidAuthLib.sendFailResult(invalidTokenOr(userInfo.errorResponse), callback)
            return
        }
        // The user info map is attached to the token, so the success result carries it.
        tokenInfo.userInfo = userInfo.resultMap
        val loginId = userInfo.resultMap?.get(LOGIN_ID_CLAIM)?.toString()
        // Compares only when both ids are known, so a missing lastId or login_id claim skips the
        // check. Example: lastId a1 with claim b2 fails, and claim a1 passes.
        if (lastId != null && loginId != null && loginId != lastId) {
            tidAuthLib.sendFailResult(ErrorResponse.Code.OTHER_TID_LOGIN.getErrorResponse(), callback)
            return
        }
    }
    // Success reports OK together with the token, refreshed or as stored.
    tidAuthLib.sendResult(AuthResult(ErrorResponse.Code.OK.getErrorResponse(), tokenInfo), callback)
}

/** A rejected token (HTTP 401) reads as INVALID_TOKEN; any other error stays as it is. */
private fun invalidTokenOr(errorResponse: ErrorResponse?): ErrorResponse =
    errorResponse ?: ErrorResponse.Code.INVALID_TOKEN.getErrorResponse()

/**
 * Fetches user info with the stored access token, without refreshing it. A missing or blank token
 * gives NO_TOKEN without a request.
 */
internal suspend fun userInfoBlock(context: Context, callback: UserInfoResult, tidAuthLib: TidAuthLib, tidExceptionHandler: TidExceptionHandler) {
    val accessToken = tokenInfoBlock(context)?.accessToken
    val result = if (accessToken.isNullOrBlank()) {
        AuthResult(ErrorResponse.Code.NO_TOKEN.getErrorResponse())
    } else {
        AuthRepository().userInfo(accessToken)
    }
    tidAuthLib.sendResult(result, callback, needToFinishJob = false)
}

/**
 * Gets a new token through the stored refresh token and reports it to an AuthLoginResult. No
 * stored token, or a blank refresh token, gives NO_TOKEN.
 */
internal suspend fun scopesBlock(
    context: Context,
    tidAuthLib: TidAuthLib,
    callback: AuthLoginResult,
    scopes: Set<String>,
    tidExceptionHandler: TidExceptionHandler
) {
    val stored = tokenInfoBlock(context)
    // stored?.refreshToken is null when stored is null, so isNullOrBlank covers both cases and the
    // !! below cannot fail.
    val result = if (stored?.refreshToken.isNullOrBlank()) {
        AuthResult(ErrorResponse.Code.NO_TOKEN.getErrorResponse())
    } else {
        AuthRepository().refreshToken(context, tidAuthLib.getClientId(), stored!!.refreshToken!!, stored.codeVerifier)
    }
    tidAuthLib.sendResult(result, callback, needToFinishJob = false)
}

/**
 * Calls the server logout only with a non-blank stored token, and does not look at its result. It
 * then deletes the token, calls clearBlockstore when acting as provider, records LOGOUT and drops
 * the cached id token.
 */
internal suspend fun logoutBlock(context: Context, tidAuthLib: TidAuthLib, callback: AuthLogoutResult, tidExceptionHandler: TidExceptionHandler) {
    tokenInfoBlock(context)?.accessToken?.takeIf { it.isNotBlank() }?.let {
        AuthRepository().logout(tidAuthLib.getClientId(), it)
    }
    DeleteTokenLauncher(TokenStorage(context))()
    if (TidAuthLib.isProvider) clearBlockstore(context)
    PreferenceUtil.newInstance(context).setLoginState(LoginType.LOGOUT)
    tidAuthLib.mCachedIdToken = null
    // The callback runs on the main thread and gets OK every time, because no step above reports a
    // failure.
    withContext(Dispatchers.Main) {
        callback.onResponse(ErrorResponse.Code.OK.getErrorResponse())
    }
}

/**
 * Calls a protected resource with the stored access token. A blank url or a missing token fails
 * before any request is made.
 */
internal suspend fun resourceBlock(
    context: Context,
    tidAuthLib: TidAuthLib,
    url: String,
    resourceMethod: String,
    postBody: String?,
    tidExceptionHandler: TidExceptionHandler,
    isLogin: Boolean,
    server: String,
    callback: AuthFailResult
) {
    val accessToken = tokenInfoBlock(context)?.accessToken
    val result = when {
        url.isBlank() -> AuthResult(ErrorResponse.Code.ERROR_INVALID_PATH.getErrorResponse())
        accessToken.isNullOrBlank() -> AuthResult(ErrorResponse.Code.NO_TOKEN.getErrorResponse())
        else -> {
            // Joins server and url with exactly one slash: server host/ with url /a/b gives
            // host/a/b, and host with a/b gives the same.
            val response = AuthRepository().resource(server.trimEnd('/') + "/" + url.trimStart('/'), resourceMethod, postBody, accessToken)
            when {
                response.HTTP_SUCCESS -> AuthResult(ErrorResponse.Code.OK.getErrorResponse(), result = response.response)
                // A 401 status, or a body containing the library's invalid-token marker whatever
                // the status, maps to INVALID_ACCESS_TOKEN. Other failures keep the server's
                // response.
                response.code == 401 || response.response.contains(TidAuthLib.IS_INVALID_ACCESS_TOKEN) ->
                    AuthResult(ErrorResponse.Code.INVALID_ACCESS_TOKEN.getErrorResponse())
                else -> AuthResult(response)
            }
        }
    }
    tidAuthLib.sendResult(result, callback, needToFinishJob = false)
}

/**
 * The page asks for a valid access token: the given one when the server accepts it, else the
 * stored token refreshed.
 */
internal suspend fun checkTokenBlock(context: Context, accessToken: String, callback: WebResult, tidAuthLib: TidAuthLib) {
    var token: String? = accessToken
    var error: ErrorResponse? = null
    // Only when the server rejects the given token: refresh using the stored refresh token, if
    // there is a non-blank one.
    if (!AuthRepository().checkToken(accessToken).isSuccess()) {
        val stored = tokenInfoBlock(context)
        val refreshed = stored?.refreshToken?.takeIf { it.isNotBlank() }?.let {
            AuthRepository().refreshToken(context, tidAuthLib.getClientId(), it, stored.codeVerifier)
        }
        token = refreshed?.tokenInfo?.accessToken
        // Example: if the refresh returns a token, that token is reported. If the refresh fails,
        // its error is reported, or NO_TOKEN when it has none. With no stored refresh token,
        // refreshed is null and NO_TOKEN is reported.
        if (token == null) error = refreshed?.errorResponse ?: ErrorResponse.Code.NO_TOKEN.getErrorResponse()
    }
    withContext(Dispatchers.Main) {
        // Exactly one of the map and the error is non-null. token is non-null in the else branch
        // because error is set whenever token is null.
        if (error != null) callback.onResponse(null, error) else callback.onResponse(mapOf<Any, Any>("access_token" to token!!), null)
    }
}

/** Hands a job's result to its callback, in the form the callback takes. */
internal fun sendResultBlock(tidAuthLib: TidAuthLib, authResult: AuthResult?, callback: AuthFailResult, isForked: Boolean) {
    // A null or failed result goes to onFailure with its error; sendFailResultBlock substitutes
    // UNKNOWN_ERROR when there is none.
    if (authResult == null || !authResult.isSuccess()) {
        sendFailResultBlock(callback, authResult?.errorResponse)
        return
    }
    val tokenInfo = authResult.tokenInfo
    val invalid = ErrorResponse.Code.ERROR_INVALID_RESULT.getErrorResponse()
    // The first type in this list that the callback implements decides the branch. Each typed
    // branch calls onFailure with ERROR_INVALID_RESULT when the data it needs is missing, and for
    // UserInfoResult and WebResult resultMap is preferred over the token's user info.
    when (callback) {
        is AuthInfoResult -> tokenInfo?.getAuthInfo()?.let { callback.onResponse(it) } ?: callback.onFailure(invalid)
        is TokenInfoResult -> tokenInfo?.getTokenInfo()?.let { callback.onResponse(it) } ?: callback.onFailure(invalid)
        is AuthLoginResult -> tokenInfo?.let { callback.onResponse(it) } ?: callback.onFailure(invalid)
        is UserInfoResult -> (authResult.resultMap ?: tokenInfo?.userInfo)?.let { callback.onResponse(TidUserInfo(it)) } ?: callback.onFailure(invalid)
        is ResourceResult -> callback.onResponse(authResult.result.orEmpty())
        is WebResult -> callback.onResponse((authResult.resultMap ?: tokenInfo?.userInfo)?.let { map -> map.mapKeys { it.key as Any } }, null)
        is AuthLogoutResult -> callback.onResponse(authResult.errorResponse!!)
        is ILoginResult -> callback.onResponse(authResult.result.orEmpty())
        else -> callback.onFailure(invalid)
    }
}

/**
 * A null error becomes UNKNOWN_ERROR, so onFailure always receives a value.
 */
internal fun sendFailResultBlock(callback: AuthFailResult, errorResponse: ErrorResponse?) {
    callback.onFailure(errorResponse ?: ErrorResponse.Code.UNKNOWN_ERROR.getErrorResponse())
}

/**
 * The default scope when a login passes none, and the only scope used for join and business flows.
 */
private const val OPENID_SCOPE = "openid"
/**
 * The user info claim that refreshTokenBlock compares with lastId.
 */
private const val LOGIN_ID_CLAIM = "login_id"
/**
 * These paths end in a question mark so the authorize query can follow them directly.
 */
private const val JOIN_URL_PATH = "join?"
private const val TID_BIZ_URL_PATH = "tidbiz?"
/**
 * Ends in a slash because the encoded service type comes next, before its own question mark.
 */
private const val SERVICE_URL_PATH = "service/"
