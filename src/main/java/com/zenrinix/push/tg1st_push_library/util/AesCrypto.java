/*
 * Decrypts Base64 text that was encrypted with AES in CBC mode with PKCS5 padding, taking both the
 * key and the IV from one string. getInstance returns a lazily created shared object, though
 * decrypt is static and needs no instance.
 */
package com.zenrinix.push.tg1st_push_library.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static volatile AesCrypto instance;

    public AesCrypto() {
    }

    public static AesCrypto getInstance() {
        // 초기화 되지 않았을 경우에만 synchronized 사용
        if (instance == null) {
            synchronized (AesCrypto.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an object; volatile makes the finished object visible to other threads.
                if (instance == null) {
                    instance = new AesCrypto();
                }
            }
        }

        return instance;
    }

    public static String decrypt(String text, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The IV is the key's first 16 characters, so a shorter key makes substring throw.
        String iv = key.substring(0, 16);

        // All of the key's bytes in the platform default charset form the AES key; their count
        // must be 16, 24 or 32 or init throws InvalidKeyException.
        byte[] keyData = key.getBytes();

        SecretKeySpec secureKey = new SecretKeySpec(keyData, "AES");

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8"))));
        byte[] decordedValue = org.apache.commons.codec.binary.Base64.decodeBase64(text.getBytes());
        // A wrong key or corrupted input usually fails here with BadPaddingException.
        byte[] decryptedValue = c.doFinal(decordedValue);

        return new String(decryptedValue, "UTF-8");
    }
}
