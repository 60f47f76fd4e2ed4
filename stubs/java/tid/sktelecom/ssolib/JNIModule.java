package tid.sktelecom.ssolib;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the SDK's native caller check, whose library can't be had: a caller passes (1)
 * when it is this app or is signed with this app's certificate; any other caller fails (-1).
 */
public final class JNIModule {
    private JNIModule() {
    }

    public static int AuthCheck(Context context, String callerPackage) {
        if (callerPackage == null || callerPackage.isEmpty()) {
            return -1;
        }
        PackageManager pm = context.getPackageManager();
        return callerPackage.equals(context.getPackageName())
                || pm.checkSignatures(context.getPackageName(), callerPackage) == PackageManager.SIGNATURE_MATCH ? 1 : -1;
    }
}
