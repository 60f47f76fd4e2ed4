/*
 * A process-wide singleton that holds the application context. getDeviceId reads a random UUID
 * from private preferences, creating and storing it on first use, so it stays the same until the
 * app's data is cleared. The setters only store state and duplicationEnabled.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The FIDO client's own device id, made once and kept in the app's preferences, with the
 * device-id state and whether the same device may register twice.
 */
public final class DeviceIdProvider {
    private static final String PREFS = "fido_device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static DeviceIdProvider instance;

    private Context context;
    private int state;
    private boolean duplicationEnabled;

    private DeviceIdProvider() {
    }

    public static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider();
        }
        // Replaced on every call with the application context, so the singleton never holds on to
        // an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDuplicationEnabled(boolean duplicationEnabled) {
        this.duplicationEnabled = duplicationEnabled;
    }

    /**
     * Synchronized so that two first calls cannot each create a different UUID. apply writes to
     * disk in the background, but the in-memory preferences see the new value at once.
     */
    public synchronized String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
