/*
 * Wraps a map of user-info claim names to their raw values.
 */
package com.skt.tid.network.response

data class TidUserInfo(val userInfo: Map<String, Any>)
