/*
 * Turns one finished HTTP exchange into a callback on the request's ResultCallback. run() sends
 * status codes 200 to 399 to onResponse as an RpNetworkResponse and every other code to onFailure
 * as an RpNetworkError, and the request's tag travels with either one.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.util.Map;

class ResponseDispatcher implements Runnable {
    final RequestTask requestTask;
    final int responseCode;
    final Map responseHeaders;
    final String responseBody;

    ResponseDispatcher(final RequestTask requestTask, final int responseCode,
            final Map responseHeaders, final String responseBody) {
        this.requestTask = requestTask;
        this.responseCode = responseCode;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public void run() {
        // Redirect codes count as success here: 302 reaches onResponse, while 404 or 500 build an
        // error object and reach onFailure.
        if (responseCode >= 200 && responseCode < 400) {
            requestTask.callBack.onResponse(new RpNetworkResponse(
                    responseCode, responseHeaders, responseBody, requestTask.tag));
        } else {
            final RpNetworkError error = new RpNetworkError();
            error.setErrorCode(responseCode);
            error.setErrorBody(responseBody);
            error.setResponseHeader(responseHeaders);
            error.setTag(requestTask.tag);
            requestTask.callBack.onFailure(error);
        }

    }
}
