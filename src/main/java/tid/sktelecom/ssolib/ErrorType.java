/*
 * Each error kind carries a fixed code and message, plus the throwable and detail of its last
 * report.
 */
package tid.sktelecom.ssolib;

/** What ended a flow with an error; the detail of the last occurrence is kept. */
public enum ErrorType {
    COMMON_ERROR_SSL_VERIFY_ERROR("1001", "SSL verification failed"),
    COMMON_ERROR_NETWORK_ERROR("1002", "Network error"),
    COMMON_ERROR_BLOCK_PUT("1003", "Block Store write failed");

    private final String code;
    private final String message;
    /**
     * Enum constants are single shared instances, so these fields are shared by every user of the
     * constant and each setDetail overwrites the previous one.
     */
    private Throwable throwable;
    private String detail;

    ErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the constant itself, so a caller can set the detail and pass the constant on in one
     * expression.
     */
    public ErrorType setDetail(Throwable throwable, String detail) {
        this.throwable = throwable;
        this.detail = detail;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getDetail() {
        return detail;
    }
}
