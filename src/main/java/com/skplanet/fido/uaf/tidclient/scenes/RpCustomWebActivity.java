/*
 * Shows a page in a WebView and checks every navigation the page tries to follow; finishAt decides
 * whether an address ends the flow. The activity result always echoes INTENT_FIDO_RESULT back.
 * Checks run in a fixed order: error, then access_token, then code or callback. Addresses that
 * match none of these load normally.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The consent page (INTENT_URL, with INTENT_COOKIE). It ends at the first page address that
 * carries error, access_token, code or callback: an error cancels with it as message; a token
 * answers INTENT_WEB_CALLBACK_TYPE accessToken; otherwise "code" with the code, or, for a FIDO
 * consent (INTENT_FIDO_RESULT given, and handed back), with the whole address.
 */
public class RpCustomWebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the address, and false lets it
                // load. The first loadUrl call does not pass through here, only navigations made
                // from the page.
                return finishAt(url);
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("INTENT_URL");
        String cookie = getIntent().getStringExtra("INTENT_COOKIE");
        if (!TextUtils.isEmpty(cookie)) {
            // The cookie is stored for the page's address before loading, so the first request
            // carries it. An empty or missing cookie is skipped.
            CookieManager.getInstance().setCookie(url, cookie);
        }
        webView.loadUrl(url);
    }

    private boolean finishAt(String url) {
        Uri uri = Uri.parse(url);
        String fidoResult = getIntent().getStringExtra("INTENT_FIDO_RESULT");
        Intent result = new Intent().putExtra("INTENT_FIDO_RESULT", fidoResult);
        // Order matters: an address that has both error and code cancels, because error is checked
        // first.
        if (uri.getQueryParameter("error") != null) {
            setResult(RESULT_CANCELED, result.putExtra("message", uri.getQueryParameter("error")));
        } else if (uri.getQueryParameter("access_token") != null) {
            setResult(RESULT_OK, result.putExtra("INTENT_WEB_CALLBACK_TYPE", "accessToken")
                    .putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", uri.getQueryParameter("access_token"))
                    .putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", uri.getQueryParameter("client_id")));
        } else if (uri.getQueryParameter("code") != null || uri.getQueryParameter("callback") != null) {
            setResult(RESULT_OK, result.putExtra("INTENT_WEB_CALLBACK_TYPE", "code")
                    .putExtra("INTENT_WEB_CALLBACK_CODE", fidoResult != null ? url : uri.getQueryParameter("code")));
        } else {
            return false;
        }
        // The result is set before finish, so it is in place when the caller receives the
        // activity's result.
        finish();
        return true;
    }
}
