/*
 * A WebView for a login flow that sets up its settings, cookies and user agent when it is built.
 * It loads pages with a device-info header and sends every non-network URL a page opens through
 * handleScheme, which passes it to phone, SMS, mail, intent or market handlers, SDK callbacks or
 * browsers. TidWebViewClient tracks currentUrl and a single load-timeout task on the main looper,
 * and reports network or server errors only for the URL last navigated to. TidWebChromeClient
 * shows native dialogs for JavaScript alerts and confirms, and gives popup windows to a separate
 * WebView. Results go back to the page as javascript: URLs that call tidSDK.closeTask. Listeners
 * should be set before navigation, because every callback is null-safe and events that arrive
 * while a listener is null are dropped.
 */
package com.skt.tid.view.custom

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.skt.tid.TidAuthLib
import com.skt.tid.network.NetworkConfig
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.getCallbackUrl
import com.skt.tid.utils.extension.launchIntent
import com.skt.tid.view.WebResult
import com.skt.tid.view.customtab.CustomTabFallback
import com.skt.tid.view.customtab.CustomTabManager
import com.skt.tid.view.customtab.CustomTabsHelper
import com.skt.tid.view.customtab.TidCustomTabActivity

/**
 * The lint suppression covers the javaScriptEnabled = true set in init.
 */
@SuppressLint("SetJavaScriptEnabled")
class TidAuthWebView @JvmOverloads
constructor(
    val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(mContext, attrs, defStyleAttr) {

    // Receives routed scheme results and network errors; while it is null these events go nowhere.
    private var urlLoadInterface: UrlLoadInterface? = null

    private var currentUrl: String? = null

    var mSubWebView: WebView? = null
    var serverErrorListener: ServerErrorListener? = null
    var customTabListener: CustomTabListener? = null

    // The companion inherits getUserAgentSuffix from UserAgentHelper, which init appends to the
    // default user agent.
    companion object : UserAgentHelper() {

        const val TASK_TEL = "tel:"
        const val TASK_SMS = "sms:"
        const val TASK_MAIL = "mailto:"
        const val CLOSE_WEB_VIEW = "closeWebview"
        const val MAIL_TYPE = "message/rfc822"

        /**
         * Name of the request header that load fills with the device info JSON whenever that info
         * is available.
         */
        internal const val HEADER_DEVICE_INFO = "tid-device-info"

        /**
         * These prefixes are swapped for https by openCustomTab and openExternalBrowser, keeping
         * host and path.
         */
        const val OPEN_BROWSER = "openbrowser://"
        const val EXTERNAL_BROWSER = "externalbrowser://"

        const val TYPE_UNKNOWN = "UNKNOWN"
        const val TYPE_RESOURCE = "RESOURCE"
        const val TYPE_LOGIN = "LOGIN"
        const val TYPE_REOPEN_INAPP = "REOPEN_INAPP"
        const val TYPE_CALL = "CALL"
        const val TYPE_SMS = "SMS"
        const val TYPE_MAIL = "MAIL"
        const val TYPE_INTENT = "INTENT"

        const val OPEN_TASK_EVENT_LOG = "eventLog"
        const val OPEN_TASK_CLICK_LOG = "clickLog"
        const val ACCESS_TOKEN = "access_token"
        /**
         * enableUserIVI appends this to the user agent.
         */
        const val iviUserAgent = ";In-Vehicle automotive;oidc-qr"
    }


    init {
        val thisWebView = this

        isFocusable = true
        isFocusableInTouchMode = true
        // The switch follows the app's debuggable flag, so remote inspection is on only in
        // debuggable builds; the setting is static and applies to every WebView in the process.
        setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        with(settings) {
            javaScriptEnabled = true
            saveFormData = false
            savePassword = false
            allowFileAccess = false

            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true

            javaScriptCanOpenWindowsAutomatically = true
            // Every load bypasses the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // A fixed 100% zoom keeps the system font size from rescaling the pages.
            textZoom = 100

            val currentUserAgent = this.userAgentString
            this.userAgentString = currentUserAgent.plus(getUserAgentSuffix(mContext))
            // Together with javaScriptCanOpenWindowsAutomatically, window.open reaches
            // onCreateWindow instead of replacing this page.
            setSupportMultipleWindows(true)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(thisWebView, true)

        webViewClient = TidWebViewClient()
        webChromeClient = TidWebChromeClient()
    }

    // The caller's header map is changed in place by adding the device info. The load is posted,
    // so loadUrl runs on the view's thread after the current message, while currentUrl is set at
    // once. handleSubWebView and RefreshTokenResultCallback also pass javascript: URLs here, which
    // makes the script string the currentUrl.
    fun load(url: String, header: HashMap<String, String> = HashMap()) {
        currentUrl = url
        val deviceInfo = TidAuthLib.getInstance(mContext).getDeviceInfo()?.toJson()
        deviceInfo?.run { header[HEADER_DEVICE_INFO] = this }
        this.post { this.loadUrl(url, header) }
    }

    // Runs at once without posting; it adds no header and leaves currentUrl unchanged. A null or
    // empty script does nothing.
    fun sendJavaScriptInterface(script: String?) {
        if (script?.isNotEmpty() == true) this.loadUrl(script)
    }

    // Routes non-network URLs to other apps, SDK callbacks or browsers.
    private fun handleScheme(url: String) {
        // The order matters: tel, SMS and mail prefixes come first, then the intent and market
        // patterns, then SDK resource URLs, and the callback prefix is checked last.
        when {
            url.startsWith(TASK_TEL) -> {
                // If CALL_PHONE has not been granted, a tel: link does nothing, and there is no
                // fallback to the dialer.
                if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    val tel = Intent(Intent.ACTION_CALL).apply {
                        data = Uri.parse(url)
                    }
                    context.launchIntent(tel)
                }

            }
            url.startsWith(TASK_SMS) -> {
                val sms = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                context.launchIntent(sms)
            }
            url.startsWith(TASK_MAIL) -> {
                val email = Intent(Intent.ACTION_SEND, Uri.parse(url))
                email.type = MAIL_TYPE
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(url.replace(TASK_MAIL, "")))
                context.launchIntent(email)
            }
            Regex("^intent:?\\w*://\\S+\$").matches(url) -> loadIntentUrl(url)
            Regex("^market://\\S+\$").matches(url) -> loadMarketUrl(url)
            isTidResourceUrl(url) -> urlLoadInterface?.onTidResourceResult(TYPE_RESOURCE, url)
            else -> {
                // The prefix is everything before the first "callback" in the app's callback URL;
                // if "callback" is absent, substringBefore returns the whole URL.
                val callbackUrl = context.getCallbackUrl("").substringBefore("callback")
                when {
                    url.startsWith(callbackUrl) -> {
                        // /reOpenInApp is tested before /resource, and any other path under the
                        // callback prefix counts as a login result.
                        val path = Uri.parse(url).path ?: ""
                        when {
                            path.contains("/reOpenInApp") -> urlLoadInterface?.onTidLoginResult(
                                TYPE_REOPEN_INAPP,
                                url
                            )
                            path.contains("/resource") -> urlLoadInterface?.onTidResourceResult(
                                TYPE_RESOURCE,
                                url
                            )
                            else -> urlLoadInterface?.onTidLoginResult(TYPE_LOGIN, url)
                        }
                    }
                    url.startsWith(OPEN_BROWSER)     -> openCustomTab(url)
                    url.startsWith(EXTERNAL_BROWSER) -> openExternalBrowser(url)
                    else                             -> urlLoadInterface?.onUnknownUrl(TYPE_UNKNOWN, url)
                }
            }
        }
    }

    // True when the active network reports capabilities; it only chooses which error string is
    // reported.
    private fun isConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetwork?.run { cm.getNetworkCapabilities(this) != null } ?: false
    }

    fun setOnUrlEvent(onUrlEvent: UrlLoadInterface?) {
        this.urlLoadInterface = onUrlEvent
    }

    // If the intent names a package that has a launcher activity, that app's launch intent is
    // started in place of the parsed intent. Parse or launch exceptions are logged and dropped.
    private fun loadIntentUrl(url: String) {
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).toBrowsable()
            val launchIntent = intent.`package`?.let { context.packageManager.getLaunchIntentForPackage(it) }
            if (launchIntent != null) context.launchIntent(launchIntent)
            else context.launchIntent(intent)
        } catch(e: Exception) {
            Debug.e("Intent Error : $" + e.message)
        }
    }

    private fun loadMarketUrl(url: String) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).toBrowsable()
            context.launchIntent(intent)
        } catch(e: Exception) {
            Debug.e("Intent Error : " + e.message)
        }
    }

    // A page's link reaches only what a browser may open: no component or selector it names.
    private fun Intent.toBrowsable(): Intent = apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        component = null
        selector = null
    }

    private fun openCustomTab(url: String) {
        val browserPackage = CustomTabsHelper.getBrowserPackage(context)
        // With no browser that supports custom tabs, the link opens in the external browser.
        if(browserPackage.isNullOrEmpty()){
            openExternalBrowser(url)
        } else {
            try {
                // openbrowser://host/path opens https://host/path in the custom tab
                val site = Uri.parse(url).buildUpon().scheme("https").build()

                val intent = Intent(context, TidCustomTabActivity::class.java)
                intent.putExtra("INTENT_LOAD_URL", site.toString())
                intent.putExtra("INTENT_AUTH", CustomTabManager.createBrowserIntent(site, browserPackage, CustomTabsIntent.Builder().build()))
                intent.putExtra("INTENT_CALLBACK", CustomTabFallback())
                // CLEAR_TOP with SINGLE_TOP reuses a running TidCustomTabActivity and passes it
                // the new intent instead of stacking a second one.
                intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Debug.e("ActivityNotFoundException !!! " + e.message)
            }
        }
    }

    private fun isTidResourceUrl(url: String): Boolean {
        return Regex("^tid.sdk.web://" + context.packageName + "/\\S+\$").matches(url)
    }

    private fun openExternalBrowser(url: String) {
        try {
            // externalbrowser://host/path opens https://host/path in the browser
            val uri = Uri.parse(url)
            // A URL with no host, such as externalbrowser:foo, gives a VIEW intent with no data.
            val intent = Intent(Intent.ACTION_VIEW, if(uri.host == null) null else uri.buildUpon().scheme("https").build())
            context.launchIntent(intent)
        } catch (e: Exception) {
            Debug.e("Intent Error : " + e.message)
        }
    }

    // Each call appends the suffix again, so calling it twice repeats it.
    fun enableUserIVI() {
        settings.run {
            this.userAgentString = this.userAgentString.plus(iviUserAgent)
        }
    }


    // A blank result ends handling before taskType is checked, so ("closeWebview", "") does
    // nothing, while ("closeWebview", null) still closes the popup task.
    fun handleSubWebView(context: Context, taskType: String, result: String?) {
        when {
            result?.isBlank() == true -> {}
            taskType == CLOSE_WEB_VIEW -> {
                load("javascript:tidSDK.closeTask('popupWebview', {success:true});")
            }
            else -> {
                val type = object : TypeToken<HashMap<String, Any>>() {}.type
                // The result must be a JSON object, and under Gson's defaults its numbers come
                // back as Double.
                val map = Gson().fromJson<HashMap<String, Any>>(result, type)
                val tidAuthLib = TidAuthLib.getInstance(context)
                when(taskType) {
                    OPEN_TASK_EVENT_LOG -> tidAuthLib.eventLogInterfaceResult?.onResponse(map)
                    // The refreshed or failed token goes back to the page through
                    // RefreshTokenResultCallback.
                    OPEN_TASK_CLICK_LOG -> tidAuthLib.clickLogInterfaceResult?.onResponse(map)
                    "refreshAccessToken" -> tidAuthLib.checkTokenValidation(context, map[ACCESS_TOKEN]?.toString(), RefreshTokenResultCallback(this))
                }
            }
        }
    }

    inner class TidWebViewClient : WebViewClient() {

        /**
         * Tied to the main looper, so the timeout runs on the UI thread, where stopLoading may be
         * called.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * At most one timeout is pending. Navigations made while it waits do not restart it, so
         * the limit counts from the first navigation that has not yet finished or failed.
         */
        private var timeoutTask: Runnable? = null

        // Reports a network error when the page does not finish loading in time.
        @Synchronized
        private fun scheduleLoadTimeout(view: WebView) {
            if (timeoutTask != null) {
                return
            }
            val task = Runnable { stopLoadingOnTimeout(view, this@TidAuthWebView) }
            timeoutTask = task
            handler.postDelayed(task, NetworkConfig.TIMEOUT)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A finished page cancels the pending timeout, so no network error is reported.
            timeoutTask?.run {
                handler.removeCallbacks(this)
                timeoutTask = null
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            timeoutTask?.run {
                handler.removeCallbacks(this)
                timeoutTask = null
            }

            // With a null request the compared string is "null", which only matches a currentUrl
            // of "null".
            if (currentUrl == request?.url.toString()) {
                // "no_response" means a network is active but the page failed; "no_connection"
                // means no network is active.
                urlLoadInterface?.onNetworkError(if (isConnected()) "no_response" else "no_connection")
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            timeoutTask?.run {
                handler.removeCallbacks(this)
                timeoutTask = null
            }

            val errorCode = errorResponse?.statusCode
            // Only HTTP statuses from 400 to 599 on the current URL reach the listener; redirects
            // and subresource errors are ignored.
            if (errorCode != null && errorCode in 400..599 && (currentUrl == request?.url.toString())) {
                serverErrorListener?.onServerError(errorCode)
            }
        }

        /**
         * This older overload always lets the WebView load; routing happens in the request-based
         * overload.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            view?.run {
                val url = request?.url.toString()
                return when {
                    // Anything that is not http(s), such as tel:123, never loads here; returning
                    // true cancels the navigation after handleScheme has handled it.
                    !URLUtil.isNetworkUrl(url) -> {
                        handleScheme(url)
                        true
                    }
                    else -> {
                        // A network navigation starts the timeout and becomes currentUrl before
                        // the WebView loads it.
                        scheduleLoadTimeout(this)
                        currentUrl = url
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        private fun stopLoadingOnTimeout(view: WebView, authWebView: TidAuthWebView) {
            view.stopLoading()
            authWebView.urlLoadInterface?.onNetworkError("no_connection")
        }
    }


    inner class TidWebChromeClient : WebChromeClient() {

        /**
         * Returning true tells the WebView the app shows the dialog; the page's script waits until
         * result is confirmed or cancelled.
         */
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(this@TidAuthWebView.context).setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { dialog, _ ->
                    if (result != null) {
                        result.confirm()
                    }
                    dialog.dismiss()
                }
                .setOnCancelListener { if (result != null) {result.cancel()} }
                .create()
                .show()
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(this@TidAuthWebView.context).setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { dialog, _ ->
                    if (result != null) {result.confirm()}
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel
                ) { dialog, _ ->
                    if (result != null) {result.cancel()}
                    dialog.dismiss()
                }
                .setOnCancelListener {  if (result != null) {result.cancel()}}
                .create()
                .show()
            return true
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Passing sub through the WebViewTransport and sending resultMsg makes the new
            // window's navigation load into sub instead of this view.
            val sub = WebView(this@TidAuthWebView.context)
            sub.webViewClient = PopupWebViewClient(this@TidAuthWebView)
            (resultMsg.obj as WebView.WebViewTransport).webView = sub
            resultMsg.sendToTarget()
            return true
        }
    }


    // Turns a token check into a closeTask call on the page, such as {"access_token":"abc"} on
    // success or {"error":...,"error_description":...} on failure.
    private class RefreshTokenResultCallback (private val authWebView: TidAuthWebView) : WebResult {

        override fun onResponse(map: Map<Any, Any>?, response: ErrorResponse?) {
            val resultMap = hashMapOf<String, String>()

            if (response == null) {
                // A missing token becomes the string "null", because toString is called on a null
                // value.
                resultMap["access_token"] = map?.get("access_token").toString()
            } else {
                resultMap["error"] = response.errorCode.toString()
                resultMap["error_description"] = response.errorMessage.toString()
            }

            var json: String? = null
            try {
                val gson = GsonBuilder().disableHtmlEscaping().create()
                json = gson.toJson(resultMap)
            } catch (e: Exception) {
                Debug.d(e.message)
            }
            // If serialization threw, json is null and the page receives
            // closeTask('refreshAccessToken', null).
            authWebView.load("javascript:tidSDK.closeTask('refreshAccessToken', " + json + ");")
        }
    }
}
