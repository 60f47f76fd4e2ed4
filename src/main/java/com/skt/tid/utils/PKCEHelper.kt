package com.skt.tid.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object PKCEHelper {
	private const val SHA256 = "SHA-256"

	//A high-entropy cryptographic random STRING using the unreserved characters [A-Z] / [a-z] / [0-9] / "-" / "." / "_" / "~"
	// from Section 2.3 of [RFC3986], with a minimum length of 43 characters and a maximum length of 128 characters.
	private const val FLAG = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING;
	fun getCodeVerifier(): String {
		// 43 random bytes encode to 58 unpadded URL-safe chars, within the 43–128 verifier range.
		val randomBytes = ByteArray(43)
		SecureRandom().nextBytes(randomBytes)
		return Base64.encodeToString(randomBytes, FLAG)
	}

	fun getEncodeSha256(msg: String): String {
		val md = try {
			MessageDigest.getInstance(SHA256)
		} catch (e: NoSuchAlgorithmException) {
			// Returns "" when SHA-256 is unavailable.
			return ""
		}
		md.update(msg.toByteArray())
		// The code challenge is the Base64url encoding of the SHA-256 digest, with no padding.
		return Base64.encodeToString(md.digest(), FLAG)
	}
}
