/*
 * Unchecked, so it can leave any method without a throws clause. The code is kept and the message
 * reads, for example, "status 3".
 */
package mvp;

/** A request the ASM answers with this status code instead of an authenticator command. */
public class StatusCodeException extends RuntimeException {
    private final int statusCode;

    public StatusCodeException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
