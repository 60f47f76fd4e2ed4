/*
 * Sends HTTP requests off the caller's thread and loads remote images. get, post and delete use
 * default headers unless a header map is passed: a JSON content type for GET and DELETE, and FIDO
 * UAF content type and accept headers for POST. doRequest then wraps the request and this
 * connection in a RequestTask and hands it to a cached thread pool, and that task later reports
 * through the ResultCallback. loadUrlImage starts its own thread on each call and reports through
 * ResultLoadImageCallback. getInstance hands out one lazily created shared instance, but the
 * public constructor also allows separate instances, each with its own pool.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerConnection {
    static final String TAG = ServerConnection.class.getSimpleName();

    private static final String FIDO_ACCEPT = "application/fido+uaf";
    private static final String FIDO_CONTENT_TYPE = "application/fido+uaf; charset=utf-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String JSON_ACCEPT = "application/json; charset=utf-8";
    private static final String ACCEPT = "Accept";
    private Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds a new map on each call, so a caller can add entries without affecting other requests;
     * only Content-Type is set here, with no Accept header.
     */
    public static HashMap<String, String> getJsonAcceptHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE, JSON_ACCEPT);
        return headers;
    }

    public static HashMap<String, String> getFidoUafHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE, FIDO_CONTENT_TYPE);
        headers.put(ACCEPT, FIDO_ACCEPT);

        return headers;
    }

    private final String GET = "GET";
    private final String POST = "POST";
    private final String DELETE = "DELETE";
    private final String USER_AGENT = "User-Agent";
    private final int TIME_OUT = 10000;

    String userAgent;

    private static ServerConnection Instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ServerConnection getInstance() {
        if (Instance == null) {
            Instance = new ServerConnection();
        }
        return Instance;
    }

    private final ExecutorService threadPool;

    public ServerConnection() {
        // A cached pool starts a new thread when none is idle and reuses idle ones, so requests do
        // not wait behind one another.
        threadPool = Executors.newCachedThreadPool();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    // send get method
    public void get(final String url, final Object tag,
            final ResultCallback callBack) {
        doRequest(GET, url, getJsonAcceptHeaders(), null, callBack, tag);
    }

    public void get(final String url, final HashMap<String, String> headers,
            final Object tag, final ResultCallback callBack) {
        doRequest(GET, url, headers, null, callBack, tag);
    }

    // send post method
    public void post(final String url, final String body, final Object tag,
            final ResultCallback callBack) {
        // The bodyless POST overload is the only shortcut that uses the FIDO UAF headers; the GET
        // and DELETE shortcuts use the JSON ones.
        doRequest(POST, url, ServerConnection.getFidoUafHeaders(), body, callBack, tag);
    }

    public void post(final String url, final HashMap<String, String> headers,
            final String body, final Object tag, final ResultCallback callBack) {
        doRequest(POST, url, headers, body, callBack, tag);
    }

    // send delete method
    public void delete(final String url, final Object tag,
            final ResultCallback callBack) {
        doRequest(DELETE, url, getJsonAcceptHeaders(), null, callBack, tag);
    }

    private void doRequest(final String method, String uri,
            final HashMap<String, String> headers, final String body,
            final ResultCallback callBack, final Object tag) {

        // The callback and tag go with the task, so the dispatched response can be matched back to
        // the request that produced it.
        RequestTask task = new RequestTask(this, uri, method, headers, body, callBack, tag);
        threadPool.execute(task);
    }

    public void loadUrlImage(final String imageUrl,
            final ResultLoadImageCallback callback) {
        // Each call starts a fresh thread instead of using threadPool, and the callback runs on
        // that background thread, not on the main thread.
        Thread getUrlImage = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // For status 400 and above, HttpURLConnection's getInputStream throws, which
                    // lands in the catch block; decodeStream returns null when the bytes are not
                    // an image, so a true result can still carry a null bitmap.
                    int responseCode = connection.getResponseCode();
                    Bitmap myBitmap = BitmapFactory.decodeStream(connection
                            .getInputStream());

                    callback.onResponse(true, responseCode, myBitmap, null);
                    return;
                } catch (IOException e) {
                    AppLogger.error(e.getLocalizedMessage(), e);
                    // On an I/O failure the callback gets false, the authenticator NETWORK_ERROR
                    // code in place of an HTTP status, and no bitmap.
                    callback.onResponse(false, AuthenticatorStatus.NETWORK_ERROR.getCode(), null, null);
                }
            }
        });

        getUrlImage.start();
    }

}
