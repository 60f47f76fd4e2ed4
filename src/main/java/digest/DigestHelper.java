/*
 * Hashes the data once, in the constructor, with the algorithm DigestConfig.algorithm names at
 * that moment, and keeps the result.
 */
package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import ui.DigestConfig;

/** The digest of some data with the configured algorithm, cut to the given length when one is given. */
public class DigestHelper {
    private final byte[] digest;

    public DigestHelper(byte[] data, int length) {
        try {
            byte[] full = MessageDigest.getInstance(DigestConfig.algorithm).digest(data);
            // A length of 0 or less keeps the full digest. Otherwise copyOf truncates or
            // zero-pads: for a 32-byte digest, a length of 16 keeps the first 16 bytes, and a
            // length of 40 appends 8 zero bytes.
            digest = length > 0 ? Arrays.copyOf(full, length) : full;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getDigest() {
        // The stored array itself is returned, so changes made by the caller alter later results.
        return digest;
    }
}
