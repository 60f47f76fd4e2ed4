/*
 * Small SDK helpers: encoding for the login page, installed-package and caller checks, and the
 * device id. getDeviceId and saveDeviceId keep that id in preferences under one shared key.
 */
package tid.sktelecom.ssolib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import tid.sktelecom.ssolib.preference.PrefHelper;

public final class AppUtils {
    private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

    private AppUtils() {
    }

    /** The key id as the page takes it: URL-safe Base64 of its UTF-8 bytes. */
    public static String encodeKey(String key) {
        // For example, "ab" is the bytes 61 62, which Base64 encodes as "YWI=" and which is sent
        // as "YWI" without padding. '-' and '_' replace '+' and '/'.
        return Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The page's login result, sent URL-encoded. */
    public static String decodeResult(String result) {
        return result == null ? null : Uri.decode(result);
    }

    /** A field of the token sync format, sent URL-encoded. */
    public static String decodeValue(String value) {
        return value == null ? null : Uri.decode(value);
    }

    /** True when any of the packages is installed. */
    public static boolean isAppInstalled(Context context, String[] packages) {
        if (packages == null) {
            return false;
        }
        // Returns on the first package found; getPackageInfo throws for a missing one. An empty
        // array gives false.
        for (String pkg : packages) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // next
            }
        }
        return false;
    }

    /** This device's SSO id, made once and kept; forceNew replaces it. */
    public static String getDeviceId(Context context, boolean forceNew) {
        PrefHelper pref = new PrefHelper(context);
        String id = pref.getString(PREF_DEVICE_ID, "");
        // An empty stored value counts as none, so a random UUID is made and stored. The same id
        // is then returned on every later call until forceNew or saveDeviceId replaces it.
        if (forceNew || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            pref.putString(PREF_DEVICE_ID, id);
        }
        return id;
    }

    /** Keeps the device id another SSO app shares; false for an empty one. */
    public static boolean saveDeviceId(Context context, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        }
        new PrefHelper(context).putString(PREF_DEVICE_ID, deviceId);
        return true;
    }

    /** The package of the app with this uid, or null. */
    public static String getCallerPackage(Context context, int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // Several packages can share one uid; only the first one listed is returned.
        return packages == null || packages.length == 0 ? null : packages[0];
    }

    public static String formatDate(String pattern, long millis) {
        // Locale.US keeps digits and month names independent of the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
