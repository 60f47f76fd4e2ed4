/*
 * Routes the system back to TidNetworkErrorActivity.onBackClicked with the screen's back-arrow
 * view, so both exits share one code path. The callback is enabled from construction.
 */
package com.skt.tid.view.error

import androidx.activity.OnBackPressedCallback

/** The system back on the error screens does what their back arrow does. */
internal class BackPressedCallback(private val activity: TidNetworkErrorActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        TidNetworkErrorActivity.onBackClicked(activity, activity.binding.ivBackButton)
    }
}
