/*
 * Connects the WebView's chrome events to the SSO screen. Load progress drives the view's progress
 * bar, and file-chooser requests are handed to SSOActivity, which receives the activity result.
 */
package tid.sktelecom.ssolib.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import tid.sktelecom.ssolib.SSOActivity;

/** Shows the page's progress, and lets the page pick a file through SSOActivity. */
public class SSOWebChromeClient extends WebChromeClient {
    private final Context context;

    public SSOWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The cast assumes this client is only set on an SSOWebView; the bar is hidden once
        // progress reaches 100.
        SSOWebView webView = (SSOWebView) view;
        if (webView.progressBar != null) {
            webView.progressBar.setProgress(newProgress);
            webView.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        if (!(context instanceof SSOActivity)) {
            // Returning false makes the WebView cancel the chooser when the context isn't an
            // SSOActivity.
            return false;
        }
        ((SSOActivity) context).filePathCallback = filePathCallback;
        ((Activity) context).startActivityForResult(params.createIntent(), SSOActivity.fileChooserRequestCode);
        // Returning true means the stored callback must later be answered with the picked files or
        // null.
        return true;
    }
}
