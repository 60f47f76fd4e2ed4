/*
 * Keeps an encrypted refresh token, code verifier and device id in Google Blockstore, and reads
 * them back as a TokenInfo for a login callback. addBlockstore encrypts each value with CryptoUtil
 * and stores it under its own key on an IO coroutine. clearBlockstore deletes every entry.
 * getBlockstore checks that Play services are available, retrieves all entries, decrypts them
 * through getBlockstoreData, and then either returns the token or reports NO_TOKEN. Writes and
 * deletes run only when TidAuthLib.isProvider is true, and failures are logged through
 * Utils.sendErrorLog with a sub code for each stage.
 */
package com.skt.tid.utils

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.GoogleApiAvailability
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidBlockstoreReadException
import com.skt.tid.exception.TidBlockstoreWriteException
import com.skt.tid.TidExceptionHandler
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.view.AuthLoginResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keys for the three stored values; getBlockstore reads them back with the same keys.
 */
private const val REFRESH_TOKEN: String = "REFRESH_TOKEN"
private const val CODE_VERIFIER: String = "CODE_VERIFIER"
private const val DEVICE_ID: String = "DEVICE_ID"

internal fun addBlockstore(
    context: Context,
    refreshToken: String?,
    codeVerifier: String?,
    deviceId: String?,
) {
    // Writing is skipped unless this app is the provider and the device runs API 26 (O) or higher.
    if (!TidAuthLib.isProvider || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        return
    // A new scope is made on each call and is not tied to any lifecycle, so the caller returns
    // before the writes finish.
    val coroutineScope = CoroutineScope(Dispatchers.IO)
    coroutineScope.launch {
        try {
            val client = Blockstore.getClient(context)
            saveBlockStoreData(
                client,
                REFRESH_TOKEN,
                encrypt(refreshToken, context)
            )
            saveBlockStoreData(
                client,
                CODE_VERIFIER,
                encrypt(codeVerifier, context)
            )
            saveBlockStoreData(
                client,
                DEVICE_ID,
                encrypt(deviceId, context)
            )
        } catch (e: Exception) {
            // This catches exceptions thrown by getClient or encrypt; a failed storeBytes task is
            // only logged by the listener in saveBlockStoreData.
            Utils.sendErrorLog(
                context,
                TidBlockstoreWriteException(e),
                errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                errorSubCode = "01"
            )
        }

    }
}

private fun encrypt(data: String?, context: Context): String? =
    data?.let { CryptoUtil.encrypt(it, context) }

private fun decrypt(data: String?, context: Context): String? =
    data?.let { CryptoUtil.decrypt(it, context) }

private fun saveBlockStoreData(client: BlockstoreClient, key: String, value: String?) {
    // A null value is not skipped; it is stored as zero bytes under its key.
    val request = StoreBytesData.Builder()
        .setBytes(value.orEmpty().toByteArray())
        .setKey(key)
        .build()


    // The task is not awaited, so the three writes in addBlockstore are issued without waiting for
    // one another.
    val task = client.storeBytes(request)

    task.addOnSuccessListener { bytesStored ->
        Log.d("BLOCK_STORE", "Stored $bytesStored bytes")
    }.addOnFailureListener { e ->
        Log.e("BLOCK_STORE", "Failed to store bytes", e)
    }
}


internal fun clearBlockstore(context: Context) {
    if (!TidAuthLib.isProvider)
        return
    val coroutineScope = CoroutineScope(Dispatchers.IO)
    coroutineScope.launch {
        // setDeleteAll removes every entry the app holds, not just the three keys.
        val request =
            DeleteBytesRequest.Builder()
                .setDeleteAll(true)
                .build()
        Blockstore.getClient(context).deleteBytes(request)
    }
}


internal fun getBlockstore(
    context: Context,
    exceptionHandler: TidExceptionHandler,
    callback: AuthLoginResult,
) {

    // Every failure path ends in this same NO_TOKEN response, so the caller cannot tell the causes
    // apart.
    val sendNoTokenResponse = {
        callback.onFailure(ErrorResponse.Code.NO_TOKEN.getErrorResponse())
    }
    if (!isBlockstoreAvailable(context)) {
        sendNoTokenResponse()
        return
    }

    val readRequest = RetrieveBytesRequest.Builder()
        .setRetrieveAll(true)
        .build()

    val task = Blockstore.getClient(context).retrieveBytes(readRequest)

    task.addOnSuccessListener { response ->
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler.exceptionHandler) {
            try {
                val main = response.blockstoreDataMap
                if (main.isEmpty()) {
                    sendNoTokenResponse()
                    return@launch
                }
                val refreshToken = getBlockstoreData(main[REFRESH_TOKEN], context)
                val codeVerifier = getBlockstoreData(main[CODE_VERIFIER], context)
                val deviceId = getBlockstoreData(main[DEVICE_ID], context)
                // The device id may be null; only the token and the verifier are required.
                if (refreshToken == null
                    || codeVerifier == null
                ) {
                    sendNoTokenResponse()
                    return@launch
                }
                // A stored device id equal to the current one means the entries came from this
                // same device id, so they are cleared and no token is returned.
                if (TidAuthLib.getInstance(context).deviceId.equals(deviceId)
                ) {
                    clearBlockstore(context)
                    sendNoTokenResponse()
                    return@launch
                }
                // Only the refresh token and the code verifier are filled in; the other TokenInfo
                // fields are null.
                callback.onResponse(
                    TokenInfo(
                        null,
                        refreshToken,
                        null,
                        null,
                        codeVerifier,
                    )
                )
            } catch (e: Exception) {
                sendNoTokenResponse()
                Utils.sendErrorLog(
                    context,
                    TidBlockstoreReadException(e),
                    errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                    errorSubCode = "04"
                )
            }
        }
    }.addOnFailureListener { e ->
        sendNoTokenResponse()
        Utils.sendErrorLog(
            context,
            TidBlockstoreReadException(e),
            errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
            errorSubCode = "02"
        )
    }

}

private fun isBlockstoreAvailable(context: Context): Boolean {
    // Google Play services not available
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0)
        return false
    return try {
        // The client is created only to test availability; a throw counts as unavailable.
        Blockstore.getClient(context)
        true
    } catch (e: Exception) {
        false
    }

}

internal fun Context.getClientId(): String =
    TidAuthLib.getInstance(this).getClientId()

/**
 * The bytes are read as UTF-8 and then decrypted; a missing entry or null bytes gives null, which
 * getBlockstore treats as no value.
 */
internal fun getBlockstoreData(data: RetrieveBytesResponse.BlockstoreData?, context: Context): String? =
    data?.bytes?.let { decrypt(String(it, Charsets.UTF_8), context) }
