/*
 * Unchecked exception that carries an int error code, read back through getErrorCode; the message
 * is "error " followed by the code, for example "error 5".
 */
package exception;

/** A UAF client failure that answers the caller with this error code. */
public class AuthenticatorException extends RuntimeException {
    private final int errorCode;

    public AuthenticatorException(int errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
