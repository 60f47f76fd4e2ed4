/*
 * Shows one page in a WebView inside a dialog with a translucent style. The URL is kept at
 * construction and loaded when the dialog is first created.
 */
package kr.co.d2.dominos.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.d2.dominos.IdRes;
import kr.co.d2.dominos.LayoutRes;
import kr.co.d2.dominos.Styles;

/** A dialog that shows one web page, with a close button. */
public class PopupDialog extends Dialog {
    private final String url;

    public PopupDialog(Activity activity, String url) {
        super(activity, Styles.TranslucentDialog);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.window_open_webview_dialog_layout);
        WebView webView = findViewById(IdRes.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // leaving for another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The close view is the exit this class wires up; it only dismisses the dialog.
        findViewById(IdRes.close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
