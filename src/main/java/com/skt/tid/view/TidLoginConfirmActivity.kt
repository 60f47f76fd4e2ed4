/*
 * Shows a confirm dialog naming the host of the requestUrl extra. On confirm it forwards the URL
 * to TidAuthLib.appToAppLogin; otherwise it finishes cancelled. Every path ends in finish with
 * exactly one result: RESULT_OK with the response body, or RESULT_CANCELED carrying the error code
 * and message set by finishWith.
 */
package com.skt.tid.view

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.tid.R

/**
 * Asks the user to confirm a login that another app requests through a provider link
 * (requestUrl); on confirm the request is sent with the user's session, and the answer is this
 * screen's result ("response", or "error" and "error_description").
 */
internal class TidLoginConfirmActivity : TidBaseActivity() {

    override fun setupViews() {
        val requestUrl = intent.getStringExtra("requestUrl")
        // A missing or empty extra ends the screen at once with ERROR_REQUEST_DATA, and no dialog
        // is shown.
        if (requestUrl.isNullOrEmpty()) {
            finishWith(ErrorResponse.Code.ERROR_REQUEST_DATA.getErrorResponse())
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.tid_login_confirm_title)
            .setMessage(getString(R.string.tid_login_confirm_message, Uri.parse(requestUrl).host.orEmpty()))
            .setPositiveButton(android.R.string.ok) { _, _ -> confirm(requestUrl) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finishWith(ErrorResponse.Code.USER_CANCEL.getErrorResponse()) }
            .setOnCancelListener { finishWith(ErrorResponse.Code.USER_CANCEL.getErrorResponse()) }
            .show()
    }

    private fun confirm(requestUrl: String) {
        TidAuthLib.getInstance(this).appToAppLogin(requestUrl, object : com.skt.tid.view.ResourceResult {
            override fun onResponse(response: String) {
                // The response body is passed on unchanged under "response".
                setResult(RESULT_OK, Intent().putExtra("response", response))
                finish()
            }

            override fun onFailure(errorResponse: ErrorResponse) {
                finishWith(errorResponse)
            }
        })
    }

    private fun finishWith(errorResponse: ErrorResponse) {
        // errorCode and errorMessage are copied from the ErrorResponse as they are.
        setResult(RESULT_CANCELED, Intent().putExtra("error", errorResponse.errorCode).putExtra("error_description", errorResponse.errorMessage))
        finish()
    }
}
