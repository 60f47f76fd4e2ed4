/*
 * Null-tolerant string checks and UTF-8 URL encoding for callers that can't use Kotlin's nullable
 * extensions. hasValue also rejects whitespace-only strings; isNotNullOrEmpty does not.
 */
package com.skt.tid.utils.extension

import java.net.URLEncoder

object StringEncodingUtils {
    /** URL-encodes as UTF-8; null stays null. */
    fun encodeUtf8(value: String?): String? = value?.let { URLEncoder.encode(it, "UTF-8") }

    fun isNotNullOrEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    fun hasValue(value: String?): Boolean = !value.isNullOrBlank()
}
