/*
 * Connects page events of an SSOWebView to its progress bar, read timeout and result callback.
 * Page start shows the bar, and page finish hides it and cancels the pending timeout task. An SSL
 * error or a main-frame load error goes through fail, which reports to the view's callback.
 */
package tid.sktelecom.ssolib.http;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SSOLog;

/**
 * The SSO WebView's client: the progress bar follows the page, a finished page ends the read
 * timeout, and an SSL or load error of the page ends the flow with its error.
 */
public class SSOWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Like the chrome client, this assumes it is installed on an SSOWebView.
        SSOWebView webView = (SSOWebView) view;
        if (webView.progressBar != null) {
            webView.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        SSOWebView webView = (SSOWebView) view;
        // Both handler and task must be set; removing the task keeps the timeout from firing once
        // the page has loaded.
        if (webView.timeoutHandler != null && webView.timeoutTask != null) {
            webView.timeoutHandler.removeCallbacks(webView.timeoutTask);
        }
        if (webView.progressBar != null) {
            webView.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel() stops the load rather than proceeding past the certificate problem.
        handler.cancel();
        fail((SSOWebView) view, DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL, String.valueOf(error));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors of sub-resources such as images are ignored; only the main frame, or a request
        // that isn't known, ends the flow.
        if (request == null || request.isForMainFrame()) {
            fail((SSOWebView) view, DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR,
                    error == null ? "" : String.valueOf(error.getDescription()));
        }
    }

    private static void fail(SSOWebView view, DefaultConstants.WebViewProcessType type, String message) {
        SSOLog.error(type + " " + message);
        // The timeout is removed first so it doesn't fire as well for the same page.
        if (view.timeoutHandler != null && view.timeoutTask != null) {
            view.timeoutHandler.removeCallbacks(view.timeoutTask);
        }
        if (view.callback != null) {
            // onError gets the message wrapped in an Exception, then onResult gets the same type
            // and message.
            view.callback.onError(type, new Exception(message), message);
            view.callback.onResult(type, message);
        }
    }
}
