/*
 * Stateless extension helpers: building the app's callback URI from its package name, trimming
 * URLs, URL encoding and decoding, and URL-safe Base64. launchIntent is the only one with side
 * effects: it changes the intent's flags and starts an activity, and a missing handler does not
 * crash the caller.
 */
package com.skt.tid.utils.extension

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.skt.tid.utils.Debug
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The app's OAuth redirect URI: its own custom scheme (never http), which TidCustomTabActivity
 * receives. For example "tid.kr.co.d2.dominos://callback" with an empty path.
 */
fun redirectUri(context: Context, path: String): String = context.getCallbackUrl(path)

fun Context.getCallbackUrl(path: String): String = "tid.$packageName://callback$path"

/** Trims blanks and drops a trailing '?' or '&'. */
fun String.sanitizeUrl(): String = trim().trimEnd('?', '&')

/**
 * URLEncoder turns a space into '+', not "%20"; encodeUrl below gives the same output.
 */
fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

/**
 * Malformed input such as "%zz" makes decode throw, and the input is then returned unchanged.
 */
fun String?.decodeUrl(): String? = this?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }

fun String.encodeUrl(): String = URLEncoder.encode(this, "UTF-8")

/** URL-safe Base64 without padding or line breaks (RFC 4648 section 5). */
fun String.encodeBase64SRFC(): String =
    Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

/** Starts the intent in a new task; an intent no app handles is logged and dropped. */
fun Context.launchIntent(intent: Intent) {
    try {
        // NEW_TASK lets a non-Activity context start the activity. addFlags changes the caller's
        // own intent object.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Debug.e("No activity for " + intent)
    }
}
