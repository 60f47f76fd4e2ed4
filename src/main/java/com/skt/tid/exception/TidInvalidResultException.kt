package com.skt.tid.exception

/**
 * Thrown when a result is invalid.
 */
class TidInvalidResultException: Exception {
    constructor(e: Exception) : super(e)
    /**
     * No-argument form, for a result rejected without an underlying exception.
     */
    constructor() : super()
}
