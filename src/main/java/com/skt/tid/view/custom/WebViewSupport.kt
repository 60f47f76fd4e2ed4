/*
 * Support types for TidAuthWebView: the user-agent suffix it sends, the listeners through which it
 * reports page outcomes and server errors, and a client for popup windows that forwards every link
 * to the main web view.
 */
package com.skt.tid.view.custom

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.skt.tid.TidAuthLib

/** The user agent suffix that tells the T-ID pages which SDK and app they run in. */
open class UserAgentHelper {
    fun getUserAgentSuffix(context: Context): String =
        " TidSDK/${TidAuthLib.getVersion()} (${context.packageName})"
}

/** What TidAuthWebView found while loading: results, unknown links and network errors. */
interface UrlLoadInterface {
    fun onTidResourceResult(type: String, url: String)
    fun onTidLoginResult(type: String, url: String)
    fun onUnknownUrl(type: String, url: String)
    fun onNetworkError(reason: String)
}

fun interface ServerErrorListener {
    fun onServerError(code: Int)
}

/** Who is told about custom tabs the page opens. */
interface CustomTabListener

/**
 * Client of a popup window the page opened: its links load in the main TidAuthWebView, so results
 * and schemes are routed the same way.
 */
class PopupWebViewClient(private val authWebView: TidAuthWebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Without a request or URL this returns false, and the popup handles the load itself.
        val url = request?.url?.toString() ?: return false
        authWebView.load(url)
        // Returning true stops the popup from loading the URL, so the page appears only in the
        // main view.
        return true
    }
}
