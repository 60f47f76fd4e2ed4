package com.skt.tid.exception

/**
 * Thrown when encryption fails.
 */
class TidEncryptException(e: Exception) : Exception(e)
