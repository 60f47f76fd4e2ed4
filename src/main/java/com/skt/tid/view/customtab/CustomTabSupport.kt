/*
 * Pieces of the custom-tab flow: AuthState tracks its progress, CustomTabFallback handles a tab
 * that can't open, and CustomTabServiceConnection publishes the browser's client. The connection
 * writes into the CustomTabConnection's session holder and then counts down its latch, so a thread
 * waiting on connectedLatch resumes only after the client is set.
 */
package com.skt.tid.view.customtab

import android.app.Activity
import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidInvalidUrlException
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebProcessType
import java.io.Serializable

enum class AuthState { NOT_STARTED, STARTED, FINISHED }

/**
 * What TidCustomTabActivity does when the custom tab can't show the request: the flow ends with
 * an invalid-URL error, or a custom-tab error for any other failure.
 */
class CustomTabFallback : Serializable {
    operator fun invoke(activity: Activity, e: Exception) {
        val type = if (e is TidInvalidUrlException) WebProcessType.TYPE_INVALID_URL else WebProcessType.TYPE_LOAD_CUSTOMTAB
        // If no customTabInterfaceResult is set, the failure is dropped.
        TidAuthLib.getInstance(activity).customTabInterfaceResult?.onResult(WebProcessResult(type))
    }
}

/** Hands the browser's client to its CustomTabConnection and releases whoever waits for it. */
internal class CustomTabServiceConnection(private val connection: CustomTabConnection) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        client.warmup(0)
        // The session is set before the countdown, so waiters released by the latch can read it.
        connection.session.set(client)
        connection.connectedLatch.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A disconnect clears the session, but the latch is not re-armed. Later waiters don't
        // block and can find a null session.
        connection.session.set(null)
    }
}
