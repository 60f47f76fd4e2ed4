/*
 * Lists the error-log stat servers, one per environment.
 */
package com.skt.tid.common

/**
 * The stat server that receives the SDK's error logs, chosen from the auth host by
 * TidAppEvents.setServer. baseUrl is where LoggerTransferTask posts.
 */
enum class StatDomain(var baseUrl: String) {
    PROD("https://stat.tid.example"),
    DEV("https://dev-stat.tid.example"),
    STG("https://stg-stat.tid.example");

    /**
     * Returns baseUrl as it is now; because baseUrl is a var, a change to it shows here.
     */
    fun domainName(): String = baseUrl
}
