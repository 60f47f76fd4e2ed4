/*
 * Sends one sync call to every other app that exports the SSO service action. It starts one
 * ServiceConnector per package, and all of them share one ServiceConnectionManager for the
 * outcomes.
 */
package tid.sktelecom.ssolib.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.service.ConnectTask;
import tid.sktelecom.ssolib.service.ServiceConnector;

/**
 * Tells the other installed SSO apps of a change: each app's ReceiverService gets the call that
 * args describe ({2, loginId} deletes that account).
 */
public class SyncManager {
    private final Context context;
    private final ServiceConnectionManager connectionManager = new ServiceConnectionManager();

    public SyncManager(Context context) {
        this.context = context;
    }

    public void StartSync(Object[] args) {
        // Only services visible to this app through the package manager are found; an empty list
        // means nothing is sent.
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ConnectTask.ACTION_SSO_SERVICE), 0);
        for (ResolveInfo info : services) {
            String pkg = info.serviceInfo.packageName;
            // This app's own service is skipped, so a change is not sent back to itself.
            if (!pkg.equals(context.getPackageName())) {
                SSOLog.debug("StartSync", pkg);
                // Every connector gets the same args array.
                new ServiceConnector(context, connectionManager).communicationToService(pkg, args);
            }
        }
    }
}
