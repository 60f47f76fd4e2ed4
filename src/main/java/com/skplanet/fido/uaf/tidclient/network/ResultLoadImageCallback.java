/*
 * A single callback for image loads that delivers the success flag, code, bitmap and message in
 * one call.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;

/** The outcome of ServerConnection.loadUrlImage. */
public interface ResultLoadImageCallback {
    void onResponse(boolean success, int code, Bitmap bitmap, String message);
}
