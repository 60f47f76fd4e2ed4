/*
 * Reuses the network error screen and its result handling, and swaps in the no-response title,
 * message and icon once the parent has created the binding.
 */
package com.skt.tid.view.error

import com.skt.tid.tid.R

internal class TidNoResponseActivity : TidNetworkErrorActivity() {

    override fun setupViews() {
        super.setupViews()

        binding.tvErrorTitle.setText(R.string.error_no_response_title)
        binding.tvErrorMessage.setText(R.string.error_no_response_message)
        binding.ivErrorIcon.setImageResource(R.drawable.icon_no_response)
    }
}
