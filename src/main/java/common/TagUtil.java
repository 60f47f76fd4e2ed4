/*
 * Derives a log tag from a class's simple name; an anonymous class yields an empty string.
 */
package common;

/** Log tags from class names. */
public final class TagUtil {
    private TagUtil() {
    }

    public static String tagOf(Class<?> type) {
        return type.getSimpleName();
    }
}
