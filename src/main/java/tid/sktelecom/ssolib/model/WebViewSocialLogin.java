/*
 * Parses one sub-WebView message in its constructor and exposes the result through WebViewType.
 * The type string selects which JSON keys are read, and fields that type doesn't use keep their
 * defaults.
 */
package tid.sktelecom.ssolib.model;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import tid.sktelecom.ssolib.common.SSOLog;

/**
 * A social login in the sub WebView. "popupWebview" opens its page ({url, title, accountApp[],
 * callback}); "callbackWebview" ends it with {success, result}, handed back to the page as a JS value.
 */
public class WebViewSocialLogin implements WebViewType {
    private SUB_WEBVIEW_TYPE subWebViewType;
    private String accountUrl;
    private String accountTitle;
    private String[] accountApp = new String[0];
    private boolean callback;
    private boolean success;
    private String callbackResult;

    public WebViewSocialLogin(String webViewType, String json) {
        try {
            // The JSON arrives percent-encoded and is decoded before parsing.
            JSONObject object = new JSONObject(Uri.decode(json));
            if ("popupWebview".equals(webViewType)) {
                subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP;
                // A missing url or title gives null rather than an empty string.
                accountUrl = object.optString("url", null);
                accountTitle = object.optString("title", null);
                callback = object.optBoolean("callback", false);
                JSONArray apps = object.optJSONArray("accountApp");
                if (apps != null) {
                    // Without an accountApp array the field stays an empty array, never null.
                    accountApp = new String[apps.length()];
                    for (int i = 0; i < apps.length(); i++) {
                        accountApp[i] = apps.getString(i);
                    }
                }
            } else if ("callbackWebview".equals(webViewType)) {
                subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_CALLBACK;
                success = object.optBoolean("success", false);
                // opt returns null for a missing key, while a JSON null is JSONObject.NULL and
                // comes out as the text null; e.g. "ok" becomes "\"ok\"" and 5 becomes "5".
                Object result = object.opt("result");
                // a string is quoted so the script gets a JS string; objects and numbers stay as they are
                callbackResult = result == null ? null : result instanceof String
                        ? JSONObject.quote((String) result) : JSONObject.wrap(result).toString();
            }
        } catch (Exception e) {
            // On an error the values read so far stay and the rest keep their defaults. An unknown
            // type string, or a parse failure before the type is set, leaves getWebViewType null.
            SSOLog.warn(SSOLog.getTag(), e.getMessage());
        }
    }

    @Override
    public SUB_WEBVIEW_TYPE getWebViewType() {
        return subWebViewType;
    }

    @Override
    public boolean shouldWebViewCallback() {
        return callback;
    }

    @Override
    public String getCallbackResult() {
        return callbackResult;
    }

    @Override
    public boolean getIsSuccess() {
        return success;
    }

    @Override
    public String getAccountUrl() {
        return accountUrl;
    }

    @Override
    public String getAccountTitle() {
        return accountTitle;
    }

    @Override
    public String[] getAccountApp() {
        return accountApp;
    }
}
