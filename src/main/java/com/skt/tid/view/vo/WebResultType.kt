/*
 * Closed set of kinds a parsed web step result can carry. Errors are split by cause; the other
 * kinds are URL, scheme, reopen and resource outcomes.
 */
package com.skt.tid.view.vo

/** What a parsed web step result holds. */
enum class WebResultType {
    TYPE_ERROR,
    TYPE_URL,
    TYPE_SCHEME,
    TYPE_ERROR_URL,
    TYPE_ERROR_WEBVIEW_NOT_INSTALLED,
    TYPE_ERROR_CUSTOMTAB,
    TYPE_REOPEN_INAPP,
    TYPE_REOPEN_WEBVIEW,
    TYPE_RESOURCE
}
