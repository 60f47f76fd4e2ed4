/*
 * Encrypts a TokenInfo's tokens and code verifier and writes them as the single token_tank row
 * with id 1000. The work runs in a launched child under the same interned-string lock that the
 * read and delete classes use. coroutineScope waits for that child, so invoke returns after the
 * write. Each value gets a freshly loaded Android keystore and its own EncryptionCipher.
 */
package com.skt.tid.model

import android.content.ContentValues
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date

import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.keystore.EncryptionCipher

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class SaveTokenLauncher(
    private val storage: TokenStorage,
    private val tokenInfo: TokenInfo,
    private val codeVerifier: String?
) {

    suspend operator fun invoke(): Job {
        return coroutineScope {
            launch {
                val accessToken = tokenInfo.accessToken
                val refreshToken = tokenInfo.refreshToken
                // If either token is null, nothing is saved and any existing row stays as it was.
                if (accessToken == null || refreshToken == null) return@launch

                synchronized("token_tank") {
                    // create_date is year-month-day hour:minute:second text in the default time
                    // zone and locale, and the read path returns it as a plain string.
                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = Date()
                    val createDate = df.format(date)
                    val packageName = storage.context.packageName

                    val values = ContentValues()
                    // A fixed primary key makes replace overwrite the previous row, so the table
                    // keeps one saved token.
                    values.put("id", 1000)

                    var ks: KeyStore? = null
                    try {
                        ks = KeyStore.getInstance("AndroidKeyStore")
                        ks.load(null)
                    } catch (e: Exception) {
                        Debug.e("EncryptionCipher", e.message)
                        ks = null
                    }
                    // If no cipher is returned or encryption yields null, an empty string is
                    // stored, which the NOT NULL column accepts.
                    val encrypt = EncryptionCipher.getInstance(packageName, ks)?.encrypt(accessToken) ?: ""
                    values.put("access_token", encrypt)

                    ks = null
                    try {
                        ks = KeyStore.getInstance("AndroidKeyStore")
                        ks.load(null)
                    } catch (e: Exception) {
                        Debug.e("EncryptionCipher", e.message)
                        ks = null
                    }
                    val encrypt2 = EncryptionCipher.getInstance(packageName, ks)?.encrypt(refreshToken) ?: ""
                    values.put("refresh_token", encrypt2)

                    // A null code verifier is stored as the encryption of an empty string.
                    val cv = codeVerifier ?: ""
                    ks = null
                    try {
                        ks = KeyStore.getInstance("AndroidKeyStore")
                        ks.load(null)
                    } catch (e: Exception) {
                        Debug.e("EncryptionCipher", e.message)
                        ks = null
                    }
                    val encryptedCodeVerifier = EncryptionCipher.getInstance(packageName, ks)?.encrypt(cv) ?: ""
                    values.put("code_verifier", encryptedCodeVerifier)

                    values.put("expires_in", tokenInfo.expiresIn)
                    values.put("create_date", createDate)
                    val db = storage.dbHelper.writableDatabase
                    db.replace("token_tank", null, values)
                    db.close()
                }
            }
        }
    }
}
