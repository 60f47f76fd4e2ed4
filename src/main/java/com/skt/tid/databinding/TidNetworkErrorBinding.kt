/*
 * Inflates the network error layout and looks up its five views once, so screens can use typed
 * fields instead of calling findViewById.
 */
package com.skt.tid.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.skt.tid.tid.R

/** The views of layout tid_network_error, bound by hand (the build makes no view binding). */
class TidNetworkErrorBinding private constructor(
    val root: View,
    val ivBackButton: TextView,
    val tvConfirmButton: TextView,
    val tvErrorTitle: TextView,
    val tvErrorMessage: TextView,
    val ivErrorIcon: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): TidNetworkErrorBinding {
            // Inflated with no parent, so the layout params of the layout's root are not applied.
            val root = inflater.inflate(R.layout.tid_network_error, null, false)
            return TidNetworkErrorBinding(
                root,
                root.findViewById<TextView>(R.id.iv_back_button)!!,
                root.findViewById<TextView>(R.id.tv_confirm_button)!!,
                root.findViewById<TextView>(R.id.tv_error_title)!!,
                root.findViewById<TextView>(R.id.tv_error_message)!!,
                root.findViewById<ImageView>(R.id.iv_error_icon)!!
            )
        }
    }
}
