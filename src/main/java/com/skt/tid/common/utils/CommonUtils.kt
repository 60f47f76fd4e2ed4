/*
 * Stateless helpers that gather device and app facts and handle JSON and streams. The helpers that
 * wrap a platform call in runCatching return "" or null instead of throwing.
 */
package com.skt.tid.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.webkit.WebView
import com.google.gson.GsonBuilder
import java.io.Closeable
import java.io.InputStream

object CommonUtils {

    /** The object as JSON, or null when it can't be serialised. */
    fun toJsonString(any: Any): String? = runCatching { GsonBuilder().disableHtmlEscaping().create().toJson(any) }.getOrNull()

    fun isNetworkConnected(context: Context): Boolean {
        // With no ConnectivityManager the device counts as not connected.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        // Connected means there is an active network whose capabilities can still be read. It does
        // not check that the network reaches the internet.
        return cm.activeNetwork?.let { cm.getNetworkCapabilities(it) != null } ?: false
    }

    /** The versionName of an installed package, "" when unknown. */
    fun getPackageVersion(context: Context, packageName: String): String =
        runCatching { context.packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""

    /**
     * Reads ANDROID_ID, which the HardwareIds lint flags; a null value becomes "".
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The version of the WebView provider that in-app pages use, "" when there is none. */
    fun getInAppBrowserVersion(context: Context): String =
        runCatching { WebView.getCurrentWebViewPackage()?.versionName }.getOrNull() ?: ""

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream gives null.
     */
    fun readString(stream: InputStream?): String? = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }

    fun closeQuietly(closeable: Closeable?) {
        try {
            // An Exception from close is swallowed and not passed on to the caller.
            closeable?.close()
        } catch (ignore: Exception) {
        }
    }
}
