/*
 * Mutable holder of one login flag, false by default; toString prints the flag for logs.
 */
package com.skt.tid.view.vo

/** Whether the authenticator app has a T-ID login of its own, as far as it is known. */
class ProviderLoginState(var isLogin: Boolean = false) {
    override fun toString(): String = "ProviderLoginState(isLogin=$isLogin)"
}
