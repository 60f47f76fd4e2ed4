/*
 * Turns a TokenInfo into a TidAuthInfo or a TidTokenInfo, and returns null as soon as a required
 * token field or the sub claim is missing. The two builders differ only in that the auth form
 * requires and carries the ID token. Claim values are turned into strings through convertToString.
 */
@file:JvmName("TokenInfoKt")

package com.skt.tid.network.response

/**
 * Char arrays become the text of their characters, not the array's default toString output.
 */
private fun convertToString(value: Any?): String? {
    return when (value) {
        null -> null
        is String -> value
        is CharArray -> String(value)
        else -> value.toString()
    }
}

fun TokenInfo.getAuthInfo(): TidAuthInfo? {
    val at = this.accessToken ?: return null
    val ea = this.expiresIn ?: return null
    val rt = this.refreshToken ?: return null
    val id = this.idToken ?: return null
    // sub is required, while subs_id below is optional and passes through as null when it is
    // absent.
    val sub = this.userInfo?.get("sub")?.let { convertToString(it) } ?: return null
    return TidAuthInfo(
        at, ea, rt, id, sub, this.userInfo?.get("subs_id")?.let{ convertToString(it) }
    )
}

fun TokenInfo.getTokenInfo(): TidTokenInfo? {
    val at = this.accessToken ?: return null
    val ea = this.expiresIn ?: return null
    val rt = this.refreshToken ?: return null
    val sub = this.userInfo?.get("sub")?.let { convertToString(it)} ?: return null
    return TidTokenInfo(
        at, ea, rt, sub, this.userInfo?.get("subs_id")?.let { convertToString(it)}
    )
}
