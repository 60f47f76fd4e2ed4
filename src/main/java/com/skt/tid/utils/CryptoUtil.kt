/*
 * Encrypts and decrypts strings with AES-CBC under PBKDF2-derived keys, storing a fresh random
 * salt and IV before each ciphertext and Base64-encoding the result. With no key argument, encrypt
 * wraps the text twice, with the client id inside and the hash key outside, and decrypt unwraps in
 * reverse order, so both calls need the same key argument.
 */
package com.skt.tid.utils

import android.content.Context
import android.util.Base64
import com.skt.tid.TidAuthLib
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object CryptoUtil {
    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val KEY_DERIVATION_FUNCTION = "PBKDF2WithHmacSHA256"
    private const val ITERATION_COUNT = 10000
    private const val KEY_LENGTH = 256
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 16

    private fun generateKey(context: Context): String {
        return TidAuthLib.getInstance(context).hashKey.toString()
    }

    /**
     * Derives a 256-bit AES key with 10000 rounds of PBKDF2-HMAC-SHA256; the same key and salt
     * always give the same bytes, so the salt must travel with the ciphertext.
     */
    private fun getSecretKey(key: String, salt: ByteArray): SecretKeySpec {
        val skf = SecretKeyFactory.getInstance(KEY_DERIVATION_FUNCTION)
        val spec = PBEKeySpec(key.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH)
        val tmp = skf.generateSecret(spec)
        return SecretKeySpec(tmp.encoded, ALGORITHM)
    }

    fun encrypt(text: String, context: Context, key: String? = null): String {
        val salt = ByteArray(SALT_LENGTH)
        SecureRandom().nextBytes(salt)
        val secretKey = getSecretKey(key ?: context.getClientId(), salt)
        val iv = ByteArray(IV_LENGTH)
        SecureRandom().nextBytes(iv)
        val ivParams = IvParameterSpec(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams)
        val encryptedBytes = cipher.doFinal(
            text.toByteArray(Charsets.UTF_8)
        )
        // Layout is salt (bytes 0-15), then IV (16-31), then ciphertext; a 5-byte text pads to 16
        // cipher bytes, so 48 bytes encode to 64 Base64 characters.
        val combined = salt + iv + encryptedBytes
        return Base64.encodeToString(combined, Base64.NO_WRAP).let {
            // With no key, the single-layer result is encrypted again under generateKey, forming
            // the outer layer that decrypt removes first.
            if (key == null || it == null) encrypt(it, context, generateKey(context)) else it
        }
    }

    fun decrypt(text: String, context: Context, key: String? = null): String {
        val combined = Base64.decode(text, Base64.NO_WRAP)
        val salt = combined.copyOfRange(0, SALT_LENGTH)
        // Skip 16 bytes salt, the next 16 bytes are the iv
        val iv = combined.copyOfRange(SALT_LENGTH, SALT_LENGTH + IV_LENGTH)
        val encrypted = combined.copyOfRange(SALT_LENGTH + IV_LENGTH, combined.size)
        val secretKey = getSecretKey(key ?: generateKey(context), salt)
        val ivParams = IvParameterSpec(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams)
        val decryptedBytes = cipher.doFinal(encrypted)
        return String(decryptedBytes, Charsets.UTF_8).let {
            // After the hash-key layer is stripped, the inner layer is decrypted with the client
            // id; an explicit key stops after one layer.
            if (key == null) decrypt(it, context, context.getClientId()) else it
        }
    }
}
