/*
 * Collects the query parameters and HTTP headers for authorize-related requests in two maps, which
 * callers fill through chained setters that each return the same builder. Query values go through
 * a private helper that skips nulls into an insertion-ordered map, and headers go into a separate
 * hash map. The primary constructor sets JSON headers, device info, state, nonce and a code
 * response type. The client-id constructor supplies random state and nonce. queryParams then joins
 * the query map into one key=value string.
 */
package com.skt.tid.network.builder

import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.utils.Debug
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.extension.StringEncodingUtils
import com.skt.tid.view.vo.AuthenticatorInfo
import java.math.BigInteger
import java.security.SecureRandom

/**
 * Authorize 및 연관 API의 Query parameter 및 Header property 모음
 */
class AuthorizeRequestBuilder {
    // Query parameters
    var hashMap: MutableMap<String, String> = LinkedHashMap()
    /**
     * Assigned only in the primary constructor; the secondary constructor delegates there, so it
     * is always initialised.
     */
    var header: HashMap<String, String>
    /**
     * Holds the object the generator returned at construction; later setDeviceInfo calls change
     * only the device_info entry, not this field.
     */
    var deviceInfo: DeviceInfo? = null

    /**
     * The parameter shadows the deviceInfo property, so the passed object is serialised but never
     * stored here.
     */
    fun setDeviceInfo(deviceInfo: DeviceInfo?, appKeyHash: String? = null, requiresUtf8Encoding: Boolean = true): AuthorizeRequestBuilder {
        // Assigned even when appKeyHash is null, so the default argument clears any hash the
        // object already carried.
        deviceInfo?.appKeyHash = appKeyHash
        val b64 = deviceInfo?.toJson()
        setData("device_info", if(requiresUtf8Encoding) StringEncodingUtils.encodeUtf8(b64) else b64)
        return this
    }

    /**
     * Returns the live map, so caller changes to it alter this builder's headers.
     */
    fun getHeaderMap(): HashMap<String, String> = header

    /**
     * Empty string when no display has been set.
     */
    val display: String
        get() = hashMap["display"] ?: ""

    /**
     * For an absent key, toString on null yields the text "null" rather than an empty string.
     */
    fun get(key: String): String = hashMap[key].toString()

    val nonce: String
        get() = hashMap["nonce"] ?: ""

    val queryParams: String
        get() {
            // With entries state=a then nonce=b, the loop builds "state=a&nonce=b&" and dropLast
            // removes the trailing ampersand; an empty map gives an empty string.
            val sb = StringBuilder()
            for (key in hashMap.keys) {
                // Keys come out in first-insertion order, and an overwritten key keeps its
                // original position. Values set through the login-hint, redirect or target-link
                // setters were already passed through encodeUtf8 once and pass through it again
                // here.
                sb.append(key + "=" + StringEncodingUtils.encodeUtf8(hashMap[key]) + "&")
            }
            return sb.toString().dropLast(1)
        }

    /**
     * The call order fixes the query order: device_info, then state, nonce and response_type.
     */
    constructor(state: String, nonce: String, appKeyHash: String? = null) {
        header = HashMap()
        header["Accept"] = "application/json; charset=utf-8"
        header["Content-Type"] = "application/json; charset=utf-8"

        deviceInfo = DeviceInfoGenerator.getDeviceInfo()
        setDeviceInfo(deviceInfo, appKeyHash)
        setState(state)
        setNonce(nonce)
        setResponseType(AuthorizeConstants.RESPONSE_TYPE.CODE)
    }

    /**
     * Both state and nonce come from randomValue, and client_id is appended after response_type.
     */
    constructor(clientId: String) : this(randomValue(), randomValue()) {
        setClientID(clientId)
    }

    /**
     * A null value is skipped, so any value already stored under that key stays.
     */
    private fun setData(key: String, data: String?) {
        data?.let {
            hashMap[key] = it
        }
    }

    /**
     * Replaces any existing scope with "openid profile".
     */
    fun addScopeWithProfile(path: String): AuthorizeRequestBuilder {
        setData("scope", "$OIDC_SCOPE $ADD_SCOPE_PROFILE")
        return this
    }

    fun addWebToWebScope(): AuthorizeRequestBuilder {
        setData("scope", OIDC_SCOPE)
        return this
    }

    fun addedExceptionParams(params: String): AuthorizeRequestBuilder {
        setData("added_exceptions", params)
        return this
    }

    fun setAccessToken(token: String?): AuthorizeRequestBuilder {
        // Shares the Authorization key with setMigrationToken, so whichever runs last decides the
        // value.
        if (StringEncodingUtils.isNotNullOrEmpty(token)) {
            header[HEADER_KEY_NEW_ACCESS_TOKEN] = PREFIX_ACCESS_TOKEN + token
        }
        return this
    }

    fun setAcrValues(acrValues: String?): AuthorizeRequestBuilder {
        setData("acr_values", acrValues)
        return this
    }

    fun setAuthCode(authCode: String): AuthorizeRequestBuilder {
        setData("code", authCode)
        return this
    }

    /**
     * BIO sets only the display; SCHEME also sends the scheme URI as login hint and ACR POS. A
     * null or other type leaves the parameters unchanged.
     */
    internal fun setAuthenticator(authenticatorData: AuthenticatorInfo?): AuthorizeRequestBuilder {
        when (authenticatorData?.applicationType) {
            APPLICATION_TYPE_BIO -> {
                setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
            }
            APPLICATION_TYPE_SCHEME -> {
                // Inside this branch, authenticatorData is smart-cast to non-null because its
                // applicationType matched.
                setLoginHint(authenticatorData.uri) // Scheme URI
                setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
                setAcrValues(AuthorizeConstants.ACR.POS)
            }
        }
        return this
    }

    fun setCMDType(type: String?): AuthorizeRequestBuilder {
        setData("cmd_type", type)
        return this
    }

    fun setCallbackUrl(url: String): AuthorizeRequestBuilder {
        setData("cb_url", url)
        return this
    }

    fun setClientID(clientId: String): AuthorizeRequestBuilder {
        setData("client_id", clientId)
        return this
    }

    fun setCodeChallengeMethod(method: String = "S256"): AuthorizeRequestBuilder {
        setData("code_challenge_method", method)
        return this
    }

    fun setCodeChallenge(challenge: String): AuthorizeRequestBuilder {
        setData("code_challenge", challenge)
        return this
    }

    fun setCodeVerifier(verifier: String): AuthorizeRequestBuilder {
        setData("code_verifier", verifier)
        return this
    }

    /**
     * Any non-null cookie, even an empty one, switches display to SESSION and overrides an earlier
     * display.
     */
    fun setCookie(cookie: String?): AuthorizeRequestBuilder {
        if (cookie != null) {
            setDisplay(AuthorizeConstants.DISPLAY.SESSION)
            header[HEADER_KEY_COOKIE] = cookie
        }
        return this
    }

    fun setDisplay(display: AuthorizeConstants.DISPLAY?): AuthorizeRequestBuilder {
        setData("display", display?.type)
        return this
    }

    fun setErrorUri(uri: String?): AuthorizeRequestBuilder {
        setData("error_uri", uri)
        return this
    }

    /**
     * Passing false does not remove a forked entry set earlier.
     */
    fun setForked(forked: Boolean): AuthorizeRequestBuilder {
        if (forked) {
            setData("forked", "true")
        }
        return this
    }

    fun setGrantType(grantType: AuthorizeConstants.GRANT): AuthorizeRequestBuilder {
        setData("grant_type", grantType.type)
        return this
    }

    fun setIdentityHint(identityHint: String?): AuthorizeRequestBuilder {
        setData("identity_hint", identityHint)
        return this
    }

    fun setIss(iss: String?): AuthorizeRequestBuilder {
        setData("iss", iss)
        return this
    }

    fun setLandingUri(uri: String?): AuthorizeRequestBuilder {
        setData("landing_uri", uri)
        return this
    }

    fun setLanguage(language: String = "KR"): AuthorizeRequestBuilder {
        setData("language", language)
        return this
    }

    fun setLoginHint(loginHint: String?): AuthorizeRequestBuilder {
        // A null hint keeps an earlier login_hint only if encodeUtf8 returns null for null input.
        setData("login_hint", StringEncodingUtils.encodeUtf8(loginHint))
        return this
    }

    fun setMaxAge(maxAge: Int): AuthorizeRequestBuilder {
        setData("max_age", maxAge.toString())
        return this
    }

    /** Migration token
     * @param token Migration token
     * @param prefix Authorization header value prefix
     */
    fun setMigrationToken(token: String?, prefix: String): AuthorizeRequestBuilder {
        Debug.d("setMigrationToken()")
        if (StringEncodingUtils.isNotNullOrEmpty(token)) {
            header[HEADER_KEY_NEW_ACCESS_TOKEN] = prefix + token
        }
        return this
    }

    fun setNonce(nonce: String?): AuthorizeRequestBuilder {
        setData("nonce", nonce)
        return this
    }

    /**
     * Keys already present are overwritten in place; new keys are appended at the end of the
     * query.
     */
    fun setParams(params: Map<String, String>): AuthorizeRequestBuilder {
        for (entry in params.entries) {
            setData(entry.key, entry.value)
        }
        return this
    }

    fun setPrompt(prompt: AuthorizeConstants.PROMPT?): AuthorizeRequestBuilder {
        setData("prompt", prompt?.type)
        return this
    }

    fun setRecent(iss: String?): AuthorizeRequestBuilder {
        setData("recent", iss)
        return this
    }

    fun setRedirectUri(redirectUri: String?): AuthorizeRequestBuilder {
        setData("redirect_uri", StringEncodingUtils.encodeUtf8(redirectUri))
        return this
    }

    fun setRefreshToken(refreshToken: String): AuthorizeRequestBuilder {
        setData("refresh_token", refreshToken)
        return this
    }

    fun setRequiredService(type: String): AuthorizeRequestBuilder {
        setData("required_service", type)
        return this
    }

    fun setResponseMode(responseMode: AuthorizeConstants.RESPONSE_MODE): AuthorizeRequestBuilder {
        setData("response_mode", responseMode.type)
        return this
    }

    fun setAcrValues(acr: AuthorizeConstants.ACR?): AuthorizeRequestBuilder {
        // A null acr leaves any earlier acr_values untouched.
        setData("acr_values", acr?.type?.let { StringEncodingUtils.encodeUtf8(it) })
        return this
    }

    fun setResponseType(responseType: AuthorizeConstants.RESPONSE_TYPE): AuthorizeRequestBuilder {
        setData("response_type", responseType.type)
        return this
    }

    /**
     * The set merge keeps openid from appearing twice. For {"profile", "email"} the result is
     * "profile email openid", with openid last unless the caller's set already held it.
     */
    fun setScope(scopeList: Set<String>): AuthorizeRequestBuilder {
        val scope = StringBuilder("")
        val list = mutableSetOf<String>()
        list.addAll(scopeList)
        list.add(OIDC_SCOPE)
        list.forEach {
            scope.append("${it.trim()} ")
        }
        setData("scope", scope.toString().trim())
        return this
    }

    /**
     * A null or empty list stores an empty string, which is non-null and so overwrites any earlier
     * acr_values.
     */
    fun setAcrValues(acrValues: ArrayList<AuthorizeConstants.ACR?>?): AuthorizeRequestBuilder {
        val mergeAcr = StringBuilder()

        if (acrValues != null && !acrValues.isEmpty()) {
            for (i in 0 until acrValues.size) {
                val nowIndex = acrValues[i]
                // A null element appends the text "null" to the builder.
                mergeAcr.append(nowIndex?.type)
                mergeAcr.append(" ")
            }
            // Removes the trailing space, so [A, B] becomes "A B" using each type string.
            mergeAcr.delete(mergeAcr.length - 1, mergeAcr.length)
        }

        setData("acr_values", mergeAcr.toString())
        return this
    }

    fun setState(state: String?): AuthorizeRequestBuilder {
        setData("state", state)
        return this
    }

    fun setTargetLinkUri(uri: String?): AuthorizeRequestBuilder {
        setData("target_link_uri", StringEncodingUtils.encodeUtf8(uri))
        return this
    }

    fun setTermsGroupCd(groupCd: String): AuthorizeRequestBuilder {
        setData("terms_group_cd", groupCd)
        return this
    }

    // Header TID token
    fun setTidToken(token: String?): AuthorizeRequestBuilder {
        // A non-empty token sets Proxy-Authorization with the Bearer prefix and also forces
        // display to SESSION.
        if (StringEncodingUtils.isNotNullOrEmpty(token)) {
            setDisplay(AuthorizeConstants.DISPLAY.SESSION)
            header[HEADER_KEY_TID_TOKEN] = PREFIX_ACCESS_TOKEN + token
        }
        return this
    }

    companion object {
        private const val OIDC_SCOPE = "openid"
        private const val ADD_SCOPE_PROFILE = "profile"
        private const val APPLICATION_TYPE_BIO = "BIO"
        const val APPLICATION_TYPE_SCHEME = "SCHEME"
        private const val HEADER_KEY_TID_TOKEN = "Proxy-Authorization"
        private const val HEADER_KEY_COOKIE = "Cookie"
        const val PREFIX_ACCESS_TOKEN = "Bearer "

        /**
         * The same key receives Bearer tokens from setAccessToken and the migration prefixes
         * through setMigrationToken.
         */
        const val HEADER_KEY_NEW_ACCESS_TOKEN = "Authorization"
        const val PREFIX_MIGRATION_SSO_TOKEN = "Sso "
        const val PREFIX_MIGRATION_ACCESS_TOKEN = "Oidc1 "

        private val secureRandom = SecureRandom()

        /**
         * Draws a uniform value in 0 until 2^130 and writes it in base 32. Since 130 bits make 26
         * base-32 digits, the string is at most 26 characters, shorter when leading digits are
         * zero.
         */
        private fun randomValue(): String = BigInteger(130, secureRandom).toString(32)
    }
}
