/*
 * Hosts TidAuthWebView for one web step and turns what the page does into exactly one
 * WebProcessResult. The page reports through UrlLoadInterface, the server-error listener and the
 * tidSDK JavaScript bridge. A network failure opens an error screen, whose result either reloads
 * loadUrl or closes the flow. deliver and handOver share the delivered flag, so only the first
 * result reaches the handler, and onDestroy sends a close only when nothing was delivered.
 */
package com.skt.tid.view.webview

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.activity.OnBackPressedCallback
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.Utils
import com.skt.tid.utils.extension.encodeBase64SRFC
import com.skt.tid.view.TidBaseActivity
import com.skt.tid.view.custom.ServerErrorListener
import com.skt.tid.view.custom.TidAuthWebView
import com.skt.tid.view.custom.UrlLoadInterface
import com.skt.tid.view.error.TidNetworkErrorActivity
import com.skt.tid.view.error.TidNoResponseActivity
import com.skt.tid.view.vo.WebProcessResult

/**
 * The SDK's WebView screen (INTENT_LOAD_URL): it shows the T-ID pages and hands what they end with
 * (the callback URL, a resource result, a cancel) to the result handler of the running job.
 */
internal class TidAuthWebViewActivity : TidBaseActivity(), UrlLoadInterface {
    lateinit var webView: TidAuthWebView
    /**
     * Kept so that a retry from an error screen reloads the same page.
     */
    private var loadUrl: String? = null
    /**
     * Keeps each load to at most one result.
     */
    private var delivered = false

    override fun setupViews() {
        webView = TidAuthWebView(this)
        setContentView(webView)
        webView.setOnUrlEvent(this)
        // The server's code is ignored; every server error opens the no-response screen.
        webView.serverErrorListener = ServerErrorListener { openErrorScreen(TidNoResponseActivity::class.java) }
        // The page calls these methods on a WebView background thread, not on the UI thread.
        webView.addJavascriptInterface(JavascriptBridge(), "tidSDK")
        // back goes back in the page history; at its start it closes the flow
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else deliver(WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE))
            }
        })
        // Loading comes last, so the listeners and the bridge are in place for the first events.
        load()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, load would read the extras of the first intent again.
        setIntent(intent)
        // The new URL gets its own result; without the reset, deliver would drop it.
        delivered = false
        load()
    }

    private fun load() {
        loadUrl = intent.getStringExtra("INTENT_LOAD_URL")
        // A null, blank or non-http(s) URL ends the screen at once with TYPE_INVALID_URL.
        if (!Utils.isValidWebUrl(loadUrl)) {
            deliver(WebProcessResult(WebProcessType.TYPE_INVALID_URL))
            return
        }
        webView.load(loadUrl!!)
    }

    /** The page reached the callback URL: a login (or page) result, or a request to reopen in the app. */
    override fun onTidLoginResult(type: String, url: String) {
        when {
            // A reopen request passes the raw URL on.
            type == TidAuthWebView.TYPE_REOPEN_INAPP -> deliver(WebProcessResult(WebProcessType.TYPE_CHECK_IN_APP, url))
            // An error parameter equal to the USER_CANCEL code, compared as text, closes the flow
            // instead of reporting a login result.
            Uri.parse(url).getQueryParameter("error") == ErrorResponse.Code.USER_CANCEL.code.toString() ->
                deliver(WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE))
            else -> deliver(WebProcessResult(WebProcessType.APPVIEW_MAIN_LOGIN_RESULT, url.encodeBase64SRFC()))
        }
    }

    override fun onTidResourceResult(type: String, url: String) {
        // The type is ignored; every resource result becomes TYPE_CHECK_PROVIDER_LOGIN with the
        // URL.
        deliver(WebProcessResult(WebProcessType.TYPE_CHECK_PROVIDER_LOGIN, url))
    }

    override fun onUnknownUrl(type: String, url: String) {
        // Unknown URLs are only logged; the page stays and no result is sent.
        Debug.d("Unknown url: $url")
    }

    override fun onNetworkError(reason: String) {
        // Only the reason "no_response" opens TidNoResponseActivity; any other reason opens the
        // generic screen.
        openErrorScreen(if (reason == "no_response") TidNoResponseActivity::class.java else TidNetworkErrorActivity::class.java)
    }

    private fun openErrorScreen(screen: Class<out TidNetworkErrorActivity>) {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, screen), TidNetworkErrorActivity.DEFAULT_CODE)
    }

    /** Back on an error screen tries the page again; confirm closes the flow. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode and resultCode are not checked. Only the action "close" ends the flow;
        // anything else, including null data, reloads loadUrl.
        if (data?.getStringExtra("action") == "close") {
            deliver(WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE))
        } else {
            loadUrl?.let { webView.load(it) }
        }
    }


    override fun onDestroy() {
        // A screen destroyed without a result still reports a close. handOver is used because the
        // activity is already finishing.
        if (!delivered) handOver(WebProcessResult(WebProcessType.WEBVIEW_MAIN_CLOSE))
        super.onDestroy()
    }

    private fun deliver(result: WebProcessResult) {
        // A second result is dropped, for example a close that follows a login result.
        if (delivered) return
        handOver(result)
        // finish comes after handOver, so onDestroy finds delivered set and sends nothing more.
        finish()
    }

    private fun handOver(result: WebProcessResult) {
        // The flag is set before the handler runs, so a deliver triggered from inside the handler
        // is dropped.
        delivered = true
        val lib = TidAuthLib.getInstance(this)
        (lib.customTabInterfaceResult ?: lib.getPresentWebInterfaceResult() ?: lib.getWebViewInterfaceResult())?.onResult(result)
    }

    /** The page's `tidSDK.closeTask(task, json)` calls. */
    inner class JavascriptBridge {
        @JavascriptInterface
        fun closeTask(taskType: String, result: String?) {
            // WebView methods must run on the UI thread, and bridge calls arrive on another
            // thread.
            runOnUiThread { webView.handleSubWebView(this@TidAuthWebViewActivity, taskType, result) }
        }
    }
}
