/*
 * Checks a third-party token request against the package that actually made the call.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;

/** A third-party token request is valid when it names its real caller and a client. */
public final class RequestValidator {
    private RequestValidator() {
    }

    public static boolean validateRequest(Context context, String callerPackage, SSOThirdPartyRequest request) {
        // The request must exist, name the caller's own package and carry a non-empty client id. A
        // request that names another app's package fails.
        return request != null && !callerPackage.isEmpty()
                && callerPackage.equals(request.getPackageName())
                && request.getClientId() != null && !request.getClientId().isEmpty();
    }
}
