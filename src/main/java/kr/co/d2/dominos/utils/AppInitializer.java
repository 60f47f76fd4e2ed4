/*
 * ToastUtils.init runs first, so toasts work from here on. The uuid check relies on a missing key
 * reading as empty, so a uuid is generated only when none is stored yet.
 */
package kr.co.d2.dominos.utils;

import android.content.Context;

import java.util.UUID;

import kr.co.d2.dominos.preferences.AppPreferences;

/**
 * Prepares the app's own modules at process start: the toast helper gets the application context,
 * and the device gets its uuid (kept once made), under which the backend stores its push consent.
 */
public class AppInitializer {

    public void init(Context context) {
        ToastUtils.init(context);
        if (AppPreferences.getInstance().getString(context, "uuid").isEmpty()) {
            AppPreferences.getInstance().putString(context, "uuid", UUID.randomUUID().toString());
        }
    }
}
