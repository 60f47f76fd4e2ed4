/*
 * Sends the app's push-consent calls to its backend and hands each reply back to a JsonResponse. A
 * public method builds the path and, for POST, a URL-encoded form. request then captures the
 * domain and a copy of the headers and queues the work on one background thread. There, send does
 * the blocking HTTP exchange and the body is parsed with Gson as a PushInfoResponse. The result,
 * or null after any failure, is posted to the main thread. The singleton's shared headers and
 * domain are guarded by its lock.
 */
package kr.co.d2.dominos.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.wifi.library.asynchttp.component.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.d2.dominos.network.responses.PushInfoResponse;
import kr.co.d2.dominos.utils.LogUtils;

/**
 * The app backend's client. Requests run on one background thread; each answer reaches its
 * JsonResponse on the main thread. The main domain is the production host unless setMainDomain
 * points it elsewhere.
 */
public class HttpManager {

    private static final String PRODUCTION_DOMAIN = "https://web.shop.example";
    /**
     * The limit applies separately to connecting and to reading; hitting either throws, and the
     * callback then gets null.
     */
    private static final int TIMEOUT_MS = 10000;

    private static HttpManager instance;

    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Having one thread means requests run one at a time in the order they were queued, and their
     * callbacks are posted in that same order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();
    private String mainDomain = PRODUCTION_DOMAIN;

    /**
     * The instance is created lazily under the class lock, so threads racing on first use still
     * share one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /** Every later request carries this header. */
    public synchronized void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public synchronized Map<String, String> getHeaders() {
        // Returns a copy, so the background thread iterates a map that later addHeader calls
        // cannot change.
        return new LinkedHashMap<>(headers);
    }

    public synchronized String getMainDomain() {
        return mainDomain;
    }

    public synchronized void setMainDomain(String mainDomain) {
        this.mainDomain = mainDomain;
    }

    /** The info/ad push consent stored for the device; the result is a PushInfoResponse. */
    public void deviceInfo(Context context, String uuid, JsonResponse response) {
        // Uri.Builder percent-encodes the uuid, and getEncodedQuery yields just the "uuid=..."
        // pair to append after the question mark.
        String query = new Uri.Builder().appendQueryParameter("uuid", uuid).build().getEncodedQuery();
        request("GET", "/api/push/deviceInfo?" + query, null, response);
    }

    /**
     * Stores one consent: type "info" or "ad", agreeYn "Y" or "N". The result is the device's
     * consent after the change, a PushInfoResponse.
     */
    public void updatePushAgreement(Context context, String uuid, String tokenValue, String agreeYn,
                                    String authKey, String pcid, String type, JsonResponse response) {
        // Builds the POST body in query-string encoding, which send labels as form data.
        String form = new Uri.Builder()
                .appendQueryParameter("uuid", uuid)
                .appendQueryParameter("tokenValue", tokenValue)
                .appendQueryParameter("agreeYn", agreeYn)
                .appendQueryParameter("authKey", authKey)
                .appendQueryParameter("pcid", pcid)
                .appendQueryParameter("type", type)
                .build().getEncodedQuery();
        request("POST", "/api/push/updatePushAgreement", form, response);
    }

    private void request(final String method, final String path, final String form, final JsonResponse response) {
        // Domain and headers are read now, on the caller's thread, so a later setMainDomain or
        // addHeader does not affect a request already queued.
        final String url = getMainDomain() + path;
        final Map<String, String> requestHeaders = getHeaders();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when sending, a non-2xx status or JSON parsing throws; the callback
                // still runs in that case, with null.
                HttpResult result = null;
                try {
                    String body = send(method, url, requestHeaders, form);
                    result = new HttpResult(body, gson.fromJson(body, PushInfoResponse.class));
                } catch (Exception e) {
                    LogUtils.logValue("=== request failed " + url, String.valueOf(e));
                }
                final HttpResult answer = result;
                // Posting to the main looper lets onCompleted work with views; this also happens
                // after a failure.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        response.onCompleted(answer);
                    }
                });
            }
        });
    }

    private static String send(String method, String url, Map<String, String> headers, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stored headers are applied first, so the form Content-Type set below replaces any
            // header of that name.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST calls pass a form; GET requests pass null and write no body.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode performs the exchange. Any status outside 200-299, such as 404 or
            // 500, throws, so the callback receives null.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until end of stream, when read returns -1, then decodes the whole body as
                // UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception, so the connection is closed before the body
            // or the error leaves.
            connection.disconnect();
        }
    }
}
