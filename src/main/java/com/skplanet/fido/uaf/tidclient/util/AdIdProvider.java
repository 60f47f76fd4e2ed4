/*
 * Looks up the advertising id on a new background thread, because the Play services lookup blocks,
 * then posts the result to the main thread, where both callback methods are called in turn. Any
 * failure, including missing Play services classes, ends with a null id rather than an exception.
 * appId is a static field that each request sets as a side effect.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id from Google Play services, fetched off the main thread and handed to
 * the callback on it; null when there is none or the user limits ad tracking. appId is this app's
 * package.
 */
public final class AdIdProvider {
    private static final String TAG = "AdIdProvider";
    /**
     * Public mutable static field, null until the first requestAdId call.
     */
    public static String appId;

    private AdIdProvider() {
    }

    /** Callers override the one they listen to. */
    public interface AdIdCallback {
        default void onDeviceId(String advertisingId) {
        }

        default void onAdIdReceived(String advertisingId) {
        }
    }

    public static void getAdId(Context context, AdIdCallback callback) {
        requestAdId(context, callback);
    }

    public static void requestAdId(Context context, final AdIdCallback callback) {
        // The application context lives as long as the process, so the background thread does not
        // hold on to the caller's activity.
        final Context appContext = context.getApplicationContext();
        appId = appContext.getPackageName();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    if (!info.isLimitAdTrackingEnabled()) {
                        id = info.getId();
                    }
                } catch (Exception | LinkageError e) {
                    AppLogger.warn(TAG, "no advertising id: " + e);
                }
                final String advertisingId = id;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both methods get the same value, onDeviceId first, so a callback that
                        // overrides both hears the id twice.
                        callback.onDeviceId(advertisingId);
                        callback.onAdIdReceived(advertisingId);
                    }
                });
            }
        }).start();
    }
}
