/*
 * Writes and reads single string values in a private SharedPreferences file other than "mypref",
 * so these values aren't seen by that store's reads. putPref commits synchronously; getPref
 * returns "" for a missing key.
 */
package com.vellario.android.catchloc.libs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

final class PrefsUtil {

    static void putPref(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = pref.edit();
        prefEdit.putString(key, value);
        prefEdit.commit();
    }

    static String getPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("", Activity.MODE_PRIVATE);
        return pref.getString(key, "");
    }
}
