package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;

/** Holds the FIDO client's device-id state for the application. */
public final class DeviceIdProvider {
    private static DeviceIdProvider instance;

    private int state;

    public static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider();
        }
        return instance;
    }

    public void setState(int state) {
        this.state = state;
    }
}
