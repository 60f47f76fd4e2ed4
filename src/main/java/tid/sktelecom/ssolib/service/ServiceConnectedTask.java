/*
 * Runs once the connector is bound. It turns the binder into ISSOService, makes the one call that
 * the connector's args select, then unbinds and passes the result to the connection manager.
 */
package tid.sktelecom.ssolib.service;

import android.content.ComponentName;
import android.os.IBinder;

import tid.sktelecom.ssolib.ISSOService;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SSOLog;

/**
 * Makes the sync call on the bound service: args {1, tokenInfo} stores an account, {2, loginId}
 * deletes one; then unbinds and reports the outcome.
 */
public class ServiceConnectedTask implements Runnable {
    private final ServiceConnector connector;
    private final ComponentName name;
    private final IBinder binder;

    public ServiceConnectedTask(ServiceConnector connector, ComponentName name, IBinder binder) {
        this.connector = connector;
        this.name = name;
        this.binder = binder;
    }

    @Override
    public void run() {
        Object result = null;
        try {
            ISSOService service = ISSOService.Stub.asInterface(binder);
            Object[] args = connector.getArgs();
            // args[0] must be an Integer. Any other choice makes no call and reports null, and a
            // wrong type or a missing args[1] throws into the catch below.
            int choice = (Integer) args[0];
            if (choice == 1) {
                result = service.ssoPutTokenInfo((String) args[1], DefaultConstants.sdkVersion);
            } else if (choice == 2) {
                result = service.ssoDeleteAccount((String) args[1], DefaultConstants.sdkVersion);
            }
        } catch (Exception e) {
            SSOLog.error(e.toString());
        }
        // Unbinding happens whether or not the call worked, and the result stays null after a
        // failure.
        connector.unbindFromService();
        connector.getConnectionManager().onFinished(name.getPackageName(), result);
    }
}
