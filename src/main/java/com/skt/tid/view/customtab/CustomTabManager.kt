package com.skt.tid.view.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.utils.Debug

/**
 * Binds to the custom tabs service of the selected browser and builds the intents
 * that open an authorization request in a custom tab through [TidCustomTabActivity].
 */
internal class CustomTabManager(internal val context: Context) {
    private val connection: CustomTabConnection = CustomTabConnection(context)
    /**
     * Forced in init, so the package lookup always runs during construction.
     */
    internal val browserPackage: Lazy<String?> = lazy { getBrowserPackage(this) }
    private var bound: Boolean = false

    val isBound: Boolean
        get() = bound

    /** The browser's client once its service is connected (waits up to a second), or null. */
    fun waitForSession() = connection.waitForSession()

    init{
        // Binding is attempted only when a browser package was found. Otherwise bound stays false.
        browserPackage.value?.let {
            bound = connection.bind(context, it)
        }
    }

    /**
     * Unbind from CustomTabsService.
     */
    fun unbindCustomTabService() = connection.unbindCustomTabsService()

    /**
     * Creates an intent that starts [TidCustomTabActivity] for the given request url.
     *
     * @param url Request url to load in the custom tab.
     * @param customTabsIntent Custom tabs intent to use for the auth request.
     * @param authorizationFallback Fallback used when the custom tab cannot be opened.
     */
    fun createAuthIntent(
        url: String,
        customTabsIntent: CustomTabsIntent,
        authorizationFallback: CustomTabFallback
    ): Intent {
        // The `!!` throws NullPointerException when no custom-tabs browser was found. Callers need
        // a selected package before calling this.
        val intentBuilder: Intent =
            createBrowserIntent(Uri.parse(url), browserPackage.value!!, customTabsIntent)
        val startIntent = Intent(context, TidCustomTabActivity::class.java)
        // These extra keys are the ones TidCustomTabActivity.restoreState reads.
        startIntent.putExtra("INTENT_AUTH", intentBuilder)
        startIntent.putExtra("INTENT_LOAD_URL", url)
        startIntent.putExtra("INTENT_CALLBACK", authorizationFallback)
        return startIntent
    }

    companion object {
        /**
         * Points the custom tabs intent at the given URI and browser package.
         *
         * @param uri            The request URI to be loaded into the custom tab
         * @param pkgName The package to invoke the intent on
         * @param customTabsIntent Custom tabs intent used to start auth activity
         */
        fun createBrowserIntent(
            uri: Uri?,
            pkgName: String?,
            customTabsIntent: CustomTabsIntent
        ): Intent {
            // This changes and returns the CustomTabsIntent's own intent, so the package and data
            // set here stay on that object.
            val browserIntent: Intent = customTabsIntent.intent
            browserIntent.setPackage(pkgName)
            browserIntent.data = uri
            Debug.d("Using ${browserIntent.getPackage()} as browser for auth")
            return browserIntent
        }

        private fun getBrowserPackage(customTabManager: CustomTabManager): String? {
            return CustomTabsHelper.getBrowserPackage(customTabManager.context)
        }
    }
}
