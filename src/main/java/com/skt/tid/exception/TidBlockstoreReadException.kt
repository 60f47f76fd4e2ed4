package com.skt.tid.exception

/**
 * Thrown when reading from Android Block Store fails.
 */
class TidBlockstoreReadException(e: Exception) : Exception(e)
