/*
 * Starts binding to one package's SSO service, with the ServiceConnector as the connection that
 * later receives the binder.
 */
package tid.sktelecom.ssolib.service;

import android.content.Context;
import android.content.Intent;

import tid.sktelecom.ssolib.common.SSOLog;

/** Binds to the ReceiverService of the connector's package. */
public class ConnectTask implements Runnable {
    public static final String ACTION_SSO_SERVICE = "tid.sktelecom.ssolib.ISSOService";

    private final ServiceConnector connector;

    public ConnectTask(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        // setPackage makes the intent explicit, so only that package's service is bound.
        Intent intent = new Intent(ACTION_SSO_SERVICE).setPackage(connector.getPackageName());
        // When bindService refuses, the outcome is reported as null at once, since no connection
        // callback will follow.
        if (!connector.getContext().bindService(intent, connector, Context.BIND_AUTO_CREATE)) {
            SSOLog.debug("_BIND_, not bound", connector.getPackageName());
            connector.getConnectionManager().onFinished(connector.getPackageName(), null);
        }
    }
}
