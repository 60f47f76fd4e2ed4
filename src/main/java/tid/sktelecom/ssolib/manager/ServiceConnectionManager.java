/*
 * Only logs each sync outcome; result is null when binding failed, the call threw, or the choice
 * was unknown.
 */
package tid.sktelecom.ssolib.manager;

import tid.sktelecom.ssolib.common.SSOLog;

/** Learns how each sync call to another SSO app ended. */
public class ServiceConnectionManager {
    public void onFinished(String packageName, Object result) {
        SSOLog.debug("_SYNC_", packageName, String.valueOf(result));
    }
}
