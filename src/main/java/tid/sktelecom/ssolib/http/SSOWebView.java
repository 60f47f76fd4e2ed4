/*
 * A WebView that clears history, form data and cache when created, turns caching off, tags the
 * user agent and installs the SDK's web and chrome clients. A callback bound through setCallback
 * or bindCallback is exposed to page script as the AndroidAppSSO object, through a
 * WebViewInterface adapter that forwards each event to it. Binding can also start a timer that
 * reports a connection error and stops loading when it fires. Every constructor goes through
 * initWebView, and only the callback-taking one binds during construction. The other constructors
 * need setCallback before page script can reach the bridge.
 */
package tid.sktelecom.ssolib.http;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import com.skplanet.fido.uaf.tidclient.util.FidoJavascriptHelper;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SSOLog;

/**
 * 웹뷰 생성에 필요한 웹뷰 환경을 설정하기 위한 SSOWebView 입니다.
 */
public class SSOWebView extends WebView {

    /**
     * 웹뷰에서 콜백 요청을 처리하는 OnResultCallback입니다.
     */
    public interface OnResultCallback {
        /**
         * Each overload mirrors a WebViewInterface event; the String-returning one answers a
         * script call that expects a value.
         */
        void onResult(DefaultConstants.WebViewProcessType type, String message);
        String onResult(DefaultConstants.WebViewProcessType type);
        void onResult(DefaultConstants.WebViewProcessType type, String arg1, String arg2);
        /**
         * Used only by the timeout task in this class.
         */
        void onError(DefaultConstants.WebViewProcessType type, Throwable throwable, String message);
    }

    protected ProgressBar progressBar = null;
    protected Handler timeoutHandler;
    protected Runnable timeoutTask;
    /**
     * The timeout task reads this field when it fires, not when it was posted.
     */
    protected OnResultCallback callback;

    private void initWebView(Context ctx, final OnResultCallback callback) {
        // An exception in any setup step is logged and skips the remaining settings, but the
        // clients below are still installed.
        try {
            clearHistory();
            clearFormData();
            clearCache(true);
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getSettings().setSaveFormData(false);
            String userAgent = getSettings().getUserAgentString();
            // Appends a fixed marker to the platform's user agent.
            userAgent += ";RpClient_aos";
            getSettings().setUserAgentString(userAgent);
            WebViewDatabase webViewDB = WebViewDatabase.getInstance(ctx);
            webViewDB.clearFormData();
            CookieManager.getInstance().setAcceptCookie(true);
            // Blocks insecure subresources on secure pages, while third-party cookies are accepted
            // for this view.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            // TEXT SIZE 설정
            WebSettings settings = getSettings();
            // 100 keeps page text at its designed size whatever the system font scale.
            settings.setTextZoom(100);
        }catch(Exception e){
            SSOLog.log(e.getMessage());
        }
        setWebViewClient(new SSOWebViewClient());
        setWebChromeClient(new SSOWebChromeClient(ctx));
        // A null callback skips binding, so neither the bridge nor the timer is set up.
        if(callback!=null) setCallback(callback);
    }


    public SSOWebView(Context context) {
        super(context);
        initWebView(context, null);
    }

    public SSOWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context, null);
    }

    public SSOWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SSOWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView(context, null);
    }

    public SSOWebView(Context context, final OnResultCallback callback) {
        super(context);
        initWebView(context, callback);
    }

    public void setCallback(final OnResultCallback callback) {
        // Always starts the timeout timer.
        bindCallback(callback, true);
    }

    public void setFIDOJavascript(Activity activity){
        FidoJavascriptHelper javascriptInterface = new FidoJavascriptHelper(this);
        // Exposes the helper's object to page script under the name rpclient.
        addJavascriptInterface(javascriptInterface.createJavascriptInterface(activity), "rpclient");
    }

    /**
     * 웹뷰에서 사용할 ProgressBar를 설정하는 메서드입니다.
     * @param progressBar 설정할 ProgressBar
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * With shouldSetTimeoutHandler false the bridge is bound without a timer. new Handler() uses
     * the calling thread's Looper, so this must run on a thread that has one, such as the main
     * thread.
     */
    public void bindCallback(final OnResultCallback callback, boolean shouldSetTimeoutHandler){
        this.callback = callback;
        if(shouldSetTimeoutHandler) {
            this.timeoutHandler = new Handler();
            this.timeoutTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        SSOLog.log("read timeout");
                        // Reads the current field, so a callback bound again before the timer
                        // fires gets the error.
                        if(SSOWebView.this.callback!=null)
                            SSOWebView.this.callback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR, new Exception("SSOWebView read timeout"), null);
                        stopLoading();
                    }catch(Exception e){
                        SSOLog.logError(e.getMessage());
                    }
                }
            };
            // E.g. 15000 × 2 fires 30000 ms after binding, whatever the page's progress.
            this.timeoutHandler.postDelayed(this.timeoutTask, DefaultConstants.timeoutMillis * 2);
        }

        // javascript 사용을 허용
        getSettings().setJavaScriptEnabled(true);
        // The adapter forwards to the callback passed in here, not to the field. onError is not
        // forwarded because the bridge has no error calls.
        WebViewInterface webInterface = new WebViewInterface(new WebViewInterface.OnResultFromServer() {
            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String message) {
                callback.onResult(type, message);
            }
            @Override
            public String onResult(DefaultConstants.WebViewProcessType type) {
                return callback.onResult(type);
            }

            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String arg1, String arg2) {
                callback.onResult(type, arg1, arg2);
            }
        });
        // Page script calls the methods below through this name.
        addJavascriptInterface(webInterface, "AndroidAppSSO");
    }
}
