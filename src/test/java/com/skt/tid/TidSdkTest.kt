/*
 * Checks SDK behaviour that needs no browser flow: what the Application start sets up, the
 * error-log sender, server and timeout settings, token storage, info getters, refusals before
 * initialisation, and the error screens. Each test reaches TidAuthLib through getInstance and uses
 * TidHostTest's servers. Tests that change the singleton put it back in a finally block, so later
 * tests start initialised.
 */
package com.skt.tid

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.util.Base64
import com.skt.tid.common.StatDomain
import com.skt.tid.common.TidAppEvents
import com.skt.tid.common.repository.ErrorLogManager
import com.skt.tid.model.SaveTokenLauncher
import com.skt.tid.model.TokenStorage
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidTokenInfo
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.tid.R
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.error.TidNetworkErrorActivity
import com.skt.tid.view.error.TidNoResponseActivity
import java.security.MessageDigest
import java.security.Security
import kotlinx.coroutines.runBlocking
import kr.co.d2.dominos.DominosApp
import kr.co.d2.dominos.network.HttpManager
import kr.co.d2.dominos.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class TidSdkTest : TidHostTest() {
    // The Application's start runs whole
    @Test
    fun dominosAppStartsEveryModule() {
        // The Application's start must have run fully: the user agent, the first security
        // provider, a stored uuid, and the SDK's client id and device info all come from it.
        assertTrue(app is DominosApp)
        assertEquals("DominosV5/5.1.0 (Android; 15)", HttpManager.getInstance().headers["User-Agent"])
        assertEquals("Conscrypt", Security.getProviders()[0].name)
        assertFalse(AppPreferences.getInstance().getString(app, "uuid").isEmpty())
        assertEquals("YOUR_TID_CLIENT_ID", TidAuthLib.getInstance(app).getClientId())
        assertEquals(app.packageName, TidAuthLib.getInstance(app).getDeviceInfo()!!.toJson()!!.let {
            org.json.JSONObject(it).getString("package_name")
        })
    }

    // A logged error is stored, sent, and deleted once the server took it
    @Test
    fun errorLogIsSentAndDeletedOnlyWhenServerTakesIt() {
        val lib = TidAuthLib.getInstance(app)
        // cycles with nothing to send (as at plain starts) must not leave the sender stuck
        repeat(500) {
            TidAppEvents(app).sendLogSilently()
            Thread.sleep(2)
        }
        Thread.sleep(200)
        stat.setAccepting(false)
        lib.insertErrorLog(app, IllegalStateException("boom"), null, ErrorResponse("4001", "x"), "https://page.example/a")
        // The refused post is the only one, and the log stays stored for a later try.
        await { stat.posts() == 1 }
        assertTrue(stat.reports().isEmpty())
        assertTrue(ErrorLogManager(app).selectErrorLog()!!.id!!.size == 1)

        stat.setAccepting(true)
        // the next send (as at the next start), once the refused one has ended
        await {
            TidAppEvents(app).sendLogSilently()
            stat.reports().size == 1 && ErrorLogManager(app).selectErrorLog() == null
        }
        val report = stat.reports()[0]
        assertEquals("4001", report.getAsJsonObject("error").get("code").asString)
        assertEquals("YOUR_TID_CLIENT_ID", report.getAsJsonObject("sdk_info").get("client_id").asString)
        assertEquals("https://page.example/a", report.getAsJsonObject("optional").get("request_uri").asString)
        assertTrue(report.getAsJsonObject("optional").get("error_content").asString.contains("boom"))
    }

    // The server and the timeout used by the next calls
    @Test
    fun setServerAndTimeoutChangeWhatNextCallsUse() {
        val lib = TidAuthLib.getInstance(app)
        // setServer switches both the auth endpoint and the stat domain; stopHost restores both
        // afterwards.
        lib.setServer(AuthRepository.SERVER.DEV)
        assertEquals(AuthRepository.SERVER.DEV.hostUrl, AuthRepository.apiUrl)
        assertEquals(StatDomain.DEV, TidAppEvents.statDomain)
        lib.setServer(AuthRepository.SERVER.STG)
        assertEquals(StatDomain.STG, TidAppEvents.statDomain)
        // The timeout is clamped to the range 3 to 10: 2.5 gives 3.0, 4.7 is kept, and 12 gives
        // 10.0.
        lib.setRequestTimeout(2.5f)
        assertEquals(3.0f, lib.requestTimeout)
        lib.setRequestTimeout(4.7f)
        assertEquals(4.7f, lib.requestTimeout)
        lib.setRequestTimeout(12f)
        assertEquals(10.0f, lib.requestTimeout)
    }

    // A stored token is found, encrypted with the key store's key
    @Test
    fun hasTokenOnlyAfterATokenIsStored() {
        val lib = TidAuthLib.getInstance(app)
        assertFalse(lib.hasToken())
        // runBlocking waits for SaveTokenLauncher to store the token before hasToken is asked.
        runBlocking { SaveTokenLauncher(TokenStorage(app), TokenInfo("at-1", "rt-1", 3600, null), "verifier")() }
        assertTrue(lib.hasToken())
        // The raw column must not hold the plain access token, which shows that the value is
        // transformed before it is stored.
        val stored = TokenStorage(app).dbHelper.readableDatabase.rawQuery("SELECT access_token FROM token_tank", null).use {
            it.moveToFirst(); it.getString(0)
        }
        assertFalse(stored.contains("at-1"))
    }

    // The info getters
    @Test
    fun infoGetters() {
        val lib = TidAuthLib.getInstance(app)
        assertEquals("2.7.6", TidAuthLib.getVersion())
        assertEquals("45", TidAuthLib.getVersionCode())
        assertEquals("YOUR_TID_CLIENT_ID", lib.getClientId())

        val cert = byteArrayOf(1, 2, 3, 4)
        // hashKey is the Base64 of the SHA-1 digest (the JDK's SHA name) of the signing
        // certificate, without line breaks; the package's signatures are set here so the expected
        // value is known.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(cert), Base64.NO_WRAP), lib.hashKey)

        ShadowWebView.setCurrentWebViewPackage(null)
        // Availability follows the current WebView package: none gives false, and one gives true.
        assertFalse(lib.checkWebViewAvailability())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview" })
        assertTrue(lib.checkWebViewAvailability())
    }

    // Before initSDK: no client id, and calls without a context are refused
    @Test
    fun callsBeforeInitAreRefused() {
        val initialized = TidAuthLib._tidAuthLib
        // With the singleton cleared, getInstance builds an instance as if initSDK had never run;
        // its client id is an unset lateinit, so reading it throws.
        TidAuthLib._tidAuthLib = null
        try {
            val fresh = TidAuthLib.getInstance(app)
            try {
                fresh.getClientId()
                fail("client id before initSDK")
            } catch (expected: UninitializedPropertyAccessException) {
            }
            val failures = ArrayList<ErrorResponse>()
            val callback = object : TokenInfoResult {
                override fun onResponse(tokenInfo: TidTokenInfo) = fail("answered")
                override fun onFailure(errorResponse: ErrorResponse) { failures.add(errorResponse) }
            }
            // The refusal is delivered synchronously, so failures is read without waiting.
            fresh.accessTokenInfo(callback)
            assertEquals(ErrorResponse.Code.NO_CLIENT_ID.code.toString(), failures.single().errorCode)

            // With the static context cleared as well, the refusal becomes ERROR_NOT_INITIALIZED
            // instead.
            TidAuthLib::class.java.getDeclaredField("_mContext").apply { isAccessible = true }.set(null, null)
            fresh.accessTokenInfo(callback)
            assertEquals(ErrorResponse.Code.ERROR_NOT_INITIALIZED.code.toString(), failures[1].errorCode)
        } finally {
            // Puts the initialised instance back and calls getInstance with the app again, since
            // _mContext was cleared above.
            TidAuthLib._tidAuthLib = initialized
            TidAuthLib.getInstance(app)
        }
    }

    // The error screens and the action they finish with
    @Test
    fun errorScreensFinishWithTheirAction() {
        val network = Robolectric.buildActivity(TidNetworkErrorActivity::class.java).setup().get()
        assertEquals("Network error", network.binding.tvErrorTitle.text.toString())
        // Confirming ends the network error screen with RESULT_OK and the close action for its
        // caller.
        network.binding.tvConfirmButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(network).resultCode)
        assertEquals("close", shadowOf(network).resultIntent.getStringExtra("action"))

        val noResponse = Robolectric.buildActivity(TidNoResponseActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.error_no_response_title), noResponse.binding.tvErrorTitle.text.toString())
        // Back on the no-response screen finishes it with the back action rather than close.
        noResponse.onBackPressedDispatcher.onBackPressed()
        assertTrue(noResponse.isFinishing)
        assertEquals("back", shadowOf(noResponse).resultIntent.getStringExtra("action"))
    }
}
