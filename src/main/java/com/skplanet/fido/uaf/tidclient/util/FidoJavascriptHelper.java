/*
 * Builds the object a WebView exposes to page scripts. Only methods marked @JavascriptInterface
 * can be called from JavaScript; they run on a WebView background thread and each one forwards to
 * RpClient's static state.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.skplanet.fido.uaf.tidclient.RpClient;

/** The page's `rpclient` object: tells the page whether the FIDO client is ready and where it points. */
public class FidoJavascriptHelper {
    public FidoJavascriptHelper(WebView webView) {
    }

    public Object createJavascriptInterface(final Activity activity) {
        return new Object() {
            @JavascriptInterface
            public boolean isInitialized() {
                return RpClient.isInitialized();
            }

            @JavascriptInterface
            public String getHost() {
                return RpClient.getHost();
            }
        };
    }
}
