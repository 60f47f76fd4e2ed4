/*
 * Sets up process-wide state at application start: onCreate runs the app initializer, makes
 * Conscrypt the first security provider, gives each non-main process its own WebView data
 * directory, starts two SDKs and adds a User-Agent header to the shared HttpManager. A failed
 * process-name lookup just leaves WebView on its default directory.
 */
package kr.co.d2.dominos;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.igaworks.v2.core.application.AbxActivityHelper;
import com.skt.tid.TidAuthLib;

import java.security.Security;

import kr.co.d2.dominos.network.HttpManager;
import kr.co.d2.dominos.utils.AppInitializer;
import kr.co.d2.dominos.utils.AppUtils;
import kr.co.d2.dominos.utils.LogUtils;

import org.conscrypt.Conscrypt;

public class DominosApp extends MultiDexApplication {
    
    /**
     * Matches this pid against the running-process list; a null context, no match or any
     * exception, such as a null list, yields null.
     */
    private String findCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private void initModules() {
        (new AppInitializer()).init(this.getApplicationContext());
    }
    
    private void setUserAgentHeader() {
        // Version name 1.2.3 on OS version 12 gives a value ending in /1.2.3 (Android; 12).
        String userAgent = "DominosV5/" + AppUtils.getVersionName(this) + " (Android; " + AppUtils.getOsVersion() + ")";
        LogUtils.debug("=== header : ", userAgent);
        HttpManager.getInstance().addHeader("User-Agent", userAgent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.initModules();
        // Index 1 puts Conscrypt ahead of every installed provider, so lookups naming no provider
        // pick it first.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        // The suffix call exists only from API 28 and throws if WebView was already used in this
        // process; the catch below swallows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = this.findCurrentProcessName(this);
            String packageName = this.getPackageName();
            if (processName != null) {
                try {
                    // secondary processes need their own WebView data directory
                    if (!packageName.equals(processName)) {
                        WebView.setDataDirectorySuffix(processName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        AbxActivityHelper.initializeSdk(this, "YOUR_ABX_APP_KEY", "YOUR_ABX_SECRET_KEY");
        setUserAgentHeader();
        TidAuthLib.initSDK(getApplicationContext(),"YOUR_TID_CLIENT_ID");
        TidAuthLib.getInstance(this).setEnableLog(true);
    }
}
