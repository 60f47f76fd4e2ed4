/*
 * Stateless helpers used across the SDK: the signing-certificate hash of a package, URL
 * validation, a memory snapshot as a query-style string, and a character count. sendErrorLog
 * builds an error report from the library's current instance and hands it to TidAppEvents. That
 * method is the only one that reads shared state, the possibly null static TidAuthLib._tidAuthLib.
 */
package com.skt.tid.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.webkit.URLUtil
import com.skt.tid.TidAuthLib
import com.skt.tid.common.TidAppEvents
import java.security.MessageDigest

object Utils {

    /** Base64 of the SHA-1 of the app's first signing certificate, or null when it can't be read. */
    @Suppress("DEPRECATION")
    fun getAppHashKey(packageName: String, pm: PackageManager): String? = try {
        // An unknown package throws NameNotFoundException, which the catch below turns into null.
        val signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        signatures?.firstOrNull()?.let {
            // NO_WRAP keeps the result on one line with no trailing newline, so it can be compared
            // or sent as is.
            Base64.encodeToString(MessageDigest.getInstance("SHA").digest(it.toByteArray()), Base64.NO_WRAP)
        }
    } catch (e: Exception) {
        Debug.exception(e)
        null
    }

    /**
     * Reports an SDK error to the stat server: the report is stored and sent with the stored logs.
     */
    fun sendErrorLog(
        context: Context,
        throwable: Throwable,
        requestData: String? = null,
        url: String? = null,
        errorCode: String,
        errorSubCode: String = "00"
    ) {
        val lib = TidAuthLib._tidAuthLib
        // A null instance, or a getClientId that throws, leaves the client id null instead of
        // aborting the report.
        val clientId = runCatching { lib?.getClientId() }.getOrNull()
        val errorList = TidAppEvents.Builder(context, errorCode, errorSubCode)
            .sdkVersion(TidAuthLib.getVersion())
            .deviceId(lib?.deviceId ?: "")
            .clientInfo(clientId, null, null, null)
            .requestURI(url)
            .requestData(requestData)
            .browserPkgName(null)
            .throwable(throwable)
            .build()
        // A new TidAppEvents is made for every report.
        TidAppEvents(context).sendErrorList(errorList)
    }

    fun isValidWebUrl(url: String?): Boolean = !url.isNullOrBlank() && URLUtil.isNetworkUrl(url)

    /** Available and total memory, for the reports of failed custom tabs. */
    fun getMemoryInfo(context: Context): String {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // Values are in bytes, for example "avail_mem=1048576&total_mem=4194304&low_memory=false".
        return "avail_mem=${info.availMem}&total_mem=${info.totalMem}&low_memory=${info.lowMemory}"
    }

    /**
     * For example, countOccurrences("a.b.c", '.') returns 2.
     */
    fun countOccurrences(text: String, char: Char): Int = text.count { it == char }
}
