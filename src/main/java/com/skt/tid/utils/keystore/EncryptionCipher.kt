/*
 * Keeps one AES key per package in the given key store under the alias "<package>.tid.token",
 * created on the first getInstance. encrypt puts the provider's IV in front of the GCM output and
 * Base64-encodes the result; decrypt splits the first 12 bytes back off as the IV. Every failure
 * is logged and returns null, including a tampered or truncated string whose tag check fails.
 * Callers must therefore treat null as "no value".
 */
package com.skt.tid.utils.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.skt.tid.utils.Debug
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the stored tokens with an AES key that never leaves the AndroidKeyStore: AES/GCM, the
 * IV stored in front of the cipher text, Base64. Without a key store nothing is encrypted.
 */
internal class EncryptionCipher private constructor(private val key: SecretKey) {

    fun encrypt(plain: String): String? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider makes a fresh one; it is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The output is 12 IV bytes plus the cipher text plus a 16-byte tag. A 5-byte plain text
        // gives 33 bytes, which is 44 Base64 characters.
        Base64.encodeToString(cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    } catch (e: Exception) {
        Debug.exception(e)
        null
    }

    fun decrypt(encrypted: String): String? = try {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV length is assumed to be 12 bytes, the length the encrypt side stores.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        // Input shorter than 12 bytes gives a negative length; doFinal then throws, and the result
        // is null.
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    } catch (e: Exception) {
        Debug.exception(e)
        null
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        /** The cipher of the package's key (made on first use), or null without a key store. */
        @Synchronized
        fun getInstance(packageName: String, ks: KeyStore?): EncryptionCipher? {
            if (ks == null) return null
            return try {
                val alias = "$packageName.tid.token"
                // getKey returns null when the alias is absent, and the key is then generated. A
                // key of another type under the alias fails the cast and ends in the catch.
                val key = ks.getKey(alias, null) as SecretKey? ?: KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, ks.provider.name)
                    .apply {
                        init(
                            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                                .build()
                        )
                    }.generateKey()
                // The synchronized getInstance stops two threads from both finding no key and
                // generating two keys.
                EncryptionCipher(key)
            } catch (e: Exception) {
                Debug.exception(e)
                null
            }
        }
    }
}
