package com.skt.tid.exception

/**
 * Thrown when loading an Android Custom Tab fails.
 */
class TidLoadCustomTabException(e: Exception) : Exception(e)
