/*
 * Turns a sub web view command name and its callback payload into the values the sub web view
 * needs. Only the open command carries data: the payload is URL-decoded, parsed as JSON, and its
 * optional url and title are kept for the getters. The callback-related methods return fixed
 * answers, so this model never asks for a web view callback, has no callback result, never reports
 * success and offers no account apps.
 */
package tid.sktelecom.ssolib.model;

import android.net.Uri;

import org.json.JSONObject;

import tid.sktelecom.ssolib.common.SSOLog;

/**
 * XTSSO Sub Webview 처리를 위한 Default Model
 */

public class WebViewDefault implements WebViewType {

  //==============================
  //    Common Const
  //==============================
  public static final String ACCOUNT_NAME_GOOGLE = "google";
  public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

  //==============================
  //    Common Member
  //==============================
  private SUB_WEBVIEW_TYPE subWebViewType;

  //==============================
  //    Open SubWebview Member
  //==============================
  private String accountUrl;
  private String accountTitle;

  public WebViewDefault(String webViewType, String callbackResult) {

    if("openWebview".equals(webViewType)) {
      subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW;

      // The payload arrives percent-encoded and must be decoded before JSON parsing. A parse
      // failure is only logged, so url and title then stay null.
      String decodeString = Uri.decode(callbackResult);

      try {
        JSONObject jsonObject = new JSONObject(decodeString);

        // Each key is optional; a missing key leaves its field null rather than failing the whole
        // parse.
        if(jsonObject.has("url")) {
          accountUrl = jsonObject.getString("url");
        }

        if(jsonObject.has("title")) {
          accountTitle = jsonObject.getString("title");
        }

      } catch (Exception e) {
        SSOLog.warn(SSOLog.getTag(), e.getMessage());
      }

    } else if ("closeWebview".equals(webViewType)) {
      subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_WEBVIEW;

    } else {
      // Any other command leaves subWebViewType null, so getWebViewType returns null for it.
      SSOLog.debug(SSOLog.getTag(), "not support webViewType");
    }
  }

  //==============================
  //    COMMON METHODS
  //==============================
  @Override
  public SUB_WEBVIEW_TYPE getWebViewType() {
    return subWebViewType;
  }

  @Override
  public boolean shouldWebViewCallback() {
    return false;
  }

  @Override
  public String getCallbackResult() {
    return null;
  }

  @Override
  public boolean getIsSuccess() {

    return false;
  }

  //==============================
  //    Open SubWebview METHODS
  //==============================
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
    return new String[0];
  }

}
