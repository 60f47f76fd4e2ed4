/*
 * Checks whether this app is exempt from battery optimization and, if it is not, opens the system
 * request to exempt it. The stored context supplies the package name, the PowerManager and the
 * activity launch.
 */
package com.zenrinix.push.tg1st_push_library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class BatteryOptimizationHelper {

    Context context;

    public BatteryOptimizationHelper(Context context) {
        this.context = context;
    }

    private boolean isIgnoringBatteryOptimizations() {
        boolean isWhiteListing = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        isWhiteListing = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        Log.d("packageName" , context.getPackageName());
        Log.e("=isWhiteList() : " , String.valueOf(isWhiteListing));
        return isWhiteListing;
    }

    public void requestIgnoreBatteryOptimization() {

        // Nothing happens when the app is already exempt; otherwise the system screen opens with
        // "package:" plus this app's package name as its data URI.
        if (!isIgnoringBatteryOptimizations()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }

    }
}
