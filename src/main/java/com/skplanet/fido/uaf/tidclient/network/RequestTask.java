/*
 * Performs one blocking HttpURLConnection call and reports it back on the main thread. run sets
 * the method, the timeouts, the connection's user agent and the caller's headers, and writes the
 * body if there is one. It then collects the status, headers and body into a ResponseDispatcher
 * posted to the main looper. callBack and tag are package-visible, so code in this package can
 * read them from the task that is passed along.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.os.Handler;
import android.os.Looper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP request of ServerConnection. It runs on the pool and posts a ResponseDispatcher to the
 * main thread; header names are kept case-insensitive. No answer at all is reported as
 * NETWORK_ERROR.
 */
class RequestTask implements Runnable {
    private final ServerConnection connection;
    private final String uri;
    private final String method;
    private final HashMap<String, String> headers;
    private final String body;
    final ResultCallback callBack;
    final Object tag;

    RequestTask(ServerConnection connection, String uri, String method, HashMap<String, String> headers, String body,
            ResultCallback callBack, Object tag) {
        this.connection = connection;
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.callBack = callBack;
        this.tag = tag;
    }

    @Override
    public void run() {
        int code;
        // A case-insensitive TreeMap, so looking up content-type finds Content-Type whatever case
        // the server used.
        Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String responseBody;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            http.setRequestMethod(method);
            // Ten seconds each for connecting and for reading. When either expires a
            // SocketTimeoutException is thrown, which is an IOException, so it ends up as
            // NETWORK_ERROR below.
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            // The user agent is set before the caller's headers, so a User-Agent entry in headers
            // replaces it.
            if (connection.userAgent != null) {
                http.setRequestProperty("User-Agent", connection.userAgent);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    http.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Output is enabled only when there is a body, which is sent as UTF-8 bytes and closed
            // before the response is read.
            if (body != null) {
                http.setDoOutput(true);
                OutputStream out = http.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and reads the status. An error status such as 404
            // returns normally here and does not throw.
            code = http.getResponseCode();
            for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, and a TreeMap with
                // this comparator throws on a null key, so that entry is skipped.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            // For status 400 and above the body comes from the error stream. That stream may be
            // null when the server sent no body, and then the body is empty.
            InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
            responseBody = in == null ? "" : read(in);
        } catch (IOException e) {
            // Any IOException, such as a timeout or an unknown host, becomes NETWORK_ERROR's code
            // with the exception message as the body. Headers already collected are still passed
            // on.
            code = AuthenticatorStatus.NETWORK_ERROR.getCode();
            responseBody = String.valueOf(e.getMessage());
        }
        // A new main-looper Handler is made on each call, so the result is handed over by posting
        // to the main thread rather than delivered on this worker thread.
        new Handler(Looper.getMainLooper()).post(new ResponseDispatcher(this, code, responseHeaders, responseBody));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns a count that is not positive. It then
        // decodes all the bytes at once as UTF-8, so a multi-byte character split across two
        // chunks stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
