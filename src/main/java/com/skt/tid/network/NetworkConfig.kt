/*
 * Holds the SDK's network timeouts in milliseconds. requestTimeout is mutable, process-wide state;
 * TIMEOUT is a fixed constant.
 */
package com.skt.tid.network

object NetworkConfig {
    /** Connect and read timeout of the SDK's requests, ms (setRequestTimeout keeps it in 3000..10000). */
    var requestTimeout: Int = 10 * 1000

    /** How long a page of the login WebView may take to load, ms. */
    const val TIMEOUT: Long = 30 * 1000L
}
