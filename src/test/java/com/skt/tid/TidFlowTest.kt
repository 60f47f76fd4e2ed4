/*
 * Drives the SDK's user-facing flows end to end under Robolectric, against the auth server that
 * TidHostTest starts. Each test calls a TidAuthLib entry point with a callback that fills an
 * Outcome. It waits for the activity the SDK starts and builds that activity from the same intent.
 * It then plays the browser: browse fetches the loaded page without following redirects and
 * returns its Location, and follow hands that location to the screen's own WebViewClient. Finally
 * the test polls with await until the callback has fired, then checks the result, the stored token
 * and the requests the server logged.
 */
package com.skt.tid

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.network.response.TidAuthInfo
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.TidLoginConfirmActivity
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import com.skt.tid.view.WebResult
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.error.TidNoResponseActivity
import com.skt.tid.view.webview.TidAuthWebViewActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class TidFlowTest : TidHostTest() {
    /**
     * A getter, not a stored value: every use calls getInstance again, so a test that clears
     * _tidAuthLib or calls initSDK is seen by the next use of lib.
     */
    private val lib get() = TidAuthLib.getInstance(app)

    /** Collects what a callback got: a result or an error. */
    private class Outcome<T> {
        // Volatile because SDK callbacks may arrive on another thread while the test thread reads
        // these fields inside await.
        @Volatile var value: T? = null
        @Volatile var error: ErrorResponse? = null
        // True once either field is set, so waiting on done ends on success and failure alike; a
        // callback that sets neither leaves it false and the wait times out.
        val done get() = value != null || error != null
    }

    private fun authInfo(outcome: Outcome<TidAuthInfo>) = object : AuthInfoResult {
        override fun onResponse(authInfo: TidAuthInfo) { outcome.value = authInfo }
        override fun onFailure(errorResponse: ErrorResponse) { outcome.error = errorResponse }
    }

    private fun tokenInfo(outcome: Outcome<TidTokenInfo>) = object : TokenInfoResult {
        override fun onResponse(tokenInfo: TidTokenInfo) { outcome.value = tokenInfo }
        override fun onFailure(errorResponse: ErrorResponse) { outcome.error = errorResponse }
    }

    private fun resource(outcome: Outcome<String>) = object : ResourceResult {
        override fun onResponse(response: String) { outcome.value = response }
        override fun onFailure(errorResponse: ErrorResponse) { outcome.error = errorResponse }
    }

    private fun web(outcome: Outcome<Map<Any, Any>>) = object : WebResult {
        override fun onResponse(map: Map<Any, Any>?, errorResponse: ErrorResponse?) {
            // A result with neither error nor map still counts as success: the null map becomes an
            // empty one so done turns true.
            if (errorResponse != null) outcome.error = errorResponse else outcome.value = map ?: emptyMap()
        }
    }

    /** The WebView screen the SDK started, created as Android would. */
    private fun webViewScreen(): TidAuthWebViewActivity {
        var started: Intent? = null
        // The SDK may start the screen after its call returns, so the intent is polled;
        // nextStartedActivity removes it from Robolectric's queue, so each started screen is read
        // once.
        await { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(TidAuthWebViewActivity::class.java.name, started!!.component!!.className)
        // Built from the intent the SDK sent, so the screen reads the extras it was given; setup
        // runs create, start and resume, and the first page load is awaited next.
        val screen = Robolectric.buildActivity(TidAuthWebViewActivity::class.java, started).setup().get()
        await { shadowOf(screen.webView).lastLoadedUrl != null }
        return screen
    }

    /** Plays the browser: requests the page and gives back where it redirects. */
    private fun browse(url: String, headers: Map<String, String> = emptyMap()): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The Location must be read, not followed: it is the redirect the SDK expects to see,
        // which follow hands to the WebViewClient instead of fetching it.
        connection.instanceFollowRedirects = false
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        // Any answer other than a redirect fails the test here, so a page the server refuses shows
        // up at the browse step.
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    /**
     * Repeats the WebView's last load with the extra headers it was given, such as
     * tid-device-info, so the server sees the request the screen made.
     */
    private fun browse(screen: TidAuthWebViewActivity): String =
        browse(shadowOf(screen.webView).lastLoadedUrl, shadowOf(screen.webView).lastAdditionalHttpHeaders)

    /**
     * A minimal main-frame GET marked as a redirect, with no headers; follow uses it, and so does
     * the load-error case in pageTasksAndSchemesReachTheirTargets.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The redirect reaches the screen's own WebViewClient, as in a real WebView. */
    private fun follow(screen: TidAuthWebViewActivity, location: String): Boolean =
        shadowOf(screen.webView).webViewClient.shouldOverrideUrlLoading(screen.webView, request(location))

    private fun logIn(): TidAuthInfo {
        val outcome = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(outcome))
        val screen = webViewScreen()
        follow(screen, browse(screen))
        await { outcome.done }
        // A failed login throws with the error's text, so a test that needed a session stops with
        // the cause.
        return outcome.value ?: throw AssertionError(outcome.error.toString())
    }

    // Login through the WebView screen: authorize, redirect, code for tokens, stored
    @Test
    fun loginGivesTokensOfTheServerAndStoresThem() {
        val outcome = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(outcome))
        val screen = webViewScreen()
        val authorize = Uri.parse(shadowOf(screen.webView).lastLoadedUrl)
        assertEquals("/authorize", authorize.path)
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"))
        assertEquals(app.packageName, JSONObject(shadowOf(screen.webView).lastAdditionalHttpHeaders["tid-device-info"]!!).getString("package_name"))
        // follow returning true means the WebViewClient took the redirect itself instead of
        // letting the WebView load it; the screen finishes while the code is traded for tokens,
        // hence the await.
        assertTrue(follow(screen, browse(screen)))
        assertTrue(screen.isFinishing)
        await { outcome.done }
        assertEquals("sub-0001", outcome.value!!.sub)
        assertEquals(3600, outcome.value!!.expiresIn)
        assertTrue(lib.hasToken())
        // The server logs the grant type of each token request; an authorization_code entry shows
        // that the tokens came from the code exchange.
        assertTrue(auth.requests().contains("token authorization_code"))
    }

    // after a process restart the instance of getInstance restores the stored client id and host
    @Test
    fun loginAfterRestartRestoresTheClientId() {
        // setHostUrl writes the server URL to the preferences that a fresh instance reads;
        // clearing _tidAuthLib then leaves only stored values to go on, so a sub-0001 answer means
        // the host and client id came back right.
        PreferenceUtil.getInstance().setHostUrl(auth.url())
        TidAuthLib._tidAuthLib = null
        val outcome = Outcome<TidAuthInfo>()
        TidAuthLib.getInstance(app).login(null, authInfo(outcome))
        val screen = webViewScreen()
        assertTrue(follow(screen, browse(screen)))
        await { outcome.done }
        assertEquals("sub-0001", outcome.value?.sub ?: throw AssertionError(outcome.error.toString()))
    }

    @Test
    fun loginRedirectWithAnotherStateOrAnErrorFails() {
        val tampered = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(tampered))
        var screen = webViewScreen()
        // Only the state parameter of the returned redirect is altered, so the code is still one
        // the server issued and the failure can only come from the state check.
        follow(screen, browse(screen).replace(Regex("state=[^&]*"), "state=forged"))
        await { tampered.done }
        assertEquals(ErrorResponse.Code.ERROR_INVALID_RESULT.code.toString(), tampered.error!!.errorCode)
        assertFalse(lib.hasToken())

        // With a client id that the server was not built with, browse still sees a redirect, but
        // the flow ends in error code 4001 instead of tokens.
        TidAuthLib.initSDK(app, "another-client")
        val refused = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(refused))
        screen = webViewScreen()
        follow(screen, browse(screen))
        await { refused.done }
        assertEquals("4001", refused.error!!.errorCode)
    }

    @Test
    fun loginCancelledByUserAndSecondCallWhileRunning() {
        val first = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(first))
        val second = Outcome<TidAuthInfo>()
        // Called while the first login is still open; this call and the next fail with
        // ERROR_PREVIOUS and leave the first login running, so it can still be cancelled below.
        lib.login(null, authInfo(second))
        await { second.done }
        assertEquals(ErrorResponse.Code.ERROR_PREVIOUS.code.toString(), second.error!!.errorCode)
        val third = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(third))
        await { third.done }
        assertEquals(ErrorResponse.Code.ERROR_PREVIOUS.code.toString(), third.error!!.errorCode)

        val screen = webViewScreen()
        // Backing out of the screen counts as the user's cancel, and only the first callback,
        // still pending, receives it.
        screen.onBackPressedDispatcher.onBackPressed()
        await { first.done }
        assertEquals(ErrorResponse.Code.USER_CANCEL.code.toString(), first.error!!.errorCode)
    }

    @Test
    fun loginWithoutWebViewFails() {
        // Clearing the WebView package is what makes the SDK's availability check fail;
        // checkWebViewAvailability in TidSdkTest toggles on the same setting.
        ShadowWebView.setCurrentWebViewPackage(null)
        val outcome = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(outcome))
        await { outcome.done }
        assertEquals(ErrorResponse.Code.ERROR_WEBVIEW_NOT_AVAILABLE.code.toString(), outcome.error!!.errorCode)
    }

    // Join makes a new account and logs it in
    @Test
    fun joinLogsInTheNewAccount() {
        val outcome = Outcome<TidAuthInfo>()
        lib.join(null, authInfo(outcome))
        val screen = webViewScreen()
        assertEquals("/join", Uri.parse(shadowOf(screen.webView).lastLoadedUrl).path)
        follow(screen, browse(screen))
        await { outcome.done }
        // Join also ends signed in, but the server makes a fresh account, so its sub must differ
        // from the sub-0001 of a plain login.
        assertTrue(outcome.value!!.sub.startsWith("sub-") && outcome.value!!.sub != "sub-0001")
    }

    // Logout, both forms, ends the session and deletes the token
    @Test
    fun logoutDeletesTheToken() {
        logIn()
        var answer: ErrorResponse? = null
        lib.logout(object : AuthLogoutResult {
            override fun onResponse(errorResponse: ErrorResponse) { answer = errorResponse }
        })
        await { answer != null }
        assertTrue(answer!!.isOk())
        assertFalse(lib.hasToken())
        // The server must have been told about the logout, not only the local token removed.
        assertTrue(auth.requests().contains("POST /logout"))

        logIn()
        @Suppress("DEPRECATION")
        assertTrue(lib.logout())
        await { !lib.hasToken() }
    }

    // A service page's result
    @Test
    fun serviceWebGivesThePageResult() {
        val outcome = Outcome<Map<Any, Any>>()
        lib.serviceWeb("password", mapOf("lang" to "ko"), web(outcome))
        val screen = webViewScreen()
        follow(screen, browse(screen))
        await { outcome.done }
        // The result map is what the page's redirect carried back; here it names the service and a
        // done status.
        assertEquals("password", outcome.value!!["service"])
        assertEquals("done", outcome.value!!["status"])
    }

    // The TID-Biz page logs in and answers with the user's claims
    @Test
    fun tidBizGivesTheUserOfThePage() {
        val outcome = Outcome<Map<Any, Any>>()
        lib.tidBiz("account", web(outcome))
        val screen = webViewScreen()
        // The requested type travels as the type query parameter of the page the screen loads.
        assertEquals("account", Uri.parse(shadowOf(screen.webView).lastLoadedUrl).getQueryParameter("type"))
        follow(screen, browse(screen))
        await { outcome.done }
        assertEquals("sub-0001", outcome.value!!["sub"])
    }

    // The stored token, refreshed once expired; none stored gives NO_TOKEN
    @Test
    fun accessTokenInfoReturnsValidRefreshesExpiredAndRefusesNone() {
        val none = Outcome<TidTokenInfo>()
        lib.accessTokenInfo(tokenInfo(none))
        await { none.done }
        // With nothing stored, the call fails with NO_TOKEN without reaching a login.
        assertEquals(ErrorResponse.Code.NO_TOKEN.code.toString(), none.error!!.errorCode)

        // on a device whose locale writes the stored date in another calendar
        val locale = Locale.getDefault()
        // The token stored under this locale must still read as unexpired: the same access token
        // comes back and no refresh_token request is made.
        Locale.setDefault(Locale.forLanguageTag("ja-JP-u-ca-japanese"))
        try {
            val login = logIn()
            val valid = Outcome<TidTokenInfo>()
            lib.accessTokenInfo("tiduser01", tokenInfo(valid))
            await { valid.done }
            assertEquals(login.accessToken, valid.value!!.accessToken)
            assertFalse(auth.requests().contains("token refresh_token"))
        } finally {
            // The default locale is process-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale)
        }

        // An expiry of 0 makes the next login's token expired as soon as it is stored; 3600 is set
        // back before the refresh so that the new token is a valid one.
        auth.setExpiresIn(0)
        val expiring = logIn()
        auth.setExpiresIn(3600)
        val refreshed = Outcome<TidTokenInfo>()
        lib.accessTokenInfo(tokenInfo(refreshed))
        await { refreshed.done }
        assertTrue(auth.requests().contains("token refresh_token"))
        // The error text is the failure message, because value is null when the refresh failed.
        assertTrue(refreshed.error.toString(), refreshed.value!!.accessToken != expiring.accessToken)
    }

    // User info from the id token of the login, else from the server
    @Test
    fun userInfoFromIdTokenOrServer() {
        logIn()
        var info: TidUserInfo? = null
        val callback = object : UserInfoResult {
            override fun onResponse(userInfo: TidUserInfo) { info = userInfo }
        }
        // Answered synchronously from the id token cached by the login, so there is no await: the
        // claims include login_id, the nonce claim is left out, and the server is not asked.
        lib.userInfo(callback)
        assertEquals("tiduser01", info!!.userInfo["login_id"])
        assertNull(info!!.userInfo["nonce"])
        assertFalse(auth.requests().contains("GET /userinfo"))

        // Clearing the cached id token forces a request to the server's userinfo endpoint, which
        // answers asynchronously.
        lib.mCachedIdToken = null
        info = null
        lib.userInfo(callback)
        await { info != null }
        assertEquals("sub-0001", info!!.userInfo["sub"])
        assertTrue(auth.requests().contains("GET /userinfo"))
    }

    // Resource calls carry the access token; a token the server no longer takes gives 4014
    @Test
    fun resourceCallsCarryTheTokenAndReportAnInvalidOne() {
        logIn()
        val get = Outcome<String>()
        // The server echoes each call's method and query as JSON; the space in a b must arrive
        // decoded, just as it was sent.
        lib.requestGet("api/profile", mapOf("q" to "a b"), resource(get))
        await { get.done }
        assertEquals("GET", JSONObject(get.value!!).getString("method"))
        assertEquals("a b", JSONObject(get.value!!).getJSONObject("query").getString("q"))
        // Each of the other verbs is checked by the method that the server echoes back for it.
        for ((method, call) in listOf<Pair<String, (ResourceResult) -> Unit>>(
            "POST" to { cb -> lib.requestPost("api/items", null, "{\"n\":1}", cb) },
            "PUT" to { cb -> lib.requestPut("api/items/1", null, "{\"n\":2}", cb) },
            "DELETE" to { cb -> lib.requestDelete("api/items/1", null, cb) }
        )) {
            val outcome = Outcome<String>()
            call(resource(outcome))
            await { outcome.done }
            assertEquals(method, JSONObject(outcome.value!!).getString("method"))
        }

        // Revoking on the server leaves the stored token in place, so the SDK learns that it is
        // refused only from the server's answer.
        auth.revokeAccessTokens()
        val refused = Outcome<String>()
        lib.requestGet("api/profile", null, resource(refused))
        await { refused.done }
        assertEquals(ErrorResponse.Code.INVALID_ACCESS_TOKEN.code.toString(), refused.error!!.errorCode)
    }

    // A provider link opens the confirm screen with its extras
    @Test
    fun providerLinkOpensConfirmScreen() {
        // No network is involved: the link and the token go straight to the confirm screen as
        // intent extras.
        lib.processProviderLink("https://partner.example/login?x=1", "token-9")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TidLoginConfirmActivity::class.java.name, started.component!!.className)
        assertEquals("https://partner.example/login?x=1", started.getStringExtra("requestUrl"))
        assertEquals("token-9", started.getStringExtra("access_token"))
    }

    // The page's JS tasks, its schemes
    @Test
    fun pageTasksAndSchemesReachTheirTargets() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val clicks = ArrayList<Map<String, Any>>()
        // The click listener is set before the screen exists; clickLog tasks from the page reach
        // it as parsed maps.
        lib.setClickLogInterface(object : IEventLogResult {
            override fun onResponse(map: Map<String, Any>) { clicks.add(map) }
        })
        logIn()
        val outcome = Outcome<Map<Any, Any>>()
        lib.serviceWeb("menu", null, web(outcome))
        val screen = webViewScreen()
        // The page's JavaScript reaches the SDK through the interface registered as tidSDK, so
        // calling closeTask directly acts as the page would.
        val bridge = shadowOf(screen.webView).getJavascriptInterface("tidSDK") as TidAuthWebViewActivity.JavascriptBridge
        bridge.closeTask("clickLog", "{\"button\":\"ok\"}")
        await { clicks.isNotEmpty() }
        assertEquals("ok", clicks[0]["button"])

        bridge.closeTask("closeWebview", "{}")
        // The screen answers a task by loading a call to the page's closeTask, so the reply shows
        // up in lastLoadedUrl; closing a popup answers with popupWebview.
        await { shadowOf(screen.webView).lastLoadedUrl.contains("closeTask('popupWebview'") }
        bridge.closeTask("refreshAccessToken", "{\"access_token\":\"stale\"}")
        await { shadowOf(screen.webView).lastLoadedUrl.contains("closeTask('refreshAccessToken'") }
        // The reply to a refresh request carries an access_token field back to the page.
        assertTrue(shadowOf(screen.webView).lastLoadedUrl.contains("\"access_token\":\""))

        val page = shadowOf(screen.webView).lastLoadedUrl
        // A timeout on the page's own URL makes the screen start TidNoResponseActivity.
        shadowOf(screen.webView).webViewClient.onReceivedError(screen.webView, request(page), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
            override fun getDescription() = "timeout"
        })
        assertEquals(TidNoResponseActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Schemes that the WebView cannot load are taken over: sms becomes ACTION_SENDTO,
        // externalbrowser is reopened as https in another app, and an intent URL is parsed into a
        // VIEW intent.
        assertTrue(follow(screen, "sms:0100"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        assertTrue(follow(screen, "externalbrowser://partner.example/terms"))
        assertEquals("https://partner.example/terms", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(follow(screen, "intent://open#Intent;scheme=partner;component=org.example.partner/.Main;end"))
        val link = shadowOf(app).nextStartedActivity
        assertEquals("partner://open", link.dataString)
        // The intent URL's explicit component is dropped and CATEGORY_BROWSABLE is added, so only
        // apps that accept browsable links can receive it.
        assertNull(link.component)
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE))
        // None of these tasks or links ends the page's flow, so the WebResult has not been called.
        assertFalse(outcome.done)
    }

    // With a custom-tabs browser the login runs in its tab through TidCustomTabActivity
    @Test
    fun loginThroughTheBrowsersCustomTab() {
        val browser = "org.example.browser"
        val pm = shadowOf(app.packageManager)
        // A browser package with an http and https VIEW activity and a custom-tabs service is what
        // leads login to TidCustomTabActivity instead of the WebView screen.
        pm.installPackage(PackageInfo().apply {
            packageName = browser
            applicationInfo = ApplicationInfo().apply { packageName = browser; enabled = true }
        })
        val view = ComponentName(browser, "$browser.Browser")
        pm.addActivityIfNotPresent(view)
        pm.addIntentFilterForActivity(view, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
        val service = ComponentName(browser, "$browser.Tabs")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // This service answers the SDK's binder calls: warmup and newSession succeed, and every
        // other request is declined.
        val tabs = object : CustomTabsService() {
            override fun warmup(flags: Long) = true
            override fun newSession(sessionToken: CustomTabsSessionToken) = true
            override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
            override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
            override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
            override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
            override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = CustomTabsService.RESULT_FAILURE_DISALLOWED
            override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
            override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
        }
        // A bind to the browser's custom-tabs action is answered with this service's binder, so
        // the SDK's connection succeeds inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser), service, tabs.onBind(Intent()))

        val outcome = Outcome<TidAuthInfo>()
        lib.login(null, authInfo(outcome))
        var started: Intent? = null
        await { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(TidCustomTabActivity::class.java.name, started!!.component!!.className)
        val first = Robolectric.buildActivity(TidCustomTabActivity::class.java, started).setup()
        // TidCustomTabActivity opens the tab at the authorize URL, addressed to the browser
        // package.
        val tab = shadowOf(first.get()).nextStartedActivity
        assertEquals(browser, tab.`package`)
        // the system takes the screen down while the tab is open and makes it again for the redirect
        val saved = Bundle()
        // Saving and destroying the first instance mirrors the system reclaiming it; the pending
        // login must survive in the saved state.
        first.pause().saveInstanceState(saved).stop().destroy()
        val controller = Robolectric.buildActivity(TidCustomTabActivity::class.java, started).create(saved).start()
        // The browser's redirect arrives as a VIEW intent through newIntent on the recreated
        // screen before resume; the screen must then finish and the callback receive the tokens.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(tab.dataString!!)))).resume()
        await { outcome.done }
        assertEquals("sub-0001", outcome.value!!.sub)
        assertTrue(controller.get().isFinishing)
    }
}
