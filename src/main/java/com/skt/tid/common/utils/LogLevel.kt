/*
 * The two levels Logger writes at: DEBUG goes to Log.d and ERROR to Log.e.
 */
package com.skt.tid.common.utils

enum class LogLevel { DEBUG, ERROR }
