/*
 * Shows a network error screen that closes when the back arrow or the confirm button is tapped.
 * Either way it returns RESULT_OK with an "action" extra of "back" or "close", so the caller can
 * tell the two exits apart. setupViews creates the binding first, so subclasses should read
 * binding only after calling it.
 */
package com.skt.tid.view.error

import android.app.Activity
import android.content.Intent
import android.view.View
import com.skt.tid.databinding.TidNetworkErrorBinding
import com.skt.tid.view.TidBaseActivity

internal open class TidNetworkErrorActivity : TidBaseActivity() {

    lateinit var binding: TidNetworkErrorBinding

    private val backPressedCallback = BackPressedCallback(this)

    override fun setupViews() {
        binding = TidNetworkErrorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBackButton.setOnClickListener { onBackClicked(this, it) }
        binding.tvConfirmButton.setOnClickListener { onCloseClicked(this, it) }

        // Registered with this activity as lifecycle owner, so the callback is dropped when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    companion object {

        const val DEFAULT_CODE = 0

        /**
         * Both handlers differ only in the "action" value; the view argument is not read.
         */
        fun onBackClicked(activity: TidNetworkErrorActivity, v: View) {
            val returnIntent = Intent()
            returnIntent.putExtra("action", "back")
            activity.setResult(Activity.RESULT_OK, returnIntent)
            activity.finish()
        }

        fun onCloseClicked(activity: TidNetworkErrorActivity, v: View) {
            val returnIntent = Intent()
            returnIntent.putExtra("action", "close")
            activity.setResult(Activity.RESULT_OK, returnIntent)
            activity.finish()
        }
    }
}
