/*
 * Reads the saved token row from the token_tank table and turns it back into a TokenInfo. The
 * query runs inside async under the same interned-string lock that the save and delete classes
 * use, and get awaits it, so the caller receives the finished result. Each encrypted column is
 * decrypted through EncryptionCipher with a freshly loaded Android keystore, and a missing cipher
 * or a null decrypt result becomes an empty string. An empty table yields null.
 */
package com.skt.tid.model

import java.security.KeyStore

import com.skt.tid.network.response.TokenInfo
import com.skt.tid.utils.Debug
import com.skt.tid.utils.keystore.EncryptionCipher

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class GetTokenCoroutine(private val storage: TokenStorage) {

    suspend fun get(): TokenInfo? {
        return coroutineScope {
            val job = async {
                synchronized("token_tank") {
                    val packageName = storage.context.packageName
                    val db = storage.dbHelper.readableDatabase
                    val cursor = db.query(
                        "token_tank",
                        arrayOf("id", "access_token", "refresh_token", "code_verifier", "expires_in", "create_date"),
                        null, null, null, null, null, null
                    )
                    var ret: TokenInfo? = null

                    // Only the first row is read. The query has no selection, and the save path
                    // writes every row under id 1000.
                    if (cursor.moveToNext()) {
                        var ks: KeyStore? = null
                        val encAccessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"))
                        // A keystore load failure is logged and ks is set to null, which is still
                        // passed to getInstance; what happens then is decided inside
                        // EncryptionCipher.
                        try {
                            ks = KeyStore.getInstance("AndroidKeyStore")
                            ks.load(null)
                        } catch (e: Exception) {
                            Debug.e("EncryptionCipher", e.message)
                            ks = null
                        }
                        val accessToken = EncryptionCipher.getInstance(packageName, ks)?.decrypt(encAccessToken) ?: ""
                        val encRefreshToken = cursor.getString(cursor.getColumnIndexOrThrow("refresh_token"))

                        ks = null
                        try {
                            ks = KeyStore.getInstance("AndroidKeyStore")
                            ks.load(null)
                        } catch (e: Exception) {
                            Debug.e("EncryptionCipher", e.message)
                            ks = null
                        }
                        val refreshToken = EncryptionCipher.getInstance(packageName, ks)?.decrypt(encRefreshToken) ?: ""
                        val encodedCodeVerifier = cursor.getString(cursor.getColumnIndexOrThrow("code_verifier"))

                        ks = null
                        try {
                            ks = KeyStore.getInstance("AndroidKeyStore")
                            ks.load(null)
                        } catch (e: Exception) {
                            Debug.e("EncryptionCipher", e.message)
                            ks = null
                        }
                        val codeVerifier =
                            EncryptionCipher.getInstance(packageName, ks)?.decrypt(encodedCodeVerifier) ?: ""

                        // expires_in and create_date are stored unencrypted and are used as read,
                        // with create_date keeping the text written by the save path.
                        val expiresIn = cursor.getInt(cursor.getColumnIndexOrThrow("expires_in"))
                        val createDate = cursor.getString(cursor.getColumnIndexOrThrow("create_date"))

                        // The fourth and sixth constructor arguments are passed as null because
                        // the table has no columns for those fields.
                        ret = TokenInfo(
                            accessToken,
                            refreshToken,
                            expiresIn,
                            null,
                            codeVerifier,
                            null,
                            createDate
                        )
                    }
                    // The cursor and database are closed before the result leaves the lock.
                    cursor.close()
                    db.close()
                    ret
                }
            }
            job.await()
        }
    }
}
