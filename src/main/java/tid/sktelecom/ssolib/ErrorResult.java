/*
 * Reports background errors that have no listener. MuteErrorResult stores the throwable and detail
 * on its ErrorType constant, then writes one log line.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import tid.sktelecom.ssolib.common.SSOLog;

/** Errors of the SDK's own background work. */
public class ErrorResult {

    /** An error nobody waits for: it is recorded on its type and logged, no listener is told. */
    public static class MuteErrorResult {
        private final ErrorType errorType;

        public MuteErrorResult(ErrorType errorType) {
            this.errorType = errorType;
        }

        public void report(Context context, Throwable throwable, String detail) {
            errorType.setDetail(throwable, detail);
            // The line reads, for example, "1002 Network error: " followed by the throwable and
            // the detail.
            SSOLog.error(errorType.getCode() + " " + errorType.getMessage() + ": " + throwable + " " + detail);
        }
    }
}
