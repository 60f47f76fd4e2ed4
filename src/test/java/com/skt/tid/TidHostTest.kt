/*
 * Sets up and tears down the device and servers that each test needs: a network, a key store, a
 * WebView package, a stat server and an auth server whose URLs replace the SDK's static endpoints.
 * await polls a condition while running the main looper, which is how tests see asynchronous SDK
 * work complete.
 */
package com.skt.tid

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import com.skt.tid.common.StatDomain
import com.skt.tid.common.TidAppEvents
import com.skt.tid.network.AuthRepository
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.AuthServer
import stubs.SoftwareKeyStore
import stubs.StatServer

/** The device and servers of the T-ID tests: network, key store, WebView, auth and stat stand-ins. */
abstract class TidHostTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var stat: StatServer
    protected lateinit var auth: AuthServer

    @Before
    fun startHost() {
        // statics outlive Robolectric's app of the last test (a new process would have none):
        // a send cycle of that app, cut off with its files, must not block this one
        TidAppEvents(app).destroySenderJob()
        // Gives the active network capabilities, so connectivity checks find a network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        SoftwareKeyStore.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        stat = StatServer()
        StatDomain.values().forEach { it.baseUrl = stat.url() }
        auth = AuthServer("YOUR_TID_CLIENT_ID", "tid.${app.packageName}://callback")
        AuthRepository.apiUrl = auth.url()
    }

    @After
    fun stopHost() {
        stat.stop()
        auth.stop()
        // These endpoints are static and would otherwise carry over into the next test.
        AuthRepository.apiUrl = AuthRepository.SERVER.PRD.hostUrl
        TidAppEvents.statDomain = StatDomain.PROD
    }

    protected fun await(condition: () -> Boolean) {
        // Up to 250 rounds of 20 ms, about 5 seconds; each round runs posted main-thread work so
        // that callbacks delivered there fire.
        repeat(250) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("condition not reached", condition())
    }
}
