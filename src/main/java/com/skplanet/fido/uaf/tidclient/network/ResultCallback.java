/*
 * Callback pair for a server request: onResponse gets an answer, and onFailure gets an error
 * answer or the lack of any answer. Both are meant to run on the main thread.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

/** The outcome of a ServerConnection request, on the main thread. */
public interface ResultCallback {
    void onResponse(RpNetworkResponse response);

    void onFailure(RpNetworkError error);
}
