package com.skt.tid.exception

/**
 * Thrown when a URL is invalid.
 */
class TidInvalidUrlException: Exception {
    constructor(e: Exception) : super(e)
    /**
     * Message form, for a URL rejected by a check rather than a caught exception.
     */
    constructor(message: String) : super(message)
}
