/*
 * Posts one request body to a URL with OkHttp on an AsyncTask worker thread and returns the
 * response text. The params are the URL, the body and, optionally, a content type.
 */
package com.zenrinix.push.tg1st_push_library.request;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequestTask extends AsyncTask<String, Void, String> {
    private OkHttpClient httpClient = new OkHttpClient();
    String responseBody;

    @Override
    protected String doInBackground(String... params) {
        // At least two params are required; only when exactly three are given does the third
        // replace the JSON content type.
        String url = params[0];
        String data = params[1];
        responseBody="";
        String contentType = "application/json";
        if(params.length == 3) {
            contentType = params[2];
        }
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse(contentType), data))
                .build();
        try {
            // The body is returned for any status code, error responses included; only an
            // IOException yields null.
            return httpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            // no answer from the server
            return null;
        }
    }

}
