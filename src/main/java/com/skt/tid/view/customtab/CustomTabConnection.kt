/*
 * Holds a one-shot binding to a browser's custom tabs service and lets callers block briefly until
 * a client is available. bind creates the service connection once, under the instance lock, and
 * passes it this object. On failure it releases the latch so that waitForSession returns at once.
 * waitForSession waits on the latch for at most one second and then reads whatever client the
 * session reference holds, possibly null. unbindCustomTabsService takes the same lock and clears
 * that reference.
 */
package com.skt.tid.view.customtab

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import com.skt.tid.utils.Debug
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class CustomTabConnection(context: Context) {
    val contextRef: WeakReference<Context> = WeakReference<Context>(context)
    var serviceConnection: CustomTabServiceConnection? = null
    val session: AtomicReference<CustomTabsClient> = AtomicReference()
    /**
     * The count is one, so a single release (a failed bind or an interrupted wait here) lets every
     * later waitForSession return without blocking.
     */
    val connectedLatch: CountDownLatch = CountDownLatch(1)

    fun bind(context: Context, pkgName: String): Boolean {
        synchronized(this) {
            // A second call finds the connection already set and returns false without binding,
            // even when the first bind succeeded.
            if (serviceConnection == null) {
                serviceConnection = CustomTabServiceConnection(this)
                val c: Context? = contextRef.get()
                if (c != null
                    && CustomTabsClient.bindCustomTabsService(
                        c,
                        pkgName,
                        serviceConnection!!
                    )) {
                    return true
                }
                Debug.d("Unable to bind custom tabs service")
                connectedLatch.countDown()
            }
            return false
        }
    }

    fun unbindCustomTabsService() {
        synchronized(this) {
            if (serviceConnection != null) {
                try {
                    contextRef.get()?.unbindService(serviceConnection!!)
                } catch (e: RuntimeException) {
                    Debug.d("CustomTabManager", e.message)
                }
                session.set(null)
                Debug.d("CustomTabsService is disconnected")
            }
        }
    }

    fun waitForSession(): CustomTabsClient? {
        try {
            val await = connectedLatch.await(1L, TimeUnit.SECONDS)
            Debug.d("waiting result:$await")
        } catch (ex: InterruptedException) {
            Debug.d("Interrupted while waiting for browser connection")
            connectedLatch.countDown()
        }
        return session.get()
    }
}
