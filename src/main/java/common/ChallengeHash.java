/*
 * Static helper that encodes a string's UTF-8 bytes as unpadded base64url, with no digest step.
 */
package common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The final challenge (fcParams) of the final challenge parameters' JSON: its base64url form, which
 * the ASM hashes for the authenticator and the server decodes to check.
 */
public final class ChallengeHash {
    private ChallengeHash() {
    }

    public static String hash(String finalChallengeParamsJson) {
        // The output length follows the input, about 4 characters per 3 bytes; for example,
        // hash("{}") returns "e30".
        return Base64.encodeToString(finalChallengeParamsJson.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
