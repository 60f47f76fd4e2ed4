package com.skt.tid.exception

/**
 * Thrown when decryption fails.
 */
class TidDecryptException(e: Exception) : Exception(e)
