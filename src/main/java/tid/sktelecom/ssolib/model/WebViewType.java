/*
 * Common view of a parsed sub-WebView request, so the screen can act on it without knowing which
 * message type produced it.
 */
package tid.sktelecom.ssolib.model;

/** What a page's sub-WebView task asks for (open or close, its page, its callback). */
public interface WebViewType {
    enum SUB_WEBVIEW_TYPE { OPEN_SUB_WEBVIEW, OPEN_SUB_POPUP, CLOSE_SUB_WEBVIEW, CLOSE_SUB_CALLBACK }

    SUB_WEBVIEW_TYPE getWebViewType();

    boolean shouldWebViewCallback();

    String getCallbackResult();

    boolean getIsSuccess();

    String getAccountUrl();

    String getAccountTitle();

    String[] getAccountApp();
}
