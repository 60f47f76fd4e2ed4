package com.skt.tid.exception

/**
 * Thrown when writing to Android Block Store fails.
 */
class TidBlockstoreWriteException(e: Exception) : Exception(e)
