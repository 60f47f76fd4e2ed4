/*
 * Process-wide wrapper over one private SharedPreferences file. The file is looked up from the
 * passed context on every call, so any context of the app reaches the same data.
 */
package kr.co.d2.dominos.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store. getString gives "" for a missing key, never null.
 */
public class AppPreferences {

    private static final String NAME = "AppPreferences";
    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
