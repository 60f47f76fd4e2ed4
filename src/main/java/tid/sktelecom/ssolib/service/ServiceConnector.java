/*
 * Wraps a service binding for one target package: communicationToService saves the package name
 * and arguments, then starts a ConnectTask on its own thread with this connector, which reads them
 * back through the protected getters. When the system reports the connection, a
 * ServiceConnectedTask is started on another thread with the component and binder. The bound flag,
 * set on connect and cleared on disconnect or unbind, guards unbindFromService so that only a live
 * binding is released.
 */
package tid.sktelecom.ssolib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;

/**
 * 서비스 바인딩 시에 사용하는 연결 후 동작을 담당한다.<p>
 * ServiceConnection에 필수 메소드인 onServiceConnected, onServiceDisconnected를 처리하도록 한다.
 */
public class ServiceConnector implements ServiceConnection {

    private Context context;
    private ServiceConnectionManager connectionManager;
    private String packageName;
    private Object[] args;
    /**
     * Tracks whether a binding is live; unbindFromService checks it so that a second call, or a
     * call after disconnection, does nothing instead of unbinding twice.
     */
    private boolean bound = false;

    public ServiceConnector(Context context, ServiceConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.context = context;
    }

    protected Context getContext(){
        return this.context;
    }

    protected ServiceConnectionManager getConnectionManager(){
        return connectionManager;
    }

    protected String getPackageName(){
        return packageName;
    }

    /**
     * Package name and args are stored before the thread starts because ConnectTask reads them
     * back through this connector's getters.
     */
    public void communicationToService(String packageName, Object[] args){
        SSOLog.debug(packageName);
        this.packageName = packageName;
        this.args = args;

        Thread thread = new Thread(
                new ConnectTask(this));
        thread.start();
    }

    protected Object[] getArgs(){
        return args;
    }

    protected void unbindFromService(){
        try{
            SSOLog.debug("_BIND_, call unbindService");

            // Clearing the flag after unbinding makes repeated calls no-ops; any exception from
            // unbindService is only logged.
            if(bound){
                SSOLog.debug("_BIND_, unbindService");
                getContext().unbindService(this);
                bound = false;
            }
        }catch(Exception e){
            SSOLog.error(e.toString());
        }
    }

    /**
     * Method is called when a service is bound
     * @param name ComponentName
     * @param service IBinder
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SSOLog.debug("onServiceConnected name="+name.getPackageName());
        // The connected work is handed to a new thread, so this callback itself returns promptly.
        Thread thread = new Thread(
                new ServiceConnectedTask(this, name, service));
        thread.start();

        SSOLog.debug("_BIND_, bindService");
        bound = true;
    }

    /**
     * Method is called when a service is unbound
     * @param name ComponentName
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        SSOLog.debug("onServiceDisconnected name="+name.getPackageName());
        // Clearing the flag here means a later unbindFromService skips unbindService for this lost
        // connection.
        bound = false;
    }

}
