/*
 * Token set that adds an ID token to TidTokenInfo's access token, expiry, refresh token, sub and
 * subsId, passing those five to the parent.
 */
package com.skt.tid.network.response

class TidAuthInfo(
    accessToken: String,
    expiresIn: Int,
    refreshToken: String,
    val idToken: String,
    sub: String,
    subsId: String?
) : TidTokenInfo(
    accessToken, expiresIn, refreshToken, sub, subsId
) {

    override fun toString(): String {
        return "TidAuthInfo(accessToken=$accessToken, expiresIn=$expiresIn, refreshToken=$refreshToken, idToken=$idToken, sub=$sub, subsId=$subsId)"
    }
}
