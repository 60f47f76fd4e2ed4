/*
 * Receives one HTTP result. onSuccess and onError get the status, headers and body bytes, while
 * onFailure gets only the throwable, since there is no status then.
 */
package network;

import java.util.List;
import java.util.Map;

/** The outcome of an HTTP request: an answer (2xx/3xx), an error answer, or no answer. */
public abstract class HttpCallback {
    public static String TAG = "HttpCallback";

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] data);

    public abstract void onFailure(Throwable error);

    public abstract void onError(int statusCode, Map<String, List<String>> headers, byte[] data);
}
