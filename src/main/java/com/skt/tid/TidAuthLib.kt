/*
 * Runs an authorization-code login with PKCE on Android and fronts it with one entry class: public
 * calls such as login, join, logout, serviceWeb, tidBiz, token and resource requests check for a
 * stored context and client id, then start work on an IO coroutine through top-level block
 * functions that report to the caller's callback. Flows that pass checkPreCondition share one job
 * slot, mIsCompleted, which isPreviousJobNotCompleted claims and finishJob releases, so only one
 * of them runs at a time. Before a login, join or tidBiz flow, a fresh CustomTabManager is bound,
 * a browser warm-up may start, and a result handler is registered. loadTidCustomTab then opens a
 * custom tab when all of that is ready and falls back to an in-app WebView activity otherwise. The
 * companion holds the application context and the registered instance; initSDK must run first,
 * although reinitializeSDK can rebuild the client id, host and registration from stored
 * preferences after a process restart.
 */
package com.skt.tid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.common.TidAppEvents
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.exception.TidInvalidResultException
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.exception.TidLoadCustomTabException
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.NetworkConfig
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.Utils
import com.skt.tid.utils.extension.redirectUri
import com.skt.tid.utils.extension.sanitizeUrl
import com.skt.tid.utils.extension.urlEncode
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.AuthLoginResult
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ITidLoginProcessResult
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.TidLoginConfirmActivity
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import com.skt.tid.view.WebResult
import com.skt.tid.view.customtab.CustomTabFallback
import com.skt.tid.view.customtab.CustomTabManager
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.TidAuthWebViewActivity
import com.skt.tid.view.webview.WebProcessType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class TidAuthLib private constructor() {
    /**
     * Event log receiver handed to initSDK; other code reads it through eventLogInterfaceResult.
     */
    private var _eventLogInterfaceResult: IEventLogResult? = null
    /**
     * Click log receiver; setClickLogInterface stores it only for debuggable apps, so in other
     * builds it stays null.
     */
    private var _clickLogInterfaceResult: IEventLogResult? = null

    /**
     * Device data produced by DeviceInfoGenerator; deviceId reads from it, and reinitializeSDK
     * copies it over from the instance that initSDK creates.
     */
    private var deviceInfo: DeviceInfo? = null

    /**
     * Pending result of warmUpBrowserBlock; loadTidCustomTab awaits it and needs a non-null
     * fallback from it before it opens a custom tab.
     */
    private var warmUpBrowserTask: Deferred<CustomTabFallback>? = null

    /**
     * Atomic because it is written and read from different coroutines;
     * recreateAuthorizationService and finishJob clear it, and loadTidCustomTab opens a custom tab
     * only while it holds an intent.
     */
    val mAuthIntent = AtomicReference<CustomTabsIntent>()

    /**
     * Custom tab connection for the current flow; rebuilt at the start of each login, join or
     * tidBiz flow, then unbound and nulled by finishJob.
     */
    internal var mAuthorizationService: CustomTabManager? = null

    /**
     * When set, userInfo answers from this token's decoded content instead of calling the server.
     */
    var mCachedIdToken: String? = null

    private fun isAppToAppLoginPossible(): Boolean {
        val appToAppLoginEnabled: Boolean? = false
        if (appToAppLoginEnabled == false) {
            return false
        }
        return !isProvider
    }

    /**
     * Job slot flag where true means free: isPreviousJobNotCompleted sets it false, finishJob sets
     * it back, and loadTidWebView also resets it when the web view activity fails to start.
     */
    var mIsCompleted = true
    /**
     * Result handlers for the present-web, custom tab and web view paths; checkPreCondition clears
     * all three so a new flow never reports through a handler left from an earlier one.
     */
    private var _presentWebInterfaceResult: ITidLoginProcessResult? = null
    private var _customTabInterfaceResult: ITidLoginProcessResult? = null
    private var _webViewInterfaceResult: ITidLoginProcessResult? = null

    /**
     * Set by initSDK or reinitializeSDK; callers test ::_clientId.isInitialized and try
     * reinitializeSDK before using it, because reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var _clientId: String

    private fun errorHandle(currentActivity: Activity, uri: String?, errorCode: String, errorMessage: String): Boolean {
        return if (uri != null && uri.isNotEmpty()) {
            val successUri = Uri.parse(uri).getQueryParameter("error_uri")
            if (successUri != null && successUri.isNotEmpty()) {
                errorHandle(currentActivity, "$successUri?error=$errorCode&error_description=$errorMessage")
            } else {
                false
            }
        } else {
            Log.e("TidLib", "Scheme is null : [ $uri]")
            false
        }
    }

    private fun errorHandle(currentActivity: Activity, uri: String?): Boolean {
        return if (uri != null && uri.isNotEmpty()) {
            startScheme(currentActivity, uri)
            false
        } else {
            Log.e("TidLib", "Scheme is null : [ $uri]")
            false
        }
    }

    private fun startScheme(currentActivity: Activity, schemeUri: String): ErrorResponse? {
        return try {
            val loginIntent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeUri))
            currentActivity.startActivity(loginIntent)
            null
        } catch (e: Exception) {
            Log.e("OIDC_TID", "Start Scheme Exception" + e.message)
            ErrorResponse.Code.NOT_FOUND_SCHEME.getErrorResponse()
        }
    }

    /**
     * Each request gets a fresh PKCE code verifier and the app's redirect URI; sendAuthCode and
     * migrationAuthCode later send that same verifier together with the returned code.
     */
    internal fun generateLoginRequestData(context: Context): LoginRequestData {
        return LoginRequestData(redirectUri(context, "")).apply {
            codeVerifier = PKCEHelper.getCodeVerifier()
        }
    }

    private fun createAuthorizationService(context: Context): CustomTabManager {
        return CustomTabManager(context)
    }

    /**
     * Unbinds any previous service first so its connection is released, and clears mAuthIntent so
     * a custom tab is never opened with an intent left from the discarded session.
     */
    private fun recreateAuthorizationService(context: Context) {
        if (mAuthorizationService != null) {
            Debug.d("Discarding existing AuthService instance")
            mAuthorizationService!!.unbindCustomTabService()
        }
        mAuthorizationService = createAuthorizationService(context)
        mAuthIntent.set(null)
    }

    /**
     * Replaces the custom tab handler, so the last call wins; sendAuthCode and checkPreCondition
     * clear it again.
     */
    internal fun setCustomTabCallback(loginType: LoginType, callback: ILoginResult, params: Map<String, String>? = null) {
        _customTabInterfaceResult = CustomTabResultHandler(this, loginType, callback, params)
    }

    /**
     * The present-web handler is notified by loadTidWebView when no usable WebView exists.
     */
    internal fun setPresentWebViewResultCallback(
        loginType: LoginType,
        callback: WebResult,
        loginCallback: ILoginResult? = null
    ) {
        _presentWebInterfaceResult = PresentWebResultHandler(this, loginType, callback, loginCallback)
    }

    /**
     * Same setup order as launchForLogin, but the handler is registered as TID_BIZ and tidBizBlock
     * receives the requested type; the caller must already hold the job slot.
     */
    private fun launchForTidBiz(
        currentContext: Context,
        requestData: LoginRequestData,
        tidBizType: String,
        callback: AuthFailResult,
        tidExceptionHandler: TidExceptionHandler,
        coroutineContext: CoroutineContext = Dispatchers.Main
    ) {
        recreateAuthorizationService(currentContext)

        // The warm-up only starts when a browser package was found; otherwise warmUpBrowserTask
        // keeps whatever it held before.
        mAuthorizationService?.let { authService ->
            if (authService.browserPackage.value != null) {
                warmUpBrowser(AuthRepository.apiUrl)
            }
        }

        // The handler is registered before the coroutine starts, so it is in place before the flow
        // opens any page.
        setCustomTabCallback(LoginType.TID_BIZ, LoginResultCallback(this, currentContext, requestData, callback))

        // Exceptions thrown inside the block go to tidExceptionHandler, which was built with this
        // context and callback.
        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            tidBizBlock(coroutineContext, currentContext, this@TidAuthLib, requestData, tidBizType, tidExceptionHandler)
        }
    }

    /**
     * Opens loginUrl in a custom tab only when a browser package exists, the service is bound, an
     * auth intent is set and the warm-up returned a fallback; if any of these is missing the URL
     * goes to loadTidWebView instead. Any exception, including one raised while awaiting the
     * warm-up, is rethrown as TidLoadCustomTabException.
     */
    internal suspend fun loadTidCustomTab(currentContext: Context, loginUrl: String) {
        var browser: String? = null
        if (mAuthorizationService != null) browser = mAuthorizationService!!.browserPackage.value
        try {
            // Suspends until the warm-up finishes; gives null when no warm-up was ever started.
            val customTabFallback = warmUpBrowserTask?.await()

            if (browser != null && browser.isNotEmpty() && mAuthorizationService != null &&
                mAuthorizationService!!.isBound &&
                mAuthIntent.get() != null &&
                customTabFallback != null
            ) {
                mAuthorizationService?.let { auth ->
                    val intent = auth.createAuthIntent(loginUrl, mAuthIntent.get(), customTabFallback)
                    mAuthorizationService?.let { service ->
                        // A start from outside an Activity needs a new task
                        var context = service.context
                        // Walks the wrapper chain: an application context ends without finding an
                        // Activity and gets FLAG_ACTIVITY_NEW_TASK, while an Activity, even a
                        // wrapped one, does not.
                        while (context is ContextWrapper) {
                            if (context is Activity) {
                                break
                            }
                            context = context.baseContext
                        }
                        if (context !is Activity) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        service.context.startActivity(intent)
                    }
                }
            } else {
                // The WebView path is used whenever the custom tab prerequisites are not all met.
                loadTidWebView(currentContext, loginUrl)
            }
        } catch (e: Exception) {
            throw TidLoadCustomTabException(e)
        }
    }

    /**
     * Starts warmUpBrowserBlock on IO without waiting; the Deferred is kept so loadTidCustomTab
     * can await it later.
     */
    private fun warmUpBrowser(baseUrl: String) {
        warmUpBrowserTask =
            CoroutineScope(Dispatchers.IO).async { warmUpBrowserBlock(this@TidAuthLib, baseUrl) }
    }

    /**
     * Starts TidAuthWebViewActivity with the URL and, when given, the code verifier as extras.
     * Without a usable system WebView both handlers receive WEBVIEW_NOT_AVAILABLE and no activity
     * starts.
     */
    internal fun loadTidWebView(context: Context, loginUrl: String, codeVerifier: String? = null) {
        if (!checkSystemWebViewEnabled(context)) {
            _customTabInterfaceResult?.onResult(WebProcessResult(WebProcessType.WEBVIEW_NOT_AVAILABLE))
            _presentWebInterfaceResult?.onResult(WebProcessResult(WebProcessType.WEBVIEW_NOT_AVAILABLE))
            return
        }

        try {
            val intent = Intent(context, TidAuthWebViewActivity::class.java)
            intent.putExtra("INTENT_LOAD_URL", loginUrl)
            codeVerifier?.let {
                intent.putExtra("INTENT_TOKEN", it)
            }
            // CLEAR_TOP with SINGLE_TOP reuses a web view activity already on top instead of
            // stacking a second one; NEW_TASK lets the start work from the application context.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            // Frees the job slot before rethrowing, so a failed start does not block later flows.
            mIsCompleted = true
            Debug.exception(e)
            throw TidInvalidUrlException(e)
        }
    }

    /**
     * A system WebView package that is installed, enabled and flagged as a system app gives true
     * at once; otherwise, or when the lookup throws because the package is absent,
     * checkWebViewAvailability decides.
     */
    private fun checkSystemWebViewEnabled(context: Context): Boolean {
        return try {
            val appInfo = context.packageManager.getPackageInfo(SYSTEM_WEBVIEW_PACKAGE_NAME, 0).applicationInfo!!
            val enabledWebView = appInfo.enabled && appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

            if (enabledWebView) return true
            checkWebViewAvailability()
        } catch (e: Exception) {
            checkWebViewAvailability()
        }
    }

    /**
     * Determine whether or not the System WebView is installed and available.
     */
    @SuppressLint("WebViewApiAvailability")
    fun checkWebViewAvailability(): Boolean {
        // WebView.getCurrentWebViewPackage exists only from API 26, so older versions report
        // false; an error from the call also yields false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val availability = runCatching { WebView.getCurrentWebViewPackage() != null }
            availability.getOrDefault(false)
        } else {
            false
        }
    }

    /**
     * Sign in to a SKT account.<br></br>
     *
     * @param params Login parameters
     * @param callback [AuthInfoResult](see AuthInfoResult)
     */
    fun login(params: Map<String, String>? = null, callback: AuthInfoResult) {
        // Without a stored context the callback gets ERROR_NOT_INITIALIZED and nothing else
        // happens.
        val context = getContext(callback) ?: return

        // Claims the job slot; when this fails the callback has already been told why.
        if (checkPreCondition(context = context, callback = callback).not()) {
            return
        }

        login(params, isAppToAppLoginPossible(), callback)
    }

    /**
     * Sign in to a SKT account.<br></br>
     *
     * @param params Login parameters
     * @param isAppToAppLoginAllowed Enable to log in as an app to app service.
     * @param callback [AuthInfoResult](see AuthInfoResult)
     */
    internal fun login(params: Map<String, String>? = null, isAppToAppLoginAllowed: Boolean, callback: AuthInfoResult) {
        // A true app-to-app flag requests the WEBVIEW display and the APP_TO_APP_LOGIN type in
        // launchForLogin, otherwise NATIVEVIEW and ID_PWD_LOGIN. This overload does not claim the
        // job slot itself.
        val context = getContext(callback) ?: return
        val requestData = generateLoginRequestData(context)
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        launchForLogin(
            currentContext = context,
            requestData = requestData,
            params = params,
            display = if (isAppToAppLoginAllowed) AuthorizeConstants.DISPLAY.WEBVIEW else AuthorizeConstants.DISPLAY.NATIVEVIEW,
            callback = callback,
            tidExceptionHandler = tidExceptionHandler,
            scope = null,
            isAppToAppLogin = isAppToAppLoginAllowed
        )
    }

    /**
     * Sign up for a SKT account.<br></br>
     * Create a listener class implementing [AuthInfoResult](see AuthInfoResult) and pass to `callback`.
     *
     * @param params Parameters for signup
     * @param callback [AuthInfoResult](see AuthInfoResult)
     */
    fun join(params: Map<String, String>? = null, callback: AuthInfoResult) {
        val context = getContext(callback) ?: return

        if (checkPreCondition(context = context, callback = callback).not()) {
            return
        }

        // Join runs the same preparation as login but hands the request to joinBlock, with the
        // handler registered as ID_PWD_LOGIN.
        val requestData = generateLoginRequestData(context)
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        launchForJoin(
            currentContext = context,
            requestData = requestData,
            params = params,
            callback = callback,
            tidExceptionHandler = tidExceptionHandler
        )
    }

    /**
     * Log out.<br></br>
     * Create a listener class implementing [AuthLogoutResult](see AuthLogoutResult) and pass to `callback`.
     *
     * @param callback [AuthLogoutResult](see AuthLogoutResult)
     */
    fun logout(callback: AuthLogoutResult) {
        // Logout does not use the job slot, so it can run while a login flow holds it; it only
        // needs a client id, restored from preferences when missing.
        val context = getContext(callback) ?: return

        if (::_clientId.isInitialized.not() && reinitializeSDK(context).not()) {
            callback.onResponse(ErrorResponse.Code.NO_CLIENT_ID.getErrorResponse())
            return
        }

        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            logoutBlock(context, this@TidAuthLib, callback, tidExceptionHandler)
        }
    }

    /**
     * Request service provided by SKT as a website.<br></br>
     *
     * @param serviceType Service type
     * @param queries Parameters (Optional)
     * @param callback  [WebResult](see WebResult)
     */
    fun serviceWeb(serviceType: String, queries: Map<String, String>? = null, callback: WebResult) {
        val context = getContext(callback) ?: return

        if (checkPreCondition(context = context, callback = callback).not()) {
            return
        }

        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        // serviceWebBlock runs on IO after the job slot has been claimed.
        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            serviceWebBlock(context, this@TidAuthLib, callback, serviceType, queries)
        }
    }

    /**
     * SKT virtual account service<br></br>
     *
     * @param type ServiceType
     * @param callback  [WebResult](see WebResult)
     */
    fun tidBiz(type: String, callback: WebResult) {
        val context = getContext(callback) ?: return

        if (checkPreCondition(context = context, callback = callback).not()) {
            return
        }

        // tidBiz holds the job slot and uses a fresh PKCE request like login does.
        val requestData = generateLoginRequestData(context)
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        launchForTidBiz(
            currentContext = context,
            requestData = requestData,
            tidBizType = type,
            callback = callback,
            tidExceptionHandler = tidExceptionHandler
        )
    }

    /**
     * Get the access token information.<br></br>
     * Create a listener class implementing [TokenInfoResult] and insert it into callback.
     *
     * @param lastLoginId Last login ID (Optional)
     * @param callback [TokenInfoResult]
     */
    fun accessTokenInfo(lastLoginId: String?, callback: TokenInfoResult) {
        val context = getContext(callback) ?: return

        if (checkPreCondition(context, callback).not()) {
            return
        }

        // Starts a token refresh with the expiry check on and user info requested, after the job
        // slot has been claimed.
        refreshToken(
            context = context,
            callback = callback,
            lastId = lastLoginId,
            requestUserInfo = true
        )
    }

    /**
     * Get the access token information.<br></br>
     * Create a listener class implementing [TokenInfoResult] and insert it into callback.
     *
     * @param callback [TokenInfoResult]
     */
    fun accessTokenInfo(callback: TokenInfoResult) {
        accessTokenInfo(null, callback)
    }

    /**
     * Get user information.<br></br>
     * Create a listener class implementing [UserInfoResult] and insert it into callback.
     *
     * @param callback           [UserInfoResult](see UserInfoResult)
     * @throws TidInvalidResultException
     */
    @Throws(TidInvalidResultException::class)
    fun userInfo(callback: UserInfoResult) {
        // Fast path: the cached ID token's content is decoded as UTF-8, blacklisted keys are
        // removed and null values dropped; a non-empty map is returned at once on the calling
        // thread, and an empty one falls through to the server request.
        mCachedIdToken?.let { idToken ->
            val content = AuthRepository().getIdToken(idToken)
            val jsonObject = AuthRepository().removeBlackListFromUserInfo(String(content, Charsets.UTF_8))

            if (jsonObject.isNotEmpty()) {
                val filteredMap = jsonObject.filterValues { it != null }
                val response = filteredMap.mapValues { it.value!! }
                callback.onResponse(TidUserInfo(response))
                return
            }
        }

        // No job slot is claimed for the server request.
        val context = getContext(callback) ?: return
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            userInfoBlock(context, callback, this@TidAuthLib, tidExceptionHandler)
        }
    }

    @Deprecated(
        "Please use logout(callback: AuthLogoutResult) instead.",
        ReplaceWith("logout(callback)")
    )
    fun logout(): Boolean {
        // Returns false without trying reinitializeSDK when no client id is set; otherwise starts
        // logout(callback) with an EmptyLogoutResult and returns true before the logout finishes.
        if (::_clientId.isInitialized.not()) return false

        logout(EmptyLogoutResult())
        return true
    }

    internal suspend fun sendResult(
        authResult: AuthResult?,
        callback: AuthFailResult,
        needToFinishJob: Boolean = true,
        isForked: Boolean = false,
        dispatcher: CoroutineContext = Dispatchers.Main
    ) {
        // Freeing the slot before delivery lets the caller's callback start a new flow; forked
        // calls can pass needToFinishJob false to keep it.
        if (needToFinishJob) {
            finishJob()
        }

        // The result is delivered on the given dispatcher, which is Main unless the caller chooses
        // another.
        withContext(dispatcher) {
            sendResultBlock(this@TidAuthLib, authResult, callback, isForked)
        }
    }

    internal fun sendFailResult(errorResponse: ErrorResponse? = null, callback: AuthFailResult) {
        // The slot is freed at once, and the failure reaches the callback later on Main.
        finishJob()
        CoroutineScope(Dispatchers.Main).launch {
            sendFailResultBlock(callback, errorResponse)
        }
    }

    internal fun appToAppLogin(url: String, resourceResult: ResourceResult) {
        val validUrl = url.sanitizeUrl()
        val urlWithoutParamter = Uri.parse(validUrl)
        val path = urlWithoutParamter.path ?: ""
        val params = urlWithoutParamter.queryParameterNames.associateWith {
            urlWithoutParamter.getQueryParameter(it) ?: ""
        }
        requestGet(path, params, resourceResult)
    }

    fun processProviderLink(url: String, userAccessToken: String?) {
        // Returns silently when no context is stored; NEW_TASK is required because the stored
        // context is the application context.
        val context = getContext() ?: return

        val intent = Intent(context, TidLoginConfirmActivity::class.java).apply {
            putExtra("requestUrl", url)
            putExtra("access_token", userAccessToken)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Send a GET request for a resource.<br></br>
     *
     * @param path            Resource path
     * @param queries         Query parameters
     * @param callback        [ResourceResult](see ResourceResult)
     */
    fun requestGet(path: String, queries: Map<String, String>? = null, callback: ResourceResult) {
        val context = getContext(callback) ?: return

        // GET and DELETE carry no body; resource calls skip the job slot, so they can overlap a
        // login flow.
        launchForResource(
            context = context,
            callback = callback,
            url = appendQueryString(path, queries),
            resourceMethod = "GET",
            postBody = null
        )
    }

    /**
     * Send a DELETE request for a resource.<br></br>
     *
     * @param path            Resource path
     * @param queries         Query parameters containing the deletion information.<br></br>
     * These are sent as key/value pairs.
     * @param callback        [ResourceResult](see ResourceResult)
     */
    fun requestDelete(path: String, queries: Map<String, String>? = null, callback: ResourceResult) {
        val context = getContext(callback) ?: return

        launchForResource(
            context = context,
            callback = callback,
            url = appendQueryString(path, queries),
            resourceMethod = "DELETE",
            postBody = null
        )
    }

    /**
     * Send a POST request for a resource.<br></br>
     *
     * @param path            Resource path
     * @param queries         params required for REST api
     * @param jsonBody        body required for REST api
     * @param callback        [ResourceResult](see ResourceResult)
     * @param serverUrl       Server to send the request to
     */
    fun requestPost(
        path: String,
        queries: Map<String, String>? = null,
        jsonBody: String?,
        callback: ResourceResult,
        serverUrl: String = AuthRepository.apiUrl
    ) {
        val context = getContext(callback) ?: return

        // POST is the only method here that lets the caller choose the server; the others use
        // AuthRepository.apiUrl.
        launchForResource(
            context = context,
            callback = callback,
            url = appendQueryString(path, queries),
            resourceMethod = "POST",
            postBody = jsonBody,
            server = serverUrl
        )
    }

    /**
     * Send a PUT request for a resource.<br></br>
     *
     * @param path            Resource path
     * @param queries         params required for REST api
     * @param jsonBody        body required for REST api
     * @param callback        [ResourceResult](see ResourceResult)
     */
    fun requestPut(path: String, queries: Map<String, String>? = null, jsonBody: String?, callback: ResourceResult) {
        val context = getContext(callback) ?: return

        launchForResource(
            context = context,
            callback = callback,
            url = appendQueryString(path, queries),
            resourceMethod = "PUT",
            postBody = jsonBody
        )
    }

    /**
     * @param scopes Set of scopes
     * @param callback           [AuthLoginResult](see AuthLoginResult)
     */
    private fun scopes(scopes: Set<String>, callback: AuthLoginResult) {
        when (val context = getContext(callback)) {
            null -> return
            else -> {
                val tidExceptionHandler = TidExceptionHandler(this, context, callback)
                CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
                    scopesBlock(context, this@TidAuthLib, callback, scopes, tidExceptionHandler)
                }
            }
        }
    }

    /**
     * Example: "/users" with {id=7, q=a b} gives "/users?id=7&q=" followed by urlEncode("a b");
     * keys are never encoded, pairs follow the map's iteration order, and a null or empty map
     * leaves the path unchanged.
     */
    private fun appendQueryString(uri: String, queryParameters: Map<String, String>?, hasToUrlEncode: Boolean = true): String {
        return if (queryParameters != null && queryParameters.isNotEmpty()) {
            uri + "?" + queryParameters.entries.joinToString("&") {
                "${it.key}=${if (hasToUrlEncode) it.value.urlEncode() else it.value}"
            }
        } else {
            uri
        }
    }

    private fun refreshToken(
        context: Context,
        callback: TokenInfoResult,
        lastId: String? = null,
        requestUserInfo: Boolean = false,
        needCheckTokenExpiry: Boolean = true
    ) {
        // Each refresh builds its own exception handler tied to this callback.
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)
        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            refreshTokenBlock(
                context = context,
                tidAuthLib = this@TidAuthLib,
                callback = callback,
                tidExceptionHandler = tidExceptionHandler,
                needCheckTokenExpiry = needCheckTokenExpiry,
                requestUserInfo = requestUserInfo,
                lastId = lastId
            )
        }
    }

    internal fun loadWebView(context: Context, url: String, callback: ILoginResult) {
        // loadWebViewBlock runs on IO, and its failures reach the callback through the handler.
        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            loadWebViewBlock(context, this@TidAuthLib, callback, url)
        }
    }

    /**
     * Synchronized with isPreviousJobNotCompleted so freeing and claiming the slot never
     * interleave; it also unbinds the custom tab service and clears the intent so the next flow
     * starts from a newly bound service.
     */
    @Synchronized
    internal fun finishJob() {
        mIsCompleted = true
        mAuthorizationService?.unbindCustomTabService()
        mAuthorizationService = null
        mAuthIntent.set(null)
    }

    private fun loginForCode(loginRequestData: LoginRequestData?, scopes: Set<String>? = null, callback: ILoginResult) {
        val context = getContext(callback) ?: return

        if (checkPreCondition(context, callback).not()) {
            return
        }

        if (loginRequestData == null) {
            callback.onFailure(ErrorResponse.Code.ERROR_REQUEST_DATA.getErrorResponse())
            return
        }

        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        launchForLogin(
            currentContext = context,
            requestData = loginRequestData,
            params = null,
            display = AuthorizeConstants.DISPLAY.APPVIEW,
            callback = callback,
            tidExceptionHandler = tidExceptionHandler,
            scope = scopes
        )
    }

    internal fun sendAuthCode(currentContext: Context, authCode: String, qrCodeScheme: String, loginRequestData: LoginRequestData, callback: AuthFailResult) {
        // An ILoginResult callback receives qrCodeScheme as it is, and no token exchange happens.
        // Any other callback gets a code-for-token exchange with grant type CODE, the redirect URI
        // and the PKCE verifier from loginRequestData, which must be non-null or the !! throws.
        if (callback is ILoginResult) {
            callback.onResponse(qrCodeScheme)
        } else {
            val tidExceptionHandler = TidExceptionHandler(this, currentContext, callback)
            val builder = AuthorizeRequestBuilder(_clientId)
            builder.setRedirectUri(loginRequestData.redirectUri)
            builder.setGrantType(AuthorizeConstants.GRANT.CODE)
            builder.setAuthCode(authCode)
            builder.setCodeVerifier(loginRequestData.codeVerifier!!)

            CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
                sendAuthCodeBlock(currentContext, builder, loginRequestData, tidExceptionHandler, this@TidAuthLib, callback)
            }
        }

        // Clears the custom tab handler on both paths, so this flow's handler is not used again.
        _customTabInterfaceResult = null
    }

    internal suspend fun migrationAuthCode(
        context: Context,
        authCode: String,
        loginRequestData: LoginRequestData,
        callback: AuthFailResult
    ): AuthResult? {
        // Builds the same request as sendAuthCode, but the exchange runs in the caller's coroutine
        // and the AuthResult is returned; the callback is only used by the exception handler.
        val builder = AuthorizeRequestBuilder(_clientId)
        builder.setRedirectUri(loginRequestData.redirectUri)
        builder.setGrantType(AuthorizeConstants.GRANT.CODE)
        builder.setAuthCode(authCode)
        builder.setCodeVerifier(loginRequestData.codeVerifier!!)

        return AuthRepository().run {
            val tidExceptionHandler = TidExceptionHandler(this@TidAuthLib, context, callback)
            processAuthorizeWithCode(context, builder, loginRequestData.codeVerifier, tidExceptionHandler)
        }
    }

    internal fun checkTokenValidation(context: Context, accessToken: String?, callback: WebResult) {
        // A null or empty token fails at once with NO_TOKEN and starts no coroutine.
        if (accessToken.isNullOrEmpty()) {
            callback.onResponse(errorResponse = ErrorResponse.Code.NO_TOKEN.getErrorResponse())
            return
        }

        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            checkTokenBlock(context, accessToken, callback, this@TidAuthLib)
        }
    }

    /**
     * True when the result text contains IS_INVALID_ACCESS_TOKEN, case ignored, or when the error
     * code string equals INVALID_ACCESS_TOKEN's code; either form is enough.
     */
    internal fun WebProcessResult.isInvalidTokenError(): Boolean =
        (
            getResult().contains(
                IS_INVALID_ACCESS_TOKEN,
                ignoreCase = true
            ) == true
            ) ||
            errorCode == ErrorResponse.Code.INVALID_ACCESS_TOKEN.code.toString()

    internal fun isSuccess(authResult: AuthResult?): Boolean {
        // A null result or a missing error response compares null with the OK code string and
        // gives false.
        return authResult?.errorResponse?.errorCode == ErrorResponse.Code.OK.code.toString()
    }

    /**
     * Claims the single job slot: a free slot is marked busy and false is returned. A busy slot
     * makes the new request fail with ERROR_PREVIOUS and leaves the running job as it is. The
     * flag is set back to true by finishJob.
     */
    @Synchronized
    private fun isPreviousJobNotCompleted(callback: AuthFailResult): Boolean {
        return if (mIsCompleted) {
            mIsCompleted = false
            false
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                sendFailResultBlock(callback, ErrorResponse.Code.ERROR_PREVIOUS.getErrorResponse())
            }
            true
        }
    }

    internal fun getWebViewInterfaceResult(): ITidLoginProcessResult? {
        return _webViewInterfaceResult
    }

    internal fun getPresentWebInterfaceResult(): ITidLoginProcessResult? {
        return _presentWebInterfaceResult
    }

    internal val eventLogInterfaceResult: IEventLogResult?
        get() = _eventLogInterfaceResult

    internal val clickLogInterfaceResult: IEventLogResult?
        get() = _clickLogInterfaceResult

    internal val customTabInterfaceResult: ITidLoginProcessResult?
        get() = _customTabInterfaceResult

    fun setClickLogInterface(clickLogInterface: IEventLogResult) {
        // The receiver is stored only when a context is known and the app is debuggable; otherwise
        // the call has no effect.
        val context = _mContext
        if (context != null && context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            _clickLogInterfaceResult = clickLogInterface
        }
    }

    internal fun
        getDeviceInfo(): DeviceInfo? {
        return deviceInfo
    }

    internal fun setDeviceInfo(deviceInfo: DeviceInfo?) {
        this.deviceInfo = deviceInfo
    }

    private fun setHostUrl(url: String) {
        AuthRepository.apiUrl = url
    }

    private fun checkPreCondition(context: Context, callback: AuthFailResult): Boolean {
        // Once this returns true the caller owns the job slot and must release it through
        // finishJob, directly or through sendResult or sendFailResult.
        if (isPreviousJobNotCompleted(callback)) {
            return false
        }

        // After a process restart the in-memory client id is gone. reinitializeSDK restores it
        // from preferences before this reports NO_CLIENT_ID and frees the slot.
        if (::_clientId.isInitialized.not() && reinitializeSDK(context).not()) {
            finishJob()
            callback.onFailure(ErrorResponse.Code.NO_CLIENT_ID.getErrorResponse())
            return false
        }

        // Stale handlers from an earlier flow are cleared so they cannot receive this flow's
        // results.
        _customTabInterfaceResult = null
        _presentWebInterfaceResult = null
        _webViewInterfaceResult = null
        return true
    }

    internal val deviceId: String?
        get() = deviceInfo?.deviceID

    fun getClientId(): String {
        // Throws UninitializedPropertyAccessException if neither initSDK nor reinitializeSDK has
        // set the id.
        return _clientId
    }

    val hashKey: String?
        get() {
            // Null without a stored context; otherwise Utils.getAppHashKey computes it from the
            // package name.
            val context = _mContext ?: return null
            val appName = context.packageName
            val pm = context.packageManager
            return Utils.getAppHashKey(appName, pm)
        }

    internal val appVersion: String?
        get() {
            // Stays null when no context is stored, the package lookup fails, or the package has
            // no versionName.
            var version: String? = null
            try {
                if (_mContext != null) {
                    version = _mContext!!.packageManager.getPackageInfo(_mContext!!.packageName, 0).versionName
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return version
        }

    val requestTimeout: Float
        get() = NetworkConfig.requestTimeout / 1000.0f

    fun hasToken(): Boolean {
        val context = _mContext ?: return false
        try {
            // Blocks the calling thread until tokenInfoBlock returns; a missing or blank token, or
            // any exception, gives false.
            val info: TokenInfo? = runBlocking { tokenInfoBlock(context) }
            val accessToken = info?.accessToken
            if (accessToken != null && !accessToken.isBlank()) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    private fun reinitializeSDK(context: Context): Boolean {
        // Both a stored client id and a stored host URL are needed; if either is missing this
        // returns false and the caller reports NO_CLIENT_ID.
        val clientId = PreferenceUtil.newInstance(context).getClientId()?.let { it } ?: run { return false }
        val serverUrl = PreferenceUtil.getInstance().getHostUrl()?.let { it } ?: run { return false }

        // initSDK registers a new instance, so the device info is copied from that instance before
        // this one takes its place in _tidAuthLib.
        initSDK(context, clientId)
        // This instance runs the request, so it takes the restored id and stays the registered one.
        _clientId = clientId
        setDeviceInfo(_tidAuthLib?.getDeviceInfo())
        _tidAuthLib = this
        // Restores the host for both the API repository and event logging, as setServer does.
        setHostUrl(serverUrl)
        TidAppEvents.setServer(serverUrl)
        return true
    }

    internal fun getContext(callback: AuthFailResult? = null): Context? {
        // When no context is stored, the callback, if one is given, receives ERROR_NOT_INITIALIZED
        // and null is returned.
        return if (_mContext != null) {
            _mContext
        } else {
            callback?.onFailure(ErrorResponse.Code.ERROR_NOT_INITIALIZED.getErrorResponse())
            null
        }
    }

    fun insertErrorLog(
        context: Context,
        throwable: Throwable,
        authorizeRequestBuilder: AuthorizeRequestBuilder?,
        errorResponse: ErrorResponse?,
        url: String?
    ) {
        // The request builder's query params travel as the log level argument, and a fixed default
        // code is used when there is no error response.
        val errorLogLevel = authorizeRequestBuilder?.queryParams
        val errorCode = errorResponse?.errorCode ?: "1000"
        Utils.sendErrorLog(context, throwable, errorLogLevel, url, errorCode)
    }

    internal fun launchForAutoLogin(
        isForked: Boolean,
        callback: AuthFailResult,
        tidExceptionHandler: TidExceptionHandler,
        tokenExpiryCheckNeeded: Boolean,
        functionProgressLogin: suspend (Boolean) -> AuthResult?
    ) {
        // autoLoginBlock runs on IO with the supplied login step and flags; its exceptions go to
        // the handler.
        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            autoLoginBlock(
                functionProgressLogin = functionProgressLogin,
                tokenExpiryCheckNeeded = tokenExpiryCheckNeeded,
                isForked = isForked,
                sktOpenId = this@TidAuthLib,
                callback = callback
            )
        }
    }

    private fun launchForLogin(
        currentContext: Context,
        requestData: LoginRequestData,
        params: Map<String, String>?,
        display: AuthorizeConstants.DISPLAY,
        callback: AuthFailResult,
        tidExceptionHandler: TidExceptionHandler,
        scope: Set<String>?,
        isAppToAppLogin: Boolean = false,
        dispatcher: CoroutineContext = Dispatchers.Main
    ) {
        // Order matters: the old service is unbound and a new one bound, the warm-up starts if a
        // browser package exists, and the handler is registered before loginBlock runs, so
        // loadTidCustomTab later finds both the warm-up Deferred and a handler.
        recreateAuthorizationService(currentContext)

        mAuthorizationService?.let { authService ->
            if (authService.browserPackage.value != null) {
                warmUpBrowser(AuthRepository.apiUrl)
            }
        }

        // The login type follows the app-to-app flag, and params travel with the handler.
        setCustomTabCallback(
            if (isAppToAppLogin) LoginType.APP_TO_APP_LOGIN else LoginType.ID_PWD_LOGIN,
            LoginResultCallback(this, currentContext, requestData, callback),
            params
        )

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            loginBlock(
                dispatcher = dispatcher,
                currentContext = currentContext,
                sktOpenId = this@TidAuthLib,
                requestData = requestData,
                display = display,
                scope = scope,
                params = params,
                tidExceptionHandler = tidExceptionHandler,
                isAppToAppLogin = isAppToAppLogin,
                callback = callback
            )
        }
    }

    private fun launchForJoin(
        currentContext: Context,
        requestData: LoginRequestData,
        params: Map<String, String>?,
        callback: AuthFailResult,
        tidExceptionHandler: TidExceptionHandler,
        dispatcher: CoroutineContext = Dispatchers.Main
    ) {
        // Same preparation order as launchForLogin, so joinBlock can rely on the service, the
        // warm-up and the handler.
        recreateAuthorizationService(currentContext)

        mAuthorizationService?.let { authService ->
            if (authService.browserPackage.value != null) {
                warmUpBrowser(AuthRepository.apiUrl)
            }
        }

        setCustomTabCallback(
            LoginType.ID_PWD_LOGIN,
            LoginResultCallback(this, currentContext, requestData, callback)
        )

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            joinBlock(dispatcher, currentContext, this@TidAuthLib, requestData, params, tidExceptionHandler)
        }
    }

    private fun launchForResource(
        context: Context,
        callback: AuthFailResult,
        url: String,
        resourceMethod: String,
        postBody: String?,
        server: String = AuthRepository.apiUrl,
        isLogin: Boolean = false
    ) {
        // The client id check is done here because resource calls do not go through
        // checkPreCondition.
        if (::_clientId.isInitialized.not() && reinitializeSDK(context).not()) {
            callback.onFailure(ErrorResponse.Code.NO_CLIENT_ID.getErrorResponse())
            return
        }

        val tidExceptionHandler = TidExceptionHandler(this, context, callback)

        CoroutineScope(Dispatchers.IO).launch(tidExceptionHandler.exceptionHandler) {
            resourceBlock(
                context = context,
                tidAuthLib = this@TidAuthLib,
                url = url,
                resourceMethod = resourceMethod,
                postBody = postBody,
                tidExceptionHandler = tidExceptionHandler,
                isLogin = isLogin,
                server = server,
                callback = callback
            )
        }
    }

    /**
     * Process-wide state shared by every instance: the application context, the registered
     * instance and the device overrides.
     */
    companion object {
        /**
         * Application context set by initSDK and getInstance; getContext, hashKey, appVersion and
         * hasToken all depend on it.
         */
        @SuppressLint("StaticFieldLeak")
        private var _mContext: Context? = null

        /**
         * Instance registered by initSDK and replaced by reinitializeSDK; getInstance returns it
         * when set.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var _tidAuthLib: TidAuthLib? = null

        const val TAG_REDIRECT_URI = "redirect_uri"

        private const val TEST_OS_VERSION = "test_os_version"
        private const val TEST_MODEL_NAME = "test_model_name"
        private const val IS_PROVIDER = "is_provider"
        /**
         * isInvalidTokenError looks for this text in web results, ignoring case.
         */
        internal const val IS_INVALID_ACCESS_TOKEN: String = "error=4014"
        private const val RESTORE_TYPE = "RESTORE_TYPE"
        private const val RESTORE_TYPE_BLOCKSTORE = "Blockstore"
        internal const val LOGIN_URL_PATH = "authorize?"
        internal const val APP_TO_APP_LOGIN_SCHEME = "tid.provider://tidauth.aos/app2app?url="
        private const val SCHEME_URI_PATH = "provider?"
        private const val SYSTEM_WEBVIEW_PACKAGE_NAME = "com.google.android.webview"

        /**
         * Defaults come from Build; initSDK options can override both, and the change applies to
         * every instance because these live in the companion.
         */
        @JvmField
        var osVersion: String? = Build.VERSION.RELEASE

        @JvmField
        var modelName: String? = Build.MODEL

        /**
         * initSDK sets this true when its options hold any non-null "is_provider" value; nothing
         * here sets it back to false.
         */
        @JvmField
        var isProvider: Boolean = false

        /**
         * Bounds in milliseconds that setRequestTimeout clamps to.
         */
        private const val MIN_TIMEOUT = 3 * 1000
        private const val MAX_TIMEOUT = 10 * 1000

        @Keep
        @JvmStatic
        fun getVersion(): String {
            return "2.7.6"
        }

        @Keep
        @JvmStatic
        fun getVersionCode(): String {
            return "45"
        }

        /**
         * Initializing the SDK with the issued client ID.
         *
         * @param context Context
         * @param clientId client Id value
         * @param eventLogResult Event log receiver (Optional)
         * @param options Additional options (Optional)
         */
        @Keep
        @JvmStatic
        @JvmOverloads
        fun initSDK(context: Context, clientId: String?, eventLogResult: IEventLogResult? = null, options: Map<String, Any>? = null) {
            // Each call builds and registers a new instance, replacing any earlier one. The client
            // id is persisted even when null, but _clientId then stays unset, so later calls
            // depend on reinitializeSDK.
            _tidAuthLib = TidAuthLib().apply {
                // Only the application context is kept, as in getInstance.
                _mContext = context.applicationContext

                // The override values are stored with toString, whatever their type.
                if (options?.get("test_os_version") != null) osVersion = options["test_os_version"].toString()
                if (options?.get("test_model_name") != null) modelName = options["test_model_name"].toString()
                if (options?.get("is_provider") != null) isProvider = true

                PreferenceUtil.newInstance(context).setClientId(clientId)
                // Device info is generated first and then copied into the new instance.
                DeviceInfoGenerator.generate(context)
                setDeviceInfo(DeviceInfoGenerator.getDeviceInfo())

                clientId?.let { id ->
                    _clientId = id
                }

                _eventLogInterfaceResult = eventLogResult
                // Sends event logs in the background as part of initialization.
                TidAppEvents(context).sendLogSilently()
            }

            Debug.d("TID_AUTH_VERSION_CODE:45, TID_AUTH_VERSION_NAME:2.7.6")
        }

        @Keep
        @JvmStatic
        fun getInstance(context: Context): TidAuthLib {
            // Stores the application context, then returns the registered instance, or a new one
            // that is not stored when initSDK has not run.
            _mContext = context.applicationContext
            return _tidAuthLib ?: TidAuthLib()
        }
    }

    /**
     * Set debugging mode.
     *
     * @param isDebug Whether or not to use debugging mode
     */
    fun setEnableLog(isDebug: Boolean) {
        // Logging for the library and for event reporting is switched together.
        Debug.setEnableLog(isDebug)

        TidAppEvents.setLogEnable(isDebug)
    }

    /**
     * Set the current server.
     *
     * @param server Server to use
     */
    fun setServer(server: AuthRepository.SERVER) {
        val serverUrl = server.hostUrl
        // Persisting the host lets reinitializeSDK restore it after a restart; without a stored
        // host reinitializeSDK fails.
        PreferenceUtil.getInstance().setHostUrl(serverUrl)
        setHostUrl(serverUrl)
        TidAppEvents.setServer(serverUrl)
    }

    /**
     * Set the network timeout value.
     * (min: 3 seconds, max: 10 seconds)
     *
     * @param timeoutSeconds the maximum time to wait in seconds.
     */
    fun setRequestTimeout(timeoutSeconds: Float) {
        // Example: 2.5 s gives 2500 ms, raised to 3000; 12 s gives 12000, lowered to 10000; 4.25 s
        // gives 4250 and is kept. toInt drops any fraction of a millisecond.
        val coerceTimeout = (timeoutSeconds * 1000).toInt().coerceIn(MIN_TIMEOUT, MAX_TIMEOUT)
        NetworkConfig.requestTimeout = coerceTimeout
    }
}
