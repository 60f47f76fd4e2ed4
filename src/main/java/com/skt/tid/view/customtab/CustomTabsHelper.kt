/*
 * Picks the one browser package to use for custom tabs. The search asks the package manager for
 * every app that views http links. It keeps those that also offer the custom tabs service and pass
 * a browser filter chosen by API level, then chooses among them in a fixed order. The choice is
 * stored in a companion field that each search overwrites. getBrowserPackage reads that field
 * right after searching, and any exception during the search makes the answer null.
 */
package com.skt.tid.view.customtab

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import com.skt.tid.utils.Debug
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.view.browser.BrowserFilter
import com.skt.tid.view.browser.BrowserInfo
import com.skt.tid.view.browser.BrowserMatchers

/**
 * Helper class for Custom Tabs.
 */
@Suppress("DEPRECATION")
internal class CustomTabsHelper {
    companion object {
        private const val TAG = "CustomTabsHelper"
        private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
        private const val STABLE_PACKAGE = "com.android.chrome"

        /**
         * Shared by all callers; null when no browser qualified or the last search threw.
         */
        private var selectedPackage: String? = null

        fun getBrowserPackage(context: Context): String? {
            Debug.d("CustomTabsHelper", "os version:"+ Build.VERSION.RELEASE +", api level : "+Build.VERSION.SDK_INT)
            try {
                findBrowserPackage(context)
            } catch (e: Exception) {
                selectedPackage = null
            }
            return selectedPackage
        }

        /**
         * Returns package names in the order the resolve list gives them. A null list gives an
         * empty result, and a package whose info cannot be found is logged and skipped instead of
         * ending the loop.
         */
        internal fun filterCustomTabPackages(
            context: Context,
            resInfoList: List<ResolveInfo>?,
            browserFilter: BrowserFilter
        ): ArrayList<String> {
            val pm: PackageManager = context.applicationContext.packageManager
            val packages: ArrayList<String> = ArrayList<String>()
            if (resInfoList != null) {
                for (info in resInfoList) {
                    try {
                        val pkgName: String = info.activityInfo.packageName
                        val serviceIntent = Intent()
                        serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
                        serviceIntent.setPackage(pkgName)
                        // An app without a service for the custom tabs connection action cannot
                        // host a custom tab, so it is dropped before its package info is loaded.
                        if (pm.resolveService(serviceIntent, 0) == null) {
                            continue
                        }
                        // From API 28 the signing certificates flag replaces the deprecated
                        // signatures flag when loading the package info that BrowserInfo is built
                        // from.
                        val flags =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                        val pinfo: PackageInfo = pm.getPackageInfo(pkgName, flags)
                        val customTabsBrowser = BrowserInfo(pinfo)
                        if (browserFilter.matches(customTabsBrowser)) {
                            Debug.d(TAG, "supportingCustomTabs add : " + customTabsBrowser.packageName)
                            packages.add(customTabsBrowser.packageName)
                        } else {
                            Debug.d(TAG, "Unable to start service Intent : " + customTabsBrowser.packageName)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        Debug.d(TAG, e.message)
                    }
                }
            }
            return packages
        }

        @SuppressLint("InlinedApi")
        @Suppress("DEPRECATION")
        private fun findBrowserPackage(context: Context) {
            val pm: PackageManager = context.applicationContext.packageManager
            // A bare http URI stands for any web link, so both the default handler and the full
            // handler list describe apps that view generic web pages.
            val activityIntent: Intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("http://"))

            // Get default VIEW intent handler.
            val defaultViewHandlerPackageName: String? = pm.resolveActivity(activityIntent, 0)
                ?.let {
                    Debug.d(TAG, "defaultViewHandlerPackageName:"+it.activityInfo.packageName)
                    it.activityInfo.packageName
                }

            // Get all apps that can handle VIEW intents.
            val resolvedActivityList: List<ResolveInfo>? = pm.queryIntentActivities(activityIntent, 0)
            val packagesSupportingCustomTabs: ArrayList<String> = filterCustomTabPackages(context,
                resolvedActivityList?.toList(), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BrowserFilter(BrowserMatchers.DEFAULT_MATCHER, BrowserMatchers.OREO_MATCHER, BrowserMatchers.OREO_ALTERNATE_MATCHER)
                } else {
                    BrowserFilter(BrowserMatchers.DEFAULT_MATCHER)
                }
            )

            // Now packagesSupportingCustomTabs contains the apps that can handle both VIEW intents
            // and service calls and pass the browser filter.
            if (packagesSupportingCustomTabs.isEmpty()) {
                // The selection order is: no candidates gives null, and exactly one gives that
                // one. With several candidates it takes the default http handler if it is set, in
                // the list and not shadowed by specialized handlers; otherwise the stable package
                // if present; otherwise null. Example: with candidates [A, STABLE] and no
                // specialized handler, a default of A gives A, while a default of B gives STABLE.
                selectedPackage = null
            } else if (packagesSupportingCustomTabs.size == 1) {
                selectedPackage = packagesSupportingCustomTabs.get(0)
            } else if (defaultViewHandlerPackageName.isNotNullOrEmpty()
                && !hasSpecializedHandlerIntents(context, activityIntent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)
            ) {
                selectedPackage = defaultViewHandlerPackageName
            } else if (packagesSupportingCustomTabs.contains(STABLE_PACKAGE)) {
                selectedPackage = STABLE_PACKAGE
            } else {
                selectedPackage = null
            }
        }

        /**
         * Used to check whether there is a specialized handler for a given intent.
         * @param intent The intent to check with.
         * @return Whether there is a specialized handler for the given intent.
         */
        @SuppressLint("PackageManagerGetSignatures")
        private fun hasSpecializedHandlerIntents(context: Context, intent: Intent): Boolean {
            try {
                val pm: PackageManager = context.packageManager
                val handlers: List<ResolveInfo> = pm.queryIntentActivities(
                    intent,
                    PackageManager.GET_RESOLVED_FILTER
                )
                if (handlers == null || handlers.size == 0) {
                    return false
                }
                for (resolveInfo in handlers) {
                    val filter: IntentFilter? = resolveInfo.filter
                    if (filter == null) continue
                    // A handler counts as specialized only if its filter names at least one data
                    // authority and at least one data path, so a filter that matches on scheme
                    // alone is skipped.
                    if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue
                    if (resolveInfo.activityInfo == null) continue
                    return true
                }
            } catch (e: RuntimeException) {
                // A failure here yields false, which leaves the default handler eligible in the
                // selection.
                Log.e(TAG, "Runtime exception while getting specialized handlers")
            }
            return false
        }
    }
}
