/*
 * Origins of web step results. TidAuthWebViewActivity sends WEBVIEW_MAIN_CLOSE for every close or
 * cancel, and APPVIEW_MAIN_LOGIN_RESULT for encoded callback URLs.
 */
package com.skt.tid.view.webview

/**
 * Where a web step result comes from, which tells WebProcessResult how to parse it. The WEBVIEW_
 * and APPVIEW_ names are those of the custom tab and WebView screens.
 */
enum class WebProcessType {
    WEBVIEW_NOT_AVAILABLE,
    WEBVIEW_MAIN_CLOSE,
    APPVIEW_MAIN_LOGIN_RESULT,
    TYPE_CANCEL,
    TYPE_SCHEME,
    TYPE_RESULT_ONLY,
    TYPE_INVALID_URL,
    TYPE_NO_WEBVIEW,
    TYPE_LOAD_CUSTOMTAB,
    TYPE_JSBRIDGE,
    TYPE_CHECK_IN_APP,
    TYPE_URL_COLLECT,
    TYPE_CHECK_PROVIDER_LOGIN
}
