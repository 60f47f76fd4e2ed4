/*
 * Encrypts and decrypts strings with AES under a 256-bit key and exchanges ciphertext as unpadded
 * URL-safe Base64. The constructor fixes the key once, either by hashing a raw key, by decoding an
 * encoded key or by generating a new one. Encrypt and decrypt both use that key with the same
 * transformation, so only an instance that holds the same key bytes can reverse a ciphertext.
 */
package com.skt.tid.oidc1.common

import android.util.Base64
import android.util.Log
import com.skt.tid.utils.extension.StringEncodingUtils
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

class AES256Cipher(encodedKey: String? = null, rawKey: String? = null) {
    companion object {
        @JvmField
        val UTF8: Charset = Charset.forName("UTF-8")

        @JvmStatic
        fun encodeBase64Url(bytes: ByteArray): String? {
            // Standard Base64 is mapped to the URL-safe alphabet and its '=' padding is dropped;
            // any failure returns null.
            return try {
                (String(Base64.encode(bytes, Base64.NO_WRAP), UTF8))
                    .replace("+", "-")
                    .replace("/", "_")
                    .replace("=", "")
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun decodeBase64Url(encoded: String): ByteArray? {
            return try {
                // Padding is restored from the length mod 4: a 6-character input gets "==" and an
                // 8-character input gets nothing.
                val base64Encoded =
                    encoded.replace("-", "+").replace("_", "/") + "=".repeat((4 - (encoded.length % 4)) % 4)
                Base64.decode(base64Encoded.toByteArray(UTF8), Base64.NO_WRAP)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Null if Base64 encoding or decoding of the key failed.
     */
    val key: ByteArray?

    init {
        var keyStr = encodedKey
        // A raw key is hashed to 256 bits; otherwise the encoded key is used or a random one generated
        key = if (StringEncodingUtils.hasValue(rawKey)) {
            val digester = MessageDigest.getInstance("SHA-256")
            digester.digest(rawKey!!.toByteArray(Charsets.UTF_8))
        } else {
            if (keyStr.isNullOrEmpty()) {
                val generator = KeyGenerator.getInstance("AES")
                generator.init(256)
                // The generated key is encoded here and decoded below, so it takes the same path
                // as a supplied encoded key.
                keyStr = encodeBase64Url(generator.generateKey().encoded)
            }
            keyStr?.let { decodeBase64Url(it) }
        }
    }

    fun encrypt(plainText: String?): String? {
        return try {
            // Null and empty input are returned unchanged, not encrypted.
            if (plainText.isNullOrEmpty()) {
                return plainText
            }
            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            encodeBase64Url(cipher.doFinal(plainText.toByteArray(UTF8)))
        } catch (e: Exception) {
            Log.e("AES256Cipher", e.message.toString())
            // The cause is only logged, and callers get a generic exception.
            throw Exception("encrypt exception")
        }
    }

    fun decrypt(cipherText: String): String {
        // Empty input is returned as is, without being decoded.
        if (cipherText.isEmpty()) {
            return cipherText
        }
        return try {
            val ciphedData = decodeBase64Url(cipherText)
            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            String(cipher.doFinal(ciphedData), UTF8)
        } catch (e: Exception) {
            Log.e("AES256Cipher", e.message.toString())
            throw Exception("decrypt exception")
        }
    }
}
