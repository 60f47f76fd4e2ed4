/*
 * Holds token fields that Gson fills from their snake_case JSON names. It also holds fields set
 * locally: the code verifier, the user-info claims and a creation date string.
 */
package com.skt.tid.network.response

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("access_token")
    var accessToken: String?,
    @SerializedName("refresh_token")
    var refreshToken: String?,
    @SerializedName("expires_in")
    var expiresIn: Int?,
    @SerializedName("id_token")
    var idToken: String?,
    // internal info
    var codeVerifier: String? = null,
    var userInfo: Map<String, Any>? = null,
    var createDate: String? = null,
) {
}
