/*
 * Encrypts and decrypts strings with AES for the rest of the package. encrypt turns the key string
 * into a 16-byte AES key through MD5, encrypts the data bytes and returns Base64 text; decrypt
 * Base64-decodes, derives the key the same way and decrypts. A round trip therefore needs the same
 * key string on both sides. Both public methods catch every exception and return the literal
 * "error" instead of throwing.
 */
package com.vellario.android.catchloc.libs;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {

	/**
	 * MD5 암호화 처리 (길이가 보장되기 위해)
	 */
	private static byte[] md5Key(byte[] key) throws NoSuchAlgorithmException {
		// MD5 output is always 16 bytes, so a key string of any length becomes a 128-bit AES key.
		MessageDigest md = MessageDigest.getInstance("MD5");

		key = md.digest(key);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		key = secretKeySpec.getEncoded(); 
		return key;
	}

	/**
	 * AES 디코딩 처리
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key secretKeySpec = new SecretKeySpec(key, "AES");
		// The bare "AES" transformation leaves mode and padding to the provider's defaults;
		// aesEncrypt uses the same string, so the two stay matched.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(encryptedData);
	}

	/**
	 * AES 인코드 처리
	 */
	static String encrypt(String key, String data) {
		try {
			// Key and data are turned into bytes with the platform default charset. Base64.DEFAULT
			// wraps the output into lines, and decrypt decodes with the same flag.
			return Base64.encodeToString(aesEncrypt(md5Key(key.getBytes()), data.getBytes()), Base64.DEFAULT);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "error";

	}

	/**
	 * AES 인코드 처리
	 */
	private static byte[] aesEncrypt(byte[] key, byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return cipher.doFinal(encryptedData);
	}

	/**
	 * AES 디코딩 처리
	 */
	static String decrypt(String key, String data) {
		try {
			return new String(aesDecrypt(md5Key(key.getBytes()), Base64.decode(data, Base64.DEFAULT)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}

}
