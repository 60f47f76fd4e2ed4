/*
 * Talks to the T-ID auth server over HttpURLConnection. Every call goes through request, which
 * sends an optional body and bearer token and returns the status and body as a NetworkResponse,
 * turning I/O failures into HTTP_IO_EXCEPTION. The token calls then parse TokenInfo and take the
 * user's claims from the id token's payload. They also cache the id token on TidAuthLib, save the
 * tokens and, for a code login, set the login state. apiUrl lives in the companion, so changing it
 * affects every instance's later calls.
 */
package com.skt.tid.network

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skt.tid.TidAuthLib
import com.skt.tid.TidExceptionHandler
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.model.SaveTokenLauncher
import com.skt.tid.model.TokenStorage
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.PreferenceUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The T-ID auth server's API under apiUrl: token (code and refresh grants), userinfo, tokeninfo,
 * logout and the resource paths, which take the access token as a Bearer token.
 */
class AuthRepository {

    /**
     * Base URLs of the three auth environments; each ends in "/", so paths are appended directly.
     */
    enum class SERVER(val hostUrl: String) {
        PRD("https://auth.tid.example/"),
        STG("https://stg-auth.tid.example/"),
        DEV("https://dev-auth.tid.example/")
    }

    companion object {
        /** The server's base URL, ending in "/"; setServer changes it. */
        @JvmStatic
        var apiUrl: String = SERVER.PRD.hostUrl

        /** Claims of the id token that are about the token itself, not the user. */
        private val USER_INFO_BLACK_LIST = setOf("iss", "aud", "exp", "iat", "nbf", "nonce", "at_hash", "azp", "auth_time", "jti")
    }

    /** The payload of a JWT (its second part), decoded from base64url. */
    fun getIdToken(idToken: String): ByteArray =
        Base64.decode(idToken.split(".").getOrElse(1) { "" }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The claims of a JSON object without the token's own claims. */
    fun removeBlackListFromUserInfo(json: String): Map<String, Any?> {
        // Gson reads numbers as Double and nested objects as maps, and empty or "null" input gives
        // an empty map. For example, {"sub":"u1","exp":170} keeps only sub; only top-level keys
        // are filtered.
        val map: Map<String, Any?> = Gson().fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
        return map.filterKeys { it !in USER_INFO_BLACK_LIST }
    }

    /** Exchanges an authorization code for tokens, keeps them and the user's claims. */
    suspend fun processAuthorizeWithCode(
        context: Context,
        builder: AuthorizeRequestBuilder,
        codeVerifier: String?,
        tidExceptionHandler: TidExceptionHandler
    ): AuthResult? = requestToken(context, builder, codeVerifier, LoginType.ID_PWD_LOGIN)

    /** Refreshes the tokens with the refresh token; the new ones are kept. */
    suspend fun refreshToken(context: Context, clientId: String, refreshToken: String, codeVerifier: String?): AuthResult {
        // A refresh grant that passes no login type, so the saved login state is left as it is.
        val builder = AuthorizeRequestBuilder(clientId)
            .setGrantType(AuthorizeConstants.GRANT.REFRESH_TOKEN)
            .setRefreshToken(refreshToken)
        return requestToken(context, builder, codeVerifier, null)
    }

    private suspend fun requestToken(context: Context, builder: AuthorizeRequestBuilder, codeVerifier: String?, loginType: LoginType?): AuthResult {
        // The grant and its parameters come from builder.queryParams and are sent as a form body,
        // with no bearer token.
        val response = request("POST", apiUrl + "token", FORM, builder.queryParams, null)
        // A non-2xx status or an I/O failure returns the raw response wrapped in AuthResult, and
        // nothing is saved.
        if (!response.HTTP_SUCCESS) return AuthResult(response)
        val tokenInfo = Gson().fromJson(response.response, TokenInfo::class.java)
        // A body without an access token, or a "null" body, counts as an invalid result even with
        // a 2xx status.
        if (tokenInfo?.accessToken.isNullOrEmpty()) return AuthResult(ErrorResponse.Code.ERROR_INVALID_RESULT.getErrorResponse())
        // The caller's code verifier is attached to the tokens before they are saved.
        tokenInfo.codeVerifier = codeVerifier
        // When an id token is present, its payload claims become userInfo, minus the token's own
        // claims and any null values. The raw token is cached only if a TidAuthLib instance
        // exists.
        tokenInfo.idToken?.let { idToken ->
            tokenInfo.userInfo = removeBlackListFromUserInfo(String(getIdToken(idToken), Charsets.UTF_8))
                .filterValues { it != null }.mapValues { it.value!! }
            TidAuthLib._tidAuthLib?.mCachedIdToken = idToken
        }
        // Builds the launcher and invokes it at once, so the tokens are saved before the login
        // state is set and before the result is returned.
        SaveTokenLauncher(TokenStorage(context), tokenInfo, codeVerifier)()
        // Only the code exchange passes a type, ID_PWD_LOGIN, so only it marks the user as logged
        // in.
        loginType?.let { PreferenceUtil.newInstance(context).setLoginState(it) }
        return AuthResult(ErrorResponse.Code.OK.getErrorResponse(), tokenInfo)
    }

    /** The user's claims from userinfo, as resultMap. */
    fun userInfo(accessToken: String): AuthResult {
        val response = request("GET", apiUrl + "userinfo", null, null, accessToken)
        if (!response.HTTP_SUCCESS) return AuthResult(response)
        // Claims with null values are dropped, so resultMap holds only non-null values.
        val map = removeBlackListFromUserInfo(response.response).filterValues { it != null }.mapValues { it.value!! }
        return AuthResult(ErrorResponse.Code.OK.getErrorResponse(), resultMap = map)
    }

    /** Whether the server still accepts the access token. */
    fun checkToken(accessToken: String): AuthResult {
        val response = request("GET", apiUrl + "tokeninfo", null, null, accessToken)
        // On success the raw tokeninfo body is returned as result.
        return if (response.HTTP_SUCCESS) AuthResult(ErrorResponse.Code.OK.getErrorResponse(), result = response.response) else AuthResult(response)
    }

    /** Ends the session of the access token on the server. */
    fun logout(clientId: String, accessToken: String): AuthResult {
        // The client id is the only form field, sent along with the bearer token.
        val response = request("POST", apiUrl + "logout", FORM, "client_id=$clientId", accessToken)
        return if (response.HTTP_SUCCESS) AuthResult(ErrorResponse.Code.OK.getErrorResponse()) else AuthResult(response)
    }

    /** A resource call with the access token; the body is the result. */
    fun resource(url: String, method: String, jsonBody: String?, accessToken: String): NetworkResponse =
        request(method, url, JSON, jsonBody, accessToken)

    /**
     * Every request carries an Accept header for JSON. Authorization is set only when there is a
     * token, and Content-Type only when there is a body.
     */
    private fun request(method: String, url: String, contentType: String?, body: String?, accessToken: String?): NetworkResponse {
        Debug.d("$method $url")
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // The same timeout bounds the connect and each read.
            connection.connectTimeout = NetworkConfig.requestTimeout
            connection.readTimeout = NetworkConfig.requestTimeout
            // Redirects are not followed, so a 3xx reply comes back with its own status and body.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json; charset=utf-8")
            accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // The body stream is closed before the status is read.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Waits for the reply; a non-2xx status does not throw here.
            val code = connection.responseCode
            // For example, 200 reads inputStream and 401 reads errorStream; a null errorStream
            // gives an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // headerFields keys the status line under null, and that entry is dropped from
            // headers.
            NetworkResponse(code, text).apply { headers = connection.headerFields.filterKeys { it != null } }
        } catch (e: IOException) {
            Debug.exception(e)
            // An I/O failure becomes a response whose status is HTTP_IO_EXCEPTION's code with an
            // empty body, instead of an exception.
            NetworkResponse(ErrorResponse.Code.HTTP_IO_EXCEPTION.code, "")
        } finally {
            // Runs on every path, after the body has been read or the failure caught.
            connection?.disconnect()
        }
    }

    /**
     * Content types for form and JSON bodies, both UTF-8.
     */
    private val FORM = "application/x-www-form-urlencoded; charset=utf-8"
    private val JSON = "application/json; charset=utf-8"
}
