/*
 * Open, read-only holder of access and refresh tokens, expiry, sub and an optional subsId,
 * extended by TidAuthInfo with an ID token.
 */
package com.skt.tid.network.response

open class TidTokenInfo(
    val accessToken: String,
    val expiresIn: Int,
    val refreshToken: String,
    val sub: String,
    val subsId: String?
) {

    override fun toString(): String {
        return "TidAuthInfo(accessToken=$accessToken, expiresIn=$expiresIn, refreshToken=$refreshToken, sub=$sub, subsId=$subsId)"
    }
}
