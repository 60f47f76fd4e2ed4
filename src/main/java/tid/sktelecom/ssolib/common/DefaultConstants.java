/*
 * Holds SDK-wide settings (version, permission prefix, host override, timeout, debug flag), fixed
 * code tables, and the enum of web-view callback events. getHostUrl returns customHostUrl when it
 * is set and the built-in host otherwise, logging the choice on each call. The settings are public
 * and non-final, so any code can change them and every later reader sees the new value.
 */
package tid.sktelecom.ssolib.common;

/**
 * SDK에서 사용하는 기본 상수입니다.
 */
public class DefaultConstants {

    public static String sdkVersion = "1.1.50532";
    public static String permissionPrefix = "_SSOPER_";
    /**
     * 설정된 경우 기본 Host URL 대신 사용되는 Host URL입니다.
     */
    public static String customHostUrl = null;
    /**
     * SSOWebView doubles this for its read-timeout task, so 15000 gives 30000 ms.
     */
    public static int timeoutMillis = 15000;
    public static boolean debugEnabled = false;

    public static String getHostUrl() {
        // Only null falls back; an empty override is returned as is.
        if (customHostUrl == null) {
            SSOLog.log("current host url : https://auth.tid.example");
            return "https://auth.tid.example";
        } else {
            SSOLog.log("current host url : " + customHostUrl);
            return customHostUrl;
        }
    }

    public static final String[] prodCodes = {
            "5301"
    };
    public static final String[] devCodes = {
            "3301"
    };
    public static final String[] fallbackCodes = {
            null
    };

    /**
     * WebView에서 메인 WebView 적용시 OnResult Callback 결과 처리를 위한 Key Value 입니다.
     */
    public enum WebViewProcessType {
        WEBVIEW_MAIN_PROCSS,
        WEBVIEW_MAIN_LOGIN_RESULT,
        WEBVIEW_MAIN_CLOSE,
        WEBVIEW_MAIN_CONNECTION_ERROR,
        WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT,
        WEBVIEW_MAIN_SSL_VERIFY_FAIL,
        WEBVIEW_DIALOG_POPUP_OPEN,
        WEBVIEW_POPUP_OPEN,
        WEBVIEW_POPUP_CLOSE,
        WEBVIEW_POPUP_RESULT,
        WEBVIEW_REQUEST_PERSON_INFO,
        WEBVIEW_OPEN_TASK,
    }
}
