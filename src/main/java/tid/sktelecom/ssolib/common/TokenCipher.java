/*
 * Seals and opens strings with AES-GCM for one calling uid. The constructor derives the key once,
 * encrypt writes a fresh random IV ahead of the cipher text, and decrypt splits that IV off again.
 * Both sides must therefore be built for the same uid's package.
 */
package tid.sktelecom.ssolib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what ReceiverService exchanges with one calling app: AES/GCM under a key derived from
 * the caller's package (by uid), so the caller can read it and others can't. Base64 of IV and
 * cipher text.
 */
public class TokenCipher {
    private static final int IV_BYTES = 12;
    private final SecretKeySpec key;

    public TokenCipher(Context context, int callingUid) {
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(callingUid);
        // With no package for the uid, the uid's decimal text is hashed instead; with several
        // packages, only the first is used.
        String caller = packages == null || packages.length == 0 ? String.valueOf(callingUid) : packages[0];
        try {
            // SHA-256 yields 32 bytes, so the key is AES-256.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("tid.sso:" + caller).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        // A new IV for every call, so the same plain text never encrypts to the same output twice
        // under this key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Output is the IV, then the cipher text with its 16-byte tag; e.g. 5 plain bytes give 12
        // + 5 + 16 = 33 bytes before Base64.
        byte[] out = new byte[IV_BYTES + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws Exception {
        byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Text sealed under another key, or altered, fails the tag check and throws; decoded input
        // shorter than 12 bytes throws as well.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_BYTES));
        return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
    }
}
