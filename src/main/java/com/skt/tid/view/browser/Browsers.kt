/*
 * Describes installed browsers and the tests that pick among them: BrowserInfo wraps a
 * PackageInfo, BrowserMatcher is a single test, and BrowserFilter ORs several tests together.
 */
package com.skt.tid.view.browser

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

/** An installed app that can show web pages. */
class BrowserInfo(val packageInfo: PackageInfo) {
    val packageName: String = packageInfo.packageName
}

fun interface BrowserMatcher {
    fun matches(browser: BrowserInfo): Boolean
}

/** Accepts a browser that any of its matchers accepts. */
class BrowserFilter(private vararg val matchers: BrowserMatcher) {
    /**
     * With no matchers, any() returns false, so the filter rejects every browser.
     */
    fun matches(browser: BrowserInfo): Boolean = matchers.any { it.matches(browser) }
}

object BrowserMatchers {
    /** Any browser. */
    val DEFAULT_MATCHER = BrowserMatcher { it.packageName.isNotEmpty() }

    /** A browser whose app is enabled. */
    val OREO_MATCHER = BrowserMatcher { it.packageInfo.applicationInfo?.enabled == true }

    /** A browser that came with the system. */
    val OREO_ALTERNATE_MATCHER = BrowserMatcher {
        (it.packageInfo.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
    }
}
