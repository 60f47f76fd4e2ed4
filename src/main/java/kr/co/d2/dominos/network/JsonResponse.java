/*
 * Subclasses receive every HttpManager answer, as an HttpResult built from the raw body and its
 * parsed PushInfoResponse.
 */
package kr.co.d2.dominos.network;

import com.wifi.library.asynchttp.component.HttpResult;

/**
 * Callback of an HttpManager request, run on the main thread. The result is null when the server
 * could not be reached or did not answer with 2xx.
 */
public abstract class JsonResponse {
    public abstract void onCompleted(HttpResult result);
}
