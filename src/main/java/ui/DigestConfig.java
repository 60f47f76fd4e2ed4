/*
 * Holds one shared, settable name of a message digest algorithm.
 */
package ui;

/** The digest algorithm of key handles and challenges. */
public final class DigestConfig {
    public static String algorithm = "SHA-256";

    private DigestConfig() {
    }
}
