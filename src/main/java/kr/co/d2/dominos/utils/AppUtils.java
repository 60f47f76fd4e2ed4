/*
 * Static helpers that read the installed package and the OS release. They also compare a version
 * given by the server with the installed one.
 */
package kr.co.d2.dominos.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** App and device facts the screens show or compare. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The manifest's versionName, or null when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            // Looks up the app's own package; the lookup exception is caught so callers get null
            // instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True when newestVersion is later than the installed version, compared part by part as
     * numbers ("5.10.0" is later than "5.9.1"). An empty or unreadable version gives false.
     */
    public static boolean isUpdateAvailable(Context context, String newestVersion) {
        String current = getVersionName(context);
        if (current == null || newestVersion == null || newestVersion.isEmpty()) {
            return false;
        }
        try {
            // Both strings are split on dots. Trimming removes only the outer blanks, so a part
            // like "1-beta" makes parseInt throw and the answer false.
            String[] newest = newestVersion.trim().split("\\.");
            String[] installed = current.trim().split("\\.");
            // Missing parts count as 0, so "5.1" against "5.1.0" is equal and gives false. "6.0"
            // against "5.9.9" stops at the first part, where 6 > 5, and gives true.
            for (int i = 0; i < Math.max(newest.length, installed.length); i++) {
                int n = i < newest.length ? Integer.parseInt(newest[i]) : 0;
                int c = i < installed.length ? Integer.parseInt(installed[i]) : 0;
                if (n != c) {
                    return n > c;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The stored user id as it is shown, without surrounding blanks; null gives "". */
    public static String formatUserId(String userId) {
        return userId == null ? "" : userId.trim();
    }
}
