/*
 * Static helper that hashes certificate bytes with SHA-256 and base64url-encodes the 32-byte
 * digest without padding. The result is always 43 characters.
 */
package common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Turns a caller's signing certificate into its caller id: base64url of the certificate's SHA-256. */
public final class SignatureEncoder {
    private SignatureEncoder() {
    }

    public static String encode(byte[] certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is reached only on a broken
            // runtime; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
