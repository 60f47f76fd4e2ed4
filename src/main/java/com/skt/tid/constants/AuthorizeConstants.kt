/*
 * The fixed strings sent as OAuth parameter values. Each enum's type is the text that is sent, so
 * a constant's name and its value can differ: GRANT.CODE sends "authorization_code".
 */
package com.skt.tid.constants

/**
 * Values of the authorize and token request parameters.
 */
object AuthorizeConstants {
    enum class DISPLAY(val type: String) {
        WEBVIEW("webview"), NATIVEVIEW("nativeview"), APPVIEW("appview"), SCHEME("scheme"), SESSION("session")
    }

    enum class GRANT(val type: String) {
        CODE("authorization_code"), REFRESH_TOKEN("refresh_token")
    }

    enum class RESPONSE_TYPE(val type: String) {
        CODE("code")
    }

    enum class RESPONSE_MODE(val type: String) {
        QUERY("query"), FRAGMENT("fragment")
    }

    enum class PROMPT(val type: String) {
        NONE("none"), LOGIN("login"), CONSENT("consent")
    }

    enum class ACR(val type: String) {
        POS("pos")
    }
}
