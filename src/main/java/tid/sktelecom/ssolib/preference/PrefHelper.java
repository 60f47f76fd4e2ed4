/*
 * Thin wrapper over one private SharedPreferences file. Reads fall back to the given default, and
 * writes are saved to disk in the background.
 */
package tid.sktelecom.ssolib.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's preferences file (shared with the T-ID SDK's legacy store). */
public class PrefHelper {
    private final SharedPreferences prefs;

    public PrefHelper(Context context) {
        prefs = context.getSharedPreferences("com.sktelecom.pref", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once, so a following getString already sees the value.
        prefs.edit().putString(key, value).apply();
    }
}
