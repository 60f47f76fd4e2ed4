/*
 * Runs the sign-in screen of the SSO library in one of two modes chosen by the integer "layout"
 * intent extra: a native list built from stored login tokens, or a main webview with a sub webview
 * laid over it for popups. In list mode, showAccountList draws rows through addAccountRows, and
 * each tap, logout or button sets resultCode and callResult and then finishes through
 * cleanupAndFinish. In webview mode, SslCheckTask checks the host's certificate off the UI thread
 * before loadWebView wires the callbacks of both webviews; those callbacks open or close popups,
 * look up device accounts, start FIDO setup or end the flow. Both modes share resultCode,
 * callResult, resultSet and errorType. onDestroy reads them once and reports to the listener
 * captured in onCreate, so every exit path must set them before finishing.
 */
package tid.sktelecom.ssolib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.skplanet.fido.uaf.tidclient.RpClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import tid.sktelecom.ssolib.common.AppUtils;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.LoadingDialog;
import tid.sktelecom.ssolib.common.PopupDialog;
import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.http.SSOWebView;
import tid.sktelecom.ssolib.manager.CustomTrustManager;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.model.WebViewDefault;
import tid.sktelecom.ssolib.model.WebViewSocialLogin;
import tid.sktelecom.ssolib.model.WebViewType;
import tid.sktelecom.ssolib.preference.PrefHelper;

public class SSOActivity extends Activity {

    /**
     * Title text above the sub webview; loadWebView looks it up, and WebViewUpdater rewrites it
     * with each popup's title when it opens the sub layout.
     */
    private TextView subWebViewTitle;

    /**
     * showAccountList sets realNameType from the isRealName flag, so only the first two values are
     * chosen in this code; the value then decides which bottom notes appear and which tokens
     * qualify as merge targets.
     */
    private enum RealNameType {
        REAL_NAME_SERVICE
        , NON_REAL_NAME_SERVICE
        , MERGE_LOGIN
        , ACCOUNT_MANAGE
        , NONE
    }

    /**
     * The values match the integer "layout" extra read in onCreate: 0 shows the native account
     * list and 1 the webview flow. Any other value leaves layoutType null, and the activity
     * finishes.
     */
    public enum LayoutType {
        SELECT_ACCOUNT(0) // 계정선택
        , WEBVIEW(1)        // WEBVIEW
        ;
        private int layoutType;

        LayoutType(int type) {
            this.layoutType = type;
        }
        public int getValue() {
            return layoutType;
        }
    }

    /**
     * Static, so it is shared by every instance. The loading dialog's cancel listener sets it, and
     * each showAccountList call resets it; both logout callbacks skip their token removal and UI
     * updates while it is true.
     */
    static private boolean cancelled;

    private LoadingDialog progressDialog;
    /**
     * Holds the last Timer made by lookupAccountAndSchedule; onDestroy cancels it so that a
     * pending AccountLookupTask that has not run yet is dropped.
     */
    private Timer timer;

    /**
     * The last request routed through handleWebViewCall, kept so that AccountLookupTask can post
     * it later when a NAVER_ACCOUNT lookup finds no account.
     */
    private WebViewType currentWebViewType;
    /**
     * The kind of device account the current lookup targets. The main webview's account request
     * sets GOOGLE_ACCOUNT, and a popup whose shouldWebViewCallback is true sets NAVER_ACCOUNT;
     * onActivityResult and onRequestPermissionsResult branch on it.
     */
    private AccountType accountType;
    RelativeLayout mainWebViewLayout;
    RelativeLayout subWebViewLayout;

    // file chooser result handling
    public static int fileChooserRequestCode = 23456;
    /**
     * The pending file chooser answer. onActivityResult hands it the parsed URIs on RESULT_OK or
     * null otherwise, then clears it, so each callback gets exactly one answer.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Pairs the short name passed to the page's setGoogleAccountInfo with the Android account type
     * string used to filter the device's accounts.
     */
    private enum AccountType {
        GOOGLE_ACCOUNT("google", "com.google")
        , NAVER_ACCOUNT("naver", "com.nhn.android.naveraccount")
        ;

        private String accountName;
        private String accountType;

        AccountType(String accountName, String accountType) {
            this.accountName = accountName;
            this.accountType = accountType;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getAccountType() {
            return accountType;
        }
    }


    /**
     * Runs the sub webview update on the UI thread.
     */
    private void postWebViewUpdate(WebViewType webViewType) {
        // Callers include AccountLookupTask on its Timer thread as well as the webview callbacks,
        // so WebViewUpdater's view changes always run on the UI thread, whichever thread calls
        // this.
        runOnUiThread(new WebViewUpdater(webViewType));
    }

    /**
     * The outcome code that onDestroy reports. Values assigned here are OK, FAIL, CANCEL,
     * SSL_VERIFY_FAIL, SELECTID, NEWID, ID_PW_LOGIN, CHANNEL_ID_LOGIN and NO TOKENS; a null or
     * empty value is turned into CANCEL at destroy time.
     */
    private String resultCode;
    /**
     * The payload paired with resultCode: the decoded login result, a selected login id, or a
     * short error text for SSL and connection failures.
     */
    private String callResult;
    /**
     * Must be true for onDestroy to report any code other than CANCEL; markResultSet sets it right
     * before each deliberate finish.
     */
    private boolean resultSet = false;
    /**
     * Guards the one-time text formatting and button binding in showAccountList. That method runs
     * again on every resume and after each logout, so without the guard the placeholders would be
     * formatted twice.
     */
    private boolean initialized = false;

    /**
     * Captured from SSOInterface.resultListener in onCreate. onDestroy reports to this reference,
     * so a later change to the static listener does not affect this activity.
     */
    private SSOInterface.ResultListener callback = null;

    private LayoutType layoutType;

    /**
     * The running certificate check. cleanupAndFinish and onDestroy cancel and clear it, so a late
     * result cannot load webviews into a finishing activity.
     */
    SslCheckTask sslCheckTask;
    /**
     * Passed to callback.onError when resultCode is FAIL or SSL_VERIFY_FAIL. If it is still null
     * at that point, onDestroy calls neither callback method for that outcome.
     */
    private ErrorType errorType;

    /**
     * The random request code of the latest account chooser; onActivityResult compares against it
     * to tell the chooser's reply apart from the file chooser's.
     */
    private int accountRequestCode;
    private int accountRowCount = 0;

    private SSOWebView mainWebView = null;
    private SSOWebView subWebView = null;

    private Intent intent = null;
    private Context context;
    private PopupDialog dialog;

    /**
     * The login id of the row whose logout icon was tapped last; okListener logs this id out once
     * the confirm dialog is accepted.
     */
    private String selectedLoginId;

    /**
     * When this equals a token's login id, that token's row shows the string_tmapid description
     * instead of the real-name text.
     */
    private String tmapId;
    /**
     * These come from the channel link extras. A non-null linkChannelId switches showAccountList
     * to the channel screen and replaces the isRealName extra with linkIsRealName.
     */
    private String linkChannelName;
    private String linkChannelId;
    private boolean linkIsRealName;

    ArrayList<SSOToken> tokens;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean hasAccountInfo = false;

        // The account chooser and the file chooser both return here and are told apart only by
        // their request codes.
        if (requestCode == accountRequestCode) {
            String accountName = null;
            String accountType = "";

            // A non-null result carries the chosen account. A null result with RESULT_CANCELED
            // during a NAVER_ACCOUNT lookup instead sends closeWebview through handleWebViewCall,
            // ending the popup flow.
            if (data != null) {
                Bundle bundle = data.getExtras();
                accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                accountType = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                SSOLog.debugWithTag(SSOLog.getTag(), "Account Name: " + accountName + ", Account Type:" + accountType);
                if (!TextUtils.isEmpty(accountName)) {
                    hasAccountInfo = true;
                }
            } else if (resultCode == RESULT_CANCELED && this.accountType == AccountType.NAVER_ACCOUNT) {
                this.handleWebViewCall("closeWebview", "closeWebview");
                return;
            }

            // Account info is sent only when a key is stored under PREF_RSA_KID. That value with
            // the suffix TID appended is passed through AppUtils.encodeKey and given to the page's
            // setGoogleAccountInfo, together with the name and a type.
            if (hasAccountInfo) {
                PrefHelper pref = new PrefHelper(context);
                String savedKid = pref.getString("PREF_RSA_KID", "");
                if (!TextUtils.isEmpty(savedKid)) {
                    savedKid += "TID";
                    savedKid = AppUtils.encodeKey(savedKid);
                    // The type comes from the chooser's answer, not from this.accountType: the
                    // naver account type maps to naver, and any other type, including null, maps
                    // to google.
                    String type = "com.nhn.android.naveraccount".equals(accountType) ? "naver" : "google";
                    // escapeJs keeps a quote or backslash in the account name from ending the
                    // single-quoted script argument early.
                    this.mainWebView.loadUrl("javascript:setGoogleAccountInfo('" + escapeJs(accountName) + "', '" + type + "', '" + savedKid + "');");
                }
            }
        } else if (requestCode == fileChooserRequestCode) {
            // Any result other than RESULT_OK, including a cancel, answers the callback with null
            // so the page's file input is not left waiting.
            if (resultCode == RESULT_OK) {
                if (this.filePathCallback != null) {
                    Uri[] res = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    this.filePathCallback.onReceiveValue(res);
                    this.filePathCallback = null;
                }
            } else {
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        try {
            // While the sub webview is showing, back sends the same closeWebview call as the close
            // icon, and the activity stays open.
            if (this.subWebView != null && this.subWebViewLayout.getVisibility() == View.VISIBLE) {

                this.handleWebViewCall("closeWebview", "closeWebview");
                return;
            }

            // Otherwise the page handles back through its historyBack function, so the activity is
            // not finished here. Only without a main webview, as in the account-list layout, does
            // back reach the default handling and finish.
            if (this.mainWebView != null) {
                this.mainWebView.loadUrl("javascript:historyBack()");
                return;
            }

            super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new configuration; no views are rebuilt and no state is reset here.
        super.onConfigurationChanged(newConfig);
        SSOLog.debug(">>>>>>> Activity onConfigurationChanged <<<<<<<");

        if (newConfig != null) {
            SSOLog.debug(newConfig.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSOLog.debug(">>>>>>> Activity onCreate <<<<<<<");
        setContentView(R.layout.ssolib_activity_sso);

        // The listener reference is copied once here, before any dialog or task can finish the
        // activity and lead to onDestroy.
        context = this;
        this.callback = SSOInterface.resultListener;
        if(progressDialog == null) {
            progressDialog = new LoadingDialog(context);
            // Cancelling the loading dialog also cancels the SSOInterface work and raises the
            // static cancelled flag. In the webview layout it finishes the activity without
            // setting a code, so onDestroy reports CANCEL unless a code was already set.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.hideLoading();
                            SSOInterface.cancel();
                            cancelled = true;

                            // inner webview progress, finish webview activity
                            if (layoutType == LayoutType.WEBVIEW) {
                                cleanupAndFinish();
                            }
                        }
                    } catch (Exception e) {
                        SSOLog.debug("BadToken ,e=" + e.getMessage());
                    }
                }
            });
        }

        this.intent = getIntent();
        if (intent != null) {

            tmapId = intent.getStringExtra("tmapID");
            linkChannelName = intent.getStringExtra("linkChannelName");
            linkChannelId = intent.getStringExtra("linkChannelID");
            linkIsRealName = intent.getBooleanExtra("linkIsRealName", false);

            // The default of -1 matches neither LayoutType value, so a missing extra takes the
            // final else branch and the activity finishes.
            int type = intent.getIntExtra("layout", -1);
            if (type == LayoutType.SELECT_ACCOUNT.getValue()) {
                this.layoutType = LayoutType.SELECT_ACCOUNT;
            } else if (type == LayoutType.WEBVIEW.getValue()){
                this.layoutType = LayoutType.WEBVIEW;
            }

            if (layoutType == LayoutType.SELECT_ACCOUNT) {
                ((ImageView) findViewById(R.id.ssolib_imageview_navi)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SSOActivity.this.resultCode = "CANCEL";
                        markResultSet();
                        cleanupAndFinish();
                    }
                });

                // onResume calls showAccountList as well, so the list is built here and built
                // again on the first resume. The rebuild removes the old rows first, so nothing is
                // duplicated.
                showAccountList();
            } else if (layoutType == LayoutType.WEBVIEW) {

                try {
                    if (progressDialog != null) {
                        progressDialog.showWithStyle(-1);
                    }
                } catch (Exception e) {
                    SSOLog.debug("BadToken ,e=" + e.getMessage());
                }

                // The host, path and query are handed to SslCheckTask. Only when its check passes
                // does loadWebView set up the webviews and load host plus path with the query
                // appended.
                String[] taskParams = new String[3];
                taskParams[0] = DefaultConstants.getHostUrl();
                taskParams[1] = intent.getStringExtra("url");
                taskParams[2] = intent.getStringExtra("parameter");
                sslCheckTask = new SslCheckTask();
                sslCheckTask.execute(taskParams);
                // Android O, AutofillManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }
            } else {
                // A layout value that matches neither mode finishes at once; onDestroy then
                // reports CANCEL.
                this.cleanupAndFinish();
            }
        } else {
            this.cleanupAndFinish();
        }
    }

    @Override
    protected void onDestroy() {

        try {
            if (progressDialog != null) {
                progressDialog.hideLoading();
                progressDialog = null;
            }
        } catch (Exception e) {
            SSOLog.debug("BadToken ,e=" + e.getMessage());
        }

        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            SSOLog.debug("BadToken ,e=" + e.getMessage());
        }


        // cancel(true) keeps an unfinished check from reaching onPostExecute and loading webviews
        // into a destroyed activity.
        if (sslCheckTask != null) {
            sslCheckTask.cancel(true);
            sslCheckTask = null;
        }
        if (mainWebView != null) {
            mainWebView = null;
        }
        if (subWebView != null) {
            subWebView = null;
        }
        // The reporting rules: CANCEL, which is also used for a missing code, goes to onResult
        // with whatever callResult holds, whenever a listener exists. Any other code is reported
        // only if resultSet is true: FAIL and SSL_VERIFY_FAIL through onError, the rest through
        // onResult.
        if (this.resultCode == null || "".equals(this.resultCode)) {
            this.resultCode = "CANCEL";
        }

        SSOLog.debug("mResultCode=" + this.resultCode + ", callResult=" + this.callResult);

        if ("CANCEL".equals(this.resultCode)) {
            if (this.callback != null) {
                this.callback.onResult("CANCEL", this.callResult);
            }
        } else if (this.resultSet) {
            if (this.callback != null) {
                if ("SSL_VERIFY_FAIL".equals(this.resultCode) || "FAIL".equals(this.resultCode)) {
                    if (this.errorType != null) {
                        this.callback.onError(this.errorType);
                    }
                } else {
                    this.callback.onResult(this.resultCode, this.callResult);
                }
            }
        }


        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();

        SSOLog.debug(">>>>>>> Activity onDestroy <<<<<<<");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key press, not only back, marks the outcome as CANCEL before the default handling
        // runs. A later path that calls markResultSet overwrites it with its own code.
        this.resultCode = "CANCEL";

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the random code from requestAccountPermission is handled here; other permission
            // results pass through untouched.
            if (requestCode == permissionRequestCode) {
                // An empty result, as when the request is interrupted, or one whose lengths do not
                // match is ignored, and the page gets no answer.
                if (grantResults.length <= 0 || (grantResults.length != permissions.length)) {
                    SSOLog.debugWithTag(SSOLog.getTag(), "onRequestPermissionsResult is not valid.");
                    return;
                }

                for (int i = 0; i < grantResults.length; i++) {
                    if (Manifest.permission.GET_ACCOUNTS.equalsIgnoreCase(permissions[i])) {
                        SSOLog.debugWithTag(SSOLog.getTag(), "Get permission : " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
                        // A grant continues to the account chooser. A denial closes the popup flow
                        // for NAVER_ACCOUNT and sends nothing for a GOOGLE_ACCOUNT request.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            startAccountChooser();
                        } else {
                            if (accountType == AccountType.NAVER_ACCOUNT) {
                                handleWebViewCall("closeWebview", "closeWebview");
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            SSOLog.errorWithTag(SSOLog.getTag(), e.toString());
        }
    }

    @Override
    protected void onResume() {

        // Rebuilds the list on every resume, so tokens added or removed while the activity was in
        // the background are shown.
        if (this.layoutType == LayoutType.SELECT_ACCOUNT) {
            SSOLog.debug("onResume");
            showAccountList();
        }

        super.onResume();
    }

    private void startAccountChooser() {
        SSOLog.debugWithTag(SSOLog.getTag(), "chooseAccountIntent API version : " + Build.VERSION.SDK_INT);
        // On API 26 and above, the system chooser, limited to the one account type, returns the
        // pick through onActivityResult. Older versions scan AccountManager directly and answer
        // through a timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Random random = new Random(System.currentTimeMillis());
            // nextInt(0x8000) yields 0 to 32767, so the code runs from 1 to 32768 and is never
            // zero.
            accountRequestCode = (random.nextInt(0x8000) + 1);
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{accountType.getAccountType()}, null, null, null, null), accountRequestCode);
        } else {
            lookupAccountAndSchedule();
        }
    }

    private void loadAccountList() {
        SSOLog.debugWithTag(SSOLog.getTag(), "loadAccountList");
        // GET_ACCOUNTS must be granted first. If it is missing, the permission result resumes this
        // flow in onRequestPermissionsResult instead of continuing here.
        if (!this.hasAccountPermission()) {
            requestAccountPermission();
            return;
        }

        startAccountChooser();
    }

    private boolean hasAccountPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    private int permissionRequestCode = 0;

    private void requestAccountPermission() {
        SSOLog.debugWithTag(SSOLog.getTag(), "requestPermission");
        Random random = new Random(System.currentTimeMillis());

        // nextInt(0x7FFF) plus one gives a code from 1 to 32767, stored so that
        // onRequestPermissionsResult can match it.
        permissionRequestCode = (random.nextInt(0x7FFF) + 1);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, permissionRequestCode);
    }

    private void lookupAccountAndSchedule() {
        String accountName = null;

        // Takes the name of the first device account whose type equals accountType's. If nothing
        // matches or the lookup throws, accountName stays null and AccountLookupTask takes its
        // no-account branch.
        try {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccounts();

            SSOLog.debugWithTag(SSOLog.getTag(), ">>>>> accounts length:" + accounts.length);

            for(Account account : accounts) {
                SSOLog.debugWithTag(SSOLog.getTag(), "name:" + account.name + ", type:" + account.type);
                if(accountType.getAccountType().equals(account.type)) {
                    accountName = account.name;
                    break;
                }
            }
        } catch (Exception e) {
            SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
        }

        // Nothing is scheduled without a main webview. NAVER_ACCOUNT lookups run after 300 ms and
        // others right away, on a new Timer thread; AccountLookupTask moves its page call back to
        // the UI thread itself.
        if (mainWebView != null) {
            long delay = 0;
            if (this.accountType == AccountType.NAVER_ACCOUNT) {
                delay = 300;
            }

            timer = new Timer();
            timer.schedule(new AccountLookupTask(accountName), delay);
        }
    }

    /**
     * Bound once from showAccountList. The ID and password button, the other-id text and the
     * channel button each set their own result code, mark it set and finish; the guide icon only
     * opens a one-button popup that cancelListener dismisses.
     */
    private void bindButtons() {
        // ID + PW로 로그인 버튼
        ((Button) findViewById(R.id.ssolib_sso_login_btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SSOActivity.this.resultCode = "ID_PW_LOGIN";
                markResultSet();
                cleanupAndFinish();
            }
        });

        // 다른 아이디로 로그인 버튼
        this.findViewById(R.id.ssolib_textview_other_id_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SSOActivity.this.resultCode = "NEWID";
                markResultSet();
                cleanupAndFinish();
            }
        });


        // 로그인 가이드 버튼
        this.findViewById(R.id.ssolib_imageview_login_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog = new PopupDialog(v.getContext(), PopupDialog.TYPE_ONE_BUTTON, SSOActivity.this.getString(R.string.ssolib_string_popup_title_1), SSOActivity.this.getString(R.string.ssolib_string_popup_description_1), SSOActivity.this.getString(R.string.ssolib_string_button_ok), cancelListener);
                    dialog.show();
                } catch (Exception e) {
                    SSOLog.debug("BadToken ,e=" + e.getMessage());
                }
            }
        });

        // 채널 연동 계정 로그인
        this.findViewById(R.id.ssolib_btn_channel_id_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SSOActivity.this.resultCode = "CHANNEL_ID_LOGIN";
                markResultSet();
                cleanupAndFinish();
            }
        });
    }

    private void clearPending() {
    }

    /**
     * The shared exit path: it dismisses any popup, cancels the certificate check and finishes.
     * Reporting happens later in onDestroy, so resultCode and resultSet must be set before this is
     * called.
     */
    private void cleanupAndFinish() {

        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            SSOLog.debug("BadToken ,e=" + e.getMessage());
        }

        if (sslCheckTask != null) {
            sslCheckTask.cancel(true);
            sslCheckTask = null;
        }

        finish();
    }

    private void showAccountList() {
        String mergeLoginId = intent.getStringExtra("mergeLoginID");
        boolean isRealName = intent.getBooleanExtra("isRealName", false);
        boolean isIdPwLogin = intent.getBooleanExtra("isIdPwLogin", false);
        boolean isChannelLogin = intent.getBooleanExtra("isChannelLogin", false);
        String visibleType = intent.getStringExtra("visibleType");
        String appName = intent.getStringExtra("app_name");

        // DB에서 로그인 토큰 내용을 읽어온다.
        tokens = SSOInterface.getDBHandler(this.context).getTokens();
        SSOLog.debug("SELECT ACCOUNT from DB token count=" + this.tokens.size());

        int idCount1 = 0;
        int idCount2 = 0;

        accountRowCount = 0;
        cancelled = false;

        // DB에 tid가 하나도 없을 경우
        if (tokens.size() == 0) {
            resultCode = "NO TOKENS";
            markResultSet();
            this.cleanupAndFinish();
            return;
        }

        // 화면 전부 초기화
        ViewGroup layout = (LinearLayout) findViewById(R.id.ssolib_layout_account_list_body);
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }

        // Every optional section is reset to its default visibility here, so the branches below
        // only switch on what the current mode needs.
        this.findViewById(R.id.ssolib_layout_login).setVisibility(View.VISIBLE);
        this.findViewById(R.id.ssolib_layout_channel_info_login).setVisibility(View.GONE);

        this.findViewById(R.id.ssolib_layout_bottom_desc_1).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_top_desc_account_manage).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_cancel_next).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_top_desc_merge).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_other_id_login).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_top_desc_real_name_service).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_bottom_desc_2).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_channel_id_login).setVisibility(View.GONE);
        this.findViewById(R.id.ssolib_layout_top_desc_non_real_name_service).setVisibility(View.GONE);

        RelativeLayout realNameLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_sso_login);

        // A missing or empty visibleType defaults to S1. When both token kinds exist on a
        // real-name service, S1 lists only real-name tokens.
        if (visibleType == null || "".equalsIgnoreCase(visibleType)) {
            visibleType = "S1";
        }

        ArrayList<SSOToken> mergeLoginList = new ArrayList<SSOToken>();
        ArrayList<SSOToken> tokenList = new ArrayList<SSOToken>();

        // 1. realId = Y 인것 개수파악.
        for (int i = 0; i < this.tokens.size(); i++) {
            if ("Y".equalsIgnoreCase(this.tokens.get(i).getRealYN())) {
                idCount1++;
            } else {
                idCount2++;
            }

            if (mergeLoginId != null && mergeLoginId.equals(this.tokens.get(i).getLoginID())) {
                mergeLoginList.add(this.tokens.get(i));
            } else {
                tokenList.add(this.tokens.get(i));
            }
        }

        // A channel link overrides the isRealName extra with linkIsRealName, for the header and
        // for row selection alike.
        if (this.linkChannelId != null) {
            isRealName = this.linkIsRealName;
        }

        RealNameType realNameType;
        realNameType = isRealName ? RealNameType.REAL_NAME_SERVICE : RealNameType.NON_REAL_NAME_SERVICE;

        // 계정 관리 화면.
        if (isIdPwLogin) {
            this.findViewById(R.id.ssolib_layout_top_desc_account_manage).setVisibility(View.VISIBLE);
            this.findViewById(R.id.ssolib_layout_cancel_next).setVisibility(View.VISIBLE);
        } else if (mergeLoginId != null) {
            // 계정 합치기
            this.findViewById(R.id.ssolib_layout_top_desc_merge).setVisibility(View.VISIBLE);
        } else if (this.linkChannelId != null) {
            this.findViewById(R.id.ssolib_layout_login).setVisibility(View.GONE);
            this.findViewById(R.id.ssolib_layout_channel_info_login).setVisibility(View.VISIBLE);

            // 채널 연동 로그인
            TextView tv1 = (TextView) this.findViewById(R.id.ssolib_textview_link_channel_name);
            TextView tv2 = (TextView) this.findViewById(R.id.ssolib_textview_login_description_8);
            String message1 = tv1.getText().toString();
            String message2 = tv2.getText().toString();

            if (!TextUtils.isEmpty(this.linkChannelName)) {
                // The channel name is cut to two lengths. A 20-character name becomes its first 17
                // characters plus ... in description 8, and its first 13 characters plus ... in
                // the title; names within a limit are used unchanged.
                String shortName = this.linkChannelName.length() > 17 ? this.linkChannelName.substring(0, 17) + "..." : this.linkChannelName;
                String name = this.linkChannelName.length() > 13 ? this.linkChannelName.substring(0, 13) + "..." : this.linkChannelName;

                tv1.setText(String.format(message1, name));
                tv2.setText(String.format(message2, shortName));
            } else {
                tv1.setText(String.format(message1, getString(R.string.ssolib_alternative_channel_name)));
                tv2.setText(String.format(message2, getString(R.string.ssolib_alternative_channel_name)));
            }

        } else if (isRealName) {
            // 실명 서비스
            this.findViewById(R.id.ssolib_layout_top_desc_real_name_service).setVisibility(View.VISIBLE);

        } else if (!isRealName) {
            // 비실명 서비스
            this.findViewById(R.id.ssolib_layout_top_desc_non_real_name_service).setVisibility(View.VISIBLE);
        }

        // The bottom notes and extra buttons are skipped on the account management screen.
        if (!isIdPwLogin) {
            // 실명서비스
            if (realNameType == RealNameType.REAL_NAME_SERVICE) {
                // 보이는 내용
                if (idCount1 == 0) {
                    this.findViewById(R.id.ssolib_layout_bottom_desc_1).setVisibility(View.VISIBLE);
                }

                if (mergeLoginId == null) {
                    this.findViewById(R.id.ssolib_layout_bottom_desc_2).setVisibility(View.VISIBLE);
                }

                this.findViewById(R.id.ssolib_layout_other_id_login).setVisibility(View.VISIBLE);

            } else {
                // 비실명서비스

                // 보여지는 내용
                LinearLayout linearlayout = (LinearLayout) this.findViewById(R.id.ssolib_layout_other_id_login);
                linearlayout.setOrientation(LinearLayout.HORIZONTAL);
                linearlayout.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams tmpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tmpParams.setMargins(0, (int) dpToPx(this, 29), 0, 0);
                linearlayout.setLayoutParams(tmpParams);
            }

            // The channel login button appears only when the isChannelLogin extra asks for it and
            // neither a merge nor a channel link is active.
            if (isChannelLogin && mergeLoginId == null && this.linkChannelId == null) {
                this.findViewById(R.id.ssolib_layout_channel_id_login).setVisibility(View.VISIBLE);
            }
        }

        // 계정 합치기 대상 계정 row 표현
        if (mergeLoginList.size() > 0) {
            if (realNameType == RealNameType.REAL_NAME_SERVICE) {
                this.addAccountRows(realNameType, mergeLoginList, true, "Y");
            } else {
                this.addAccountRows(realNameType, mergeLoginList, true, mergeLoginList.get(0).getRealYN());
            }
        }

        SSOLog.debug("SELECT ACCOUNT isRealName=" + isRealName + ", visiableType=" + visibleType);

        // 가능한 실명 / 비실명 조합
        if (isIdPwLogin) {
            if (idCount1 > 0) {
                this.addAccountRows(realNameType, tokenList, false, "Y");
            }

            if (idCount2 > 0) {
                this.addAccountRows(realNameType, tokenList, false, "N");
            }

        } else if (idCount1 == 0 || idCount2 == 0) {
            // 비실명 / 비실명
            // 실명 / 실명
            if (idCount1 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "Y");
            }

            if (idCount2 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "N");
            }
        } else if (isRealName && visibleType.equalsIgnoreCase("S2")) {
            if (idCount1 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "Y");
            }

            if (idCount2 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "N");
            }
        } else if (isRealName && visibleType.equalsIgnoreCase("S1")) {
            if (idCount1 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "Y");
            }
        } else if (!isRealName) {
            if (idCount1 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "Y");
            }

            if (idCount2 > 0) {
                this.addAccountRows(realNameType, tokenList, true, "N");
            }
        }

        // Runs only on the first build, because updateDescriptions formats placeholders in the
        // current text and a second pass would find them already filled.
        if (!initialized) {
            clearPending();
            updateDescriptions(appName, mergeLoginId);
            bindButtons();

            realNameLayout.setVisibility(View.VISIBLE);
            initialized = true;
        }
    }

    /**
     * Fills the %s placeholders of layout strings with appName and colours fixed substrings.
     * Description 2 is formatted first, and its formatted text is read back before colorizing,
     * because colorizeText replaces the text with a spannable copy.
     */
    private void updateDescriptions(String appName, String mergeLoginId) {
        TextView tv;
        String main;

        tv = (TextView) this.findViewById(R.id.ssolib_textview_login_description_3);
        main = tv.getText().toString();
        String sub = "T아이디 3개";
        // colorizeText colours only the first match; if the layout text lacks this substring, the
        // text stays uncoloured.
        this.colorizeText(tv, main, sub, 0xffed1f46);

        tv = (TextView) this.findViewById(R.id.ssolib_textview_login_description_2);
        main = tv.getText().toString();

        tv.setText(String.format(main, appName));
        main = tv.getText().toString();
        sub = "본인 확인으로";
        this.colorizeText(tv, main, sub, 0xffed1f46);

        tv = (TextView) this.findViewById(R.id.ssolib_btn_channel_id_login);
        main = tv.getText().toString();

        tv.setText(String.format(main, appName));


        // Description 4 belongs to the merge header and is filled only when a merge login id was
        // given.
        if (mergeLoginId != null) {
            tv = (TextView) this.findViewById(R.id.ssolib_textview_login_description_4);
            main = tv.getText().toString();
            tv.setText(String.format(main, appName));
        }
    }

    private void markResultSet() {
        resultSet = true;
    }

    /**
     * Applies one WebViewType on the UI thread. Open types load the popup URL into the sub webview
     * and show it over the main one; every other type blanks the sub webview, hides it and tells
     * the page through tidSDK.closeTask('popupWebview', ...).
     */
    private class WebViewUpdater implements Runnable {

        private WebViewType webViewType;

        public WebViewUpdater(WebViewType wType) {
            this.webViewType = wType;
        }

        /**
         * Sends a small object literal such as {success:true} or {success:false} to the page's
         * closeTask; it does nothing without a main webview.
         */
        private void notifyClosed(boolean success) {
            if ( mainWebView != null ) {
                StringBuffer sbResult = new StringBuffer();
                sbResult.append("{success:").append(success).append("}");
                String script = "javascript:tidSDK.closeTask('popupWebview', "+ sbResult.toString() +");";
                mainWebView.loadUrl(script);
            }
        }

        @Override
        public void run() {

            if (webViewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP
                    || webViewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW) {
                // 서브 웹뷰 오픈.
                try {
                    String url = webViewType.getAccountUrl();
                    String title = webViewType.getAccountTitle();

                    subWebView.loadUrl(url);

                    mainWebViewLayout.setVisibility(View.INVISIBLE);
                    subWebViewLayout.setVisibility(View.VISIBLE);
                    subWebViewTitle.setText(title);

                    // Fades the sub layout to full opacity over 300 ms. The CLOSE_SUB_CALLBACK
                    // path resets alpha to 0, so the next open fades in from transparent again.
                    subWebViewLayout.animate().alpha(1).setDuration(300).start();
                } catch (Exception e) {
                    SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
                }
            } else {
                // 서브 웹뷰 종료
                subWebView.loadUrl("about:blank");
                // 키보드 숨김
                hideKeyboard(context, mainWebViewLayout);
                // Callback closes leave the layout INVISIBLE at zero alpha; other closes use GONE
                // and do not reset alpha.
                if (webViewType.getWebViewType() == WebViewType.SUB_WEBVIEW_TYPE.CLOSE_SUB_CALLBACK) {
                    // subWebViewLayout invisible
                    subWebViewLayout.setAlpha(0);
                    subWebViewLayout.setVisibility(View.INVISIBLE);
                    mainWebViewLayout.setVisibility(View.VISIBLE);

                    // SOCIAL로그인 일때만 전달
                    if (webViewType instanceof WebViewSocialLogin) {
                        WebViewSocialLogin social = (WebViewSocialLogin) webViewType;
                        if (social.getIsSuccess()) {
                            // 아래 JSON String Data는 MainWebView로 전달됨.
                            mainWebView.loadUrl("javascript:tidSDK.closeTask('popupWebview', " + social.getCallbackResult() + ");");
                        } else {
                            // 실패 했을경우 성공 값만 넘김
                            notifyClosed(social.getIsSuccess());
                        }
                    } else {
                        // 성공, 실패 값만 넘김
                        notifyClosed(webViewType.getIsSuccess());
                    }
                } else {
                    // subWebViewLayout invisible
                    subWebViewLayout.setVisibility(View.GONE);
                    mainWebViewLayout.setVisibility(View.VISIBLE);
                    notifyClosed(webViewType.getIsSuccess());
                }
            }
            SSOLog.debugWithTag(SSOLog.getTag(), "SubWebViewThread done. webViewType:" + webViewType.getWebViewType());
        }

    }

    /**
     * WEBVIEW를 열어 TID와 통신한다.
     */
    private void loadWebView(final String strUrl, String strPostData) {
        String url = null;

        // The views are looked up here rather than in onCreate, so mainWebView and subWebView stay
        // null in the account-list layout; onBackPressed and lookupAccountAndSchedule rely on
        // that.
        mainWebViewLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_webview_main);
        subWebViewLayout = (RelativeLayout) findViewById(R.id.ssolib_layout_webview_sub);

        ProgressBar mainWebViewProgressBar = (ProgressBar) findViewById(R.id.ssolib_webview_main_progressbar);

       /*******************************************************************
         * Main WebView
         * *****************************************************************/
        mainWebView = (SSOWebView)findViewById(R.id.ssolib_webview_main);
        subWebView = (SSOWebView)findViewById(R.id.ssolib_webview_sub);

        // 프로그래스바 설정
        mainWebView.setProgressBar(mainWebViewProgressBar);
        // Sub WebView Title
        subWebViewTitle = (TextView) findViewById(R.id.ssolib_sub_webview_title);

        mainWebView.setFIDOJavascript(this);
        subWebView.setFIDOJavascript(this);

        // The main webview's callback decides the final outcome. Its result methods set resultCode
        // and callResult and usually finish; its error method only records what went wrong.
        mainWebView.setCallback(new SSOWebView.OnResultCallback() {
            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String result) {

                if (result != null) {
                    SSOLog.debug(result);
                }

                // Decoded text wrapped in braces after trimming counts as OK, so a JSON object
                // body gives OK and a plain error string gives FAIL. A missing listener or a null
                // result is FAIL as well.
                if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT) {
                    if (SSOActivity.this.callback != null && result != null) {

                        callResult = AppUtils.decodeResult(result);

                        if (callResult.trim().startsWith("{") && callResult.trim().endsWith("}")) {
                            resultCode = "OK";

                        } else {
                            resultCode = "FAIL";
                        }

                    } else {
                        resultCode = "FAIL";
                    }
                } else if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CLOSE) {
                    resultCode = "CANCEL";
                } else if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL) {
                    resultCode = "SSL_VERIFY_FAIL";
                    callResult = "SSL Verify failed";
                } else if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR) {
                    resultCode = "FAIL";
                    callResult = "Connection fail";
                } else {
                    resultCode = "FAIL";
                }
                // Every branch of this method marks the result set and finishes the activity.
                markResultSet();
                SSOActivity.this.cleanupAndFinish();
            }

            @Override
            public void onError(DefaultConstants.WebViewProcessType type, Throwable throwable, String failingUrl) {
                if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL) {
                    resultCode = "SSL_VERIFY_FAIL";
                    errorType = ErrorType.COMMON_ERROR_SSL_VERIFY_ERROR;
                } else {
                    resultCode = "FAIL";
                    errorType = ErrorType.COMMON_ERROR_NETWORK_ERROR;
                }


                errorType.setDetail(throwable, failingUrl);
            }

            @Override
            public String onResult(DefaultConstants.WebViewProcessType type) {
                if ( type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT ) {
                    SSOActivity.this.accountType = AccountType.GOOGLE_ACCOUNT;
                    SSOActivity.this.loadAccountList();
                    return "";
                }

                return null;
            }

            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String openUrl, String result) {
                // isFinish decides whether this call ends the activity. Sign-in and other-id
                // tasks, a null result and non-task types end it. Sign-out hands over to
                // internalSsoLogout, which finishes only when no tokens remain, and FIDO setup and
                // popup tasks keep the activity open.
                boolean isFinish = true;
                if (type == DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK) {
                    if(result != null) {
                        try {
                            // call by web
                            if ("ssoLogin_login".equals(openUrl)
                                    || "ssoLogin_logout".equals(openUrl)
                                    || "ssoLogin_otherTidLogin".equals(openUrl)) {
                                // The result is URL-decoded JSON; a userId field, when present,
                                // becomes callResult. A parse failure is logged and still ends
                                // with SELECTID.
                                String uri = Uri.decode(result);
                                try {
                                    JSONObject jsonObject = new JSONObject(uri);
                                    if (jsonObject.has("userId")) {
                                        SSOActivity.this.callResult = jsonObject.getString("userId");
                                    }
                                } catch (Exception e) {
                                    SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
                                }
                                SSOActivity.this.resultCode = "SELECTID";

                                // 앱 로그아웃을 요청하면 TID도 로그아웃 처리.
                                if ("ssoLogin_logout".equals(openUrl)) {
                                    isFinish = false;
                                    internalSsoLogout(SSOActivity.this.callResult);
                                } else if ("ssoLogin_otherTidLogin".equals(openUrl)) {
                                    SSOActivity.this.resultCode = "NEWID";
                                }
                            } else if ("initFido".equals(openUrl)) {
                                // Checks hostUrl, then rpClientID. It replies through
                                // closeTask('initFido', ...) with an error object naming the first
                                // missing field, or with success after RpClient is pointed at the
                                // host and initialized.
                                isFinish = false;
                                String uri = Uri.decode(result);
                                String strHost = null;
                                String strRpClientId = null;
                                try {
                                    JSONObject jsonObject = new JSONObject(uri);
                                    if (jsonObject.has("hostUrl")) {
                                        strHost = jsonObject.getString("hostUrl");
                                    }

                                    if (jsonObject.has("rpClientID")) {
                                        strRpClientId = jsonObject.getString("rpClientID");
                                    }

                                    StringBuffer sbResult = new StringBuffer();
                                    if (TextUtils.isEmpty(strHost)) {
                                        sbResult.append("{error:");
                                        sbResult.append("'undefined hostUrl'");
                                        sbResult.append("}");
                                    } else if (TextUtils.isEmpty(strRpClientId)) {
                                        sbResult.append("{error:");
                                        sbResult.append("'undefined rpClientID'");
                                        sbResult.append("}");
                                    } else {
                                        RpClient.setHost(strHost);
                                        RpClient.initialize(getBaseContext(), strRpClientId);
                                        sbResult.append("{success:").append(true).append("}");
                                    }

                                    // The reply is posted to the UI thread because WebView methods
                                    // must be called there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String script = ("javascript:tidSDK.closeTask('initFido', " + sbResult.toString() + ");");
                                            SSOLog.debugWithTag(SSOLog.getTag(), "initFido callback:" + script);
                                            mainWebView.loadUrl(script);
                                        }
                                    });

                                } catch (Exception e) {
                                    SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
                                }
                            } else {
                                // Any other task name goes to handleWebViewCall, which may look up
                                // a device account or open, close or update the sub webview.
                                isFinish = false;
                                handleWebViewCall(openUrl, result);
                            }
                        } catch ( Exception e ) {
                            SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
                        }
                    } else {
                        // 인증 결과 없는 경우
                        SSOActivity.this.resultCode = "CANCEL";
                    }
                } else {
                    // Any type other than an open task ends the flow as FAIL.
                    SSOActivity.this.resultCode = "FAIL";
                }

                if ( isFinish ) {
                    markResultSet();
                    SSOActivity.this.cleanupAndFinish();
                }
            }
        });

        /***********************************************************************
         * Sub WebView
         * ********************************************************************/
        subWebView.bindCallback(new SSOWebView.OnResultCallback() {
            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String result) {
            }

            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String openUrl, String result) {
                if (type == DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK) {
                    try {
                        handleWebViewCall(openUrl, result);
                    } catch (Exception e) {
                        SSOLog.errorWithTag(SSOLog.getTag(), e.getMessage());
                    }
                }
            }

            @Override
            public void onError(DefaultConstants.WebViewProcessType type, Throwable throwable, String description) {
                if (type == DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL) {
                    resultCode = "SSL_VERIFY_FAIL";
                    errorType = ErrorType.COMMON_ERROR_SSL_VERIFY_ERROR;
                } else {
                    resultCode = "FAIL";
                    errorType = ErrorType.COMMON_ERROR_NETWORK_ERROR;
                }

                errorType.setDetail(throwable, description);
            }

            @Override
            public String onResult(DefaultConstants.WebViewProcessType type) {
                return null;
            }
        }, false);

        ImageView imageView = (ImageView)findViewById(R.id.ssolib_webview_close);
        // The close icon sends the same closeWebview call as back does while the sub webview is
        // showing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleWebViewCall("closeWebview", "closeWebview");
            }
        });

        // A URL is formed only when strPostData is non-empty, as strUrl, a question mark, then
        // strPostData. With no data, url stays null and the activity finishes without loading
        // anything.
        if ( strPostData != null && !"".equals(strPostData) ) {
            url = strUrl + "?" + strPostData;
        }
        SSOLog.debug("url = " + url);
        if (url != null) {
            mainWebViewLayout.setVisibility(View.VISIBLE);
            mainWebView.loadUrl(url);
            // The loading dialog from onCreate is hidden once the main page starts loading; the
            // webview's own progress bar takes over from there.
            try {
                if (progressDialog != null) {
                    progressDialog.hideLoading();
                }
            } catch (Exception e) {
                SSOLog.debug("BadToken ,e=" + e.getMessage());
            }
        } else {
            this.cleanupAndFinish();
        }
    }

    private void internalSsoLogout(final String loginId) {

        // Reuses the param extra as the request map for the logout call.
        HashMap<String, String> map = (HashMap<String, String>)intent.getSerializableExtra("param");

        SSOInterface.logout(context, map, loginId, false, false, new SSOInterface.ResultCallback() {
            @Override
            public void onResult(HashMap<String, String> result) {
                try {
                    if (progressDialog != null) {
                        progressDialog.hideLoading();
                    }
                } catch (Exception e) {
                    SSOLog.debug("BadToken ,e=" + e.getMessage());
                }

                // While the loading dialog is cancelled, the local token and the page are left
                // untouched.
                if (!cancelled) {

                    // The local token is removed and the sync started unless the result's error is
                    // exactly "0"; a missing error also removes it.
                    if (result.get("error") == null || !"0".equals(result.get("error"))) {
                        SSOInterface.getDBHandler(context).removeToken(loginId, false);
                        SSOInterface.getSyncManager(context).StartSync(new Object[]{2, loginId});
                    }

                    final StringBuffer sbResult = new StringBuffer();
                    sbResult.append("{success:").append(true).append("}");

                    SSOActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String script = "javascript:tidSDK.closeTask('ssoLogin_logout', " + sbResult.toString() + ");";
                            SSOLog.debugWithTag(SSOLog.getTag(), "internalSsoLogout callback:" + script);
                            mainWebView.loadUrl(script);
                        }
                    });
                }

                // Regardless of cancelled, once the last token is gone the flow ends with NEWID.
                if (SSOInterface.getDBHandler(context).getTokenCount() == 0) {
                    resultCode = "NEWID";
                    markResultSet();
                    cleanupAndFinish();
                }
            }
        });
    }

    private void handleWebViewCall(String openUrl, String result) {
        // Turns a page request into a WebViewType and applies it on the UI thread; a null name or
        // payload is ignored.
        if (result == null || openUrl == null) {
            return;
        }


        if ("popupWebview".equals(openUrl)) {
            this.currentWebViewType = new WebViewSocialLogin(openUrl, result);

            // A popup that needs a device account goes through the NAVER_ACCOUNT lookup when its
            // account app is installed. The popup then opens only if that lookup finds no account,
            // or it closes if the chooser returns nothing. Without the app, it falls through and
            // opens directly.
            if (currentWebViewType.shouldWebViewCallback()) {
                accountType = AccountType.NAVER_ACCOUNT;
                if (AppUtils.isAppInstalled(context, currentWebViewType.getAccountApp())) {
                    loadAccountList();
                    return;
                }
            }
        } else if ("callbackWebview".equals(openUrl)) {
            this.currentWebViewType = new WebViewSocialLogin(openUrl, result);
        } else {
            this.currentWebViewType = new WebViewDefault(openUrl, result);
        }

        postWebViewUpdate(this.currentWebViewType);
    }

    private float dpToPx(Context context, float valueInDp) {
        // For example, 29 dp at a density of 2.0 gives 58.0. Callers cast the result to int, which
        // truncates any fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
    }

    private void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached to a window for the
        // keyboard to be hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // escapes a value placed inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added to each quote. For example, a'b becomes a\'b and a\b becomes
        // a\\b; a null value stays null and is concatenated as the word null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Delivers a lookup result made on the older-API path after the delay chosen by
     * lookupAccountAndSchedule; it runs on the Timer's own thread.
     */
    private class AccountLookupTask extends TimerTask {

        private String accountName;
        public AccountLookupTask(String accountName) {
            this.accountName = accountName;
        }
        @Override
        public void run() {
            // Because run executes on the Timer thread, a found name is handed to a UI-thread
            // runnable; withAccountName copies it into that runnable before it is posted.
            if (!TextUtils.isEmpty(this.accountName)) {
                SSOActivity.this.runOnUiThread(new Runnable() {
                    private String accountName;

                    public Runnable withAccountName(String accountName) {
                        this.accountName = accountName;
                        return this;
                    }

                    @Override
                    public void run() {

                        PrefHelper pref = new PrefHelper(context);
                        String savedKid = pref.getString("PREF_RSA_KID", "");
                        // Without a stored PREF_RSA_KID, the page is not told about the account at
                        // all.
                        if (TextUtils.isEmpty(savedKid)) {
                            return;
                        }

                        savedKid += "TID";
                        savedKid = AppUtils.encodeKey(savedKid);
                        // accountType is read when this runs, so the name sent (google or naver)
                        // is the one current at that moment.
                        SSOActivity.this.mainWebView.loadUrl("javascript:setGoogleAccountInfo('" + escapeJs(this.accountName) + "', '" + accountType.getAccountName() + "', '" + savedKid + "');");
                    }
                }.withAccountName(this.accountName));
            } else {
                // With no account found, a NAVER_ACCOUNT lookup opens the saved popup in the sub
                // webview instead; a GOOGLE_ACCOUNT lookup sends nothing.
                if (SSOActivity.this.accountType == AccountType.NAVER_ACCOUNT) {
                    postWebViewUpdate(currentWebViewType);
                }
            }
        }
    }

    /**
     * Appends one row for each token in list whose realYN equals isRealName, ignoring case, so
     * calling it for Y then N stacks real-name rows above the rest. Each row is a full-width 50 dp
     * login area holding a title and a description, plus a 44 by 50 dp logout icon aligned right.
     */
    private void addAccountRows(RealNameType realNameType, ArrayList<SSOToken> list, boolean isLBtnEnable, String isRealName) {
        ScrollView sv = (ScrollView) findViewById(R.id.ssolib_scrollview);

        int string_realid_y = R.string.ssolib_string_realid_y;
        int string_realid_n = R.string.ssolib_string_realid_n;
        int string_tmapid = R.string.ssolib_string_tmapid;

        int btn_login_realname = R.drawable.ssolib_btn_login_realname;
        int btn_login_non_realname = R.drawable.ssolib_btn_login_non_realname;
        int color_text_white_gray01 = R.color.ssolib_color_text_white_gray01;
        int color_gray_01 = R.color.ssolib_color_gray_01;
        int color_text_grayd3_gray60 = R.color.ssolib_color_text_grayd3_gray60;
        int color_gray_60 = R.color.ssolib_color_gray_60;

        int btn_logout_realname = R.drawable.ssolib_btn_logout_realname;
        int btn_logout_non_realname = R.drawable.ssolib_btn_logout_non_realname;

        ViewGroup layout = (LinearLayout) findViewById(R.id.ssolib_layout_account_list_body);

        for (SSOToken token : list) {
            if (!isRealName.equalsIgnoreCase(token.getRealYN())) {
                continue;
            }
            accountRowCount++;

            AccountRow accountRow = new AccountRow();
            accountRow.token = token;

            RelativeLayout row = new RelativeLayout(SSOActivity.this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(layoutParams);
            row.setPadding(0, 0, 0, (int) dpToPx(SSOActivity.this, 10));

            // 0. Account-일반 배경 Layout
            LinearLayout accountButton = new LinearLayout(SSOActivity.this);

            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(context, 50), 1);
            accountButton.setOrientation(LinearLayout.VERTICAL);
            scrollParams.setMargins(0, 0, (int) dpToPx(SSOActivity.this, 1), 0);
            accountButton.setLayoutParams(scrollParams);
            accountButton.setClickable(true);
            // isLBtnEnable false, used by the account management screen, disables the login area
            // while the logout icon stays active.
            accountButton.setEnabled(isLBtnEnable);

            LinearLayout rightLinearLayout = new LinearLayout(SSOActivity.this);
            rightLinearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rightlinearlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpToPx(context, 50));
            // The 44 dp right margin keeps the text clear of the 44 dp logout icon laid over the
            // row's right edge.
            rightlinearlayoutParams.setMargins((int) dpToPx(SSOActivity.this, 13), (int) dpToPx(SSOActivity.this, 5), (int) dpToPx(SSOActivity.this, 44), (int) dpToPx(SSOActivity.this, 5));
            rightLinearLayout.setLayoutParams(rightlinearlayoutParams);

            // 1. Account-Title
            TextView titleView = new TextView(SSOActivity.this);
            titleView.setTypeface(Typeface.SANS_SERIF);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setClickable(false);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            accountRow.titleView = titleView;

            // 2. Account-설명
            TextView descriptionView = new TextView(SSOActivity.this);
            descriptionView.setTypeface(Typeface.SANS_SERIF);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            descriptionView.setClickable(false);
            descriptionView.setSingleLine();

            accountRow.descriptionView = descriptionView;

            rightLinearLayout.addView(titleView);
            rightLinearLayout.addView(descriptionView);

            accountButton.addView(rightLinearLayout);

            // 3. Account-Logout
            ImageView logoutView = new ImageView(SSOActivity.this);
            logoutView.setScaleType(ImageView.ScaleType.CENTER);

            logoutView.setImageResource(btn_logout_realname);
            logoutView.setClickable(true);

            RelativeLayout.LayoutParams logoutLayout = new RelativeLayout.LayoutParams((int) dpToPx(context, 44), (int) dpToPx(context, 50));
            logoutLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            accountRow.logoutView = logoutView;

            // Real-name tokens get the real-name background, colours, description and logout
            // image; any other value gets the non-real-name set with part of its description
            // highlighted.
            boolean bRealId = "Y".equalsIgnoreCase(token.getRealYN());
            titleView.setText(token.getLoginID());

            if (bRealId) {
                accountButton.setBackgroundResource(btn_login_realname);
                titleView.setTextColor(this.getResources().getColorStateList(color_text_white_gray01));
                descriptionView.setTextColor(this.getResources().getColorStateList(color_text_grayd3_gray60));

                descriptionView.setText(getString(string_realid_y));
                logoutView.setImageResource(btn_logout_realname);

            } else {
                accountButton.setBackgroundResource(btn_login_non_realname);
                titleView.setTextColor(this.getResources().getColorStateList(color_gray_01));
                descriptionView.setTextColor(this.getResources().getColorStateList(color_gray_60));
                descriptionView.setText(getString(string_realid_n));

                logoutView.setImageResource(btn_logout_non_realname);

                colorizeText(
                        descriptionView,
                        getString(string_realid_n),
                        getString(R.string.ssolib_string_realid_n_sub_change_color),
                        0xffed1f46);

            }

            // The row whose login id equals tmapId gets the string_tmapid description instead.
            // setText drops the earlier span, so the highlight is applied again only for N tokens.
            if (tmapId != null && tmapId.equals(token.getLoginID())) {
                descriptionView.setText(getString(string_tmapid));

                if ("N".equalsIgnoreCase(token.getRealYN())) {
                    colorizeText(descriptionView, getString(string_tmapid),
                            getString(R.string.ssolib_string_tmapid_sub_change_color),
                            0xffed1f46);
                }
            }

            // 메인 버튼
            accountButton.setTag(accountRow);
            // Tapping the login area reports this row's login id as SELECTID and finishes.
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountRow row = (AccountRow) v.getTag();
                    SSOActivity.this.callResult = row.token.getLoginID();
                    SSOActivity.this.resultCode = "SELECTID";
                    markResultSet();
                    cleanupAndFinish();
                }
            });

            // 로그아웃 버튼
            logoutView.setTag(accountRow);
            // The logout icon remembers the login id and asks for confirmation with the id
            // formatted into the message; yes runs okListener and no runs cancelListener.
            logoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AccountRow row = (AccountRow) v.getTag();
                    SSOActivity.this.selectedLoginId = row.token.getLoginID();
                    String message = getString(R.string.ssolib_string_logout_message);
                    try {
                        SSOActivity.this.dialog = new PopupDialog(v.getContext(), PopupDialog.TYPE_TWO_BUTTON, null, String.format(message, row.token.getLoginID()), SSOActivity.this.getString(R.string.ssolib_string_button_no), SSOActivity.this.getString(R.string.ssolib_string_button_yes), SSOActivity.this.cancelListener, SSOActivity.this.okListener);
                        SSOActivity.this.dialog.show();
                    } catch (Exception e) {
                        SSOLog.debug("BadToken ,e=" + e.getMessage());
                    }
                }
            });

            // accessibility
            String title = titleView.getText() + ", " + descriptionView.getText();
            // Screen readers hear the title and description followed by a fixed spoken hint, and
            // the logout icon gets its own fixed label.
            title += "버튼, 더블 탭을 하면 로그인이 됩니다.";
            accountButton.setContentDescription(title);
            row.addView(accountButton);

            // accessibility
            String contents = "로그아웃 하기 버튼";
            logoutView.setContentDescription(contents);
            row.addView(logoutView, logoutLayout);
            layout.addView(row);
        }
    }

    private void colorizeText(TextView tv, String stringSrc, String stringTgt, int color) {
        // Sets stringSrc as a spannable and colours the first occurrence of stringTgt. For
        // example, source abcde with target cd gives indexOf 2 and a span from 2 to 4. A null or
        // absent target leaves plain text, and the exclusive bounds keep text inserted at either
        // edge uncoloured.
        tv.setText(stringSrc, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) tv.getText();
        if (stringTgt != null) {
            int idx = stringSrc.indexOf(stringTgt);
            if (idx >= 0) {
                span.setSpan(
                        new ForegroundColorSpan(color),
                        idx,
                        idx + stringTgt.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Checks the host's certificate and hostname off the UI thread, then makes one HTTPS request
     * to the host. Its parameters are host URL, path and query string, in that order, and
     * onPostExecute either loads the webviews or reports SSL_VERIFY_FAIL.
     */
    private class SslCheckTask extends AsyncTask {
        private String requestUrl;
        private String path;
        private String postData;
        private Throwable t;

        private HttpsURLConnection connection;
        private InputStream is;

        protected Boolean checkSslAndConnect(String... params) {
            requestUrl = params[0];
            path = params[1];
            postData = params[2];

            // http
            if ( !requestUrl.startsWith("https://")) {
                return true;
            }

            try {

                TrustManager[] trustManagers = { new CustomTrustManager() };

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);

                URL url = new URL(requestUrl);

                SocketFactory sf = SSLSocketFactory.getDefault();

                // URL.getPort returns -1 when the URL names no port, so 443 is used then.
                int port = url.getPort();
                if (port <= 0) {
                    port = 443;
                }

                // Reading the session of a socket from the default factory completes the
                // handshake. The default verifier then checks the host name against that session,
                // and the socket is closed before the result is used.
                SSLSocket sslSocket = (SSLSocket)sf.createSocket(url.getHost(), port);
                HostnameVerifier hv = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession session = sslSocket.getSession();
                boolean isVerified = hv.verify(url.getHost(), session);
                try {
                    sslSocket.close();
                } catch (Exception e) {
                    SSOLog.warn("exception=" + e.toString());
                }
                // A failed name check stops here with false unless DefaultConstants.debugEnabled
                // is set.
                if ( !isVerified && !DefaultConstants.debugEnabled ) {
                    return false;
                }

                // Debug mode 인증서 제거
                connection= (HttpsURLConnection) url.openConnection();
                // The request itself uses the context built on CustomTrustManager, with a verifier
                // that returns true for any host in debug mode and otherwise defers to the default
                // verifier.
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (DefaultConstants.debugEnabled) {
                            return true;
                        } else {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    }
                });

                is = connection.getInputStream();

                // Reading the input stream forces the connection and its handshake. The stream and
                // connection are closed right after, and the finally block repeats that cleanup
                // for the exception paths.
                connection.disconnect();
                is.close();
            } catch (SSLHandshakeException e) {
                SSOLog.error(e.getMessage());
                t = e;
                return false;
            } catch (FileNotFoundException e) {
                SSOLog.error(e.getMessage());
                t = e;
                return false;
            } catch (Exception e) {
                SSOLog.error(e.getMessage());
                t = e;
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }

                if ( is != null ) {
                    try {
                        is.close();
                        is = null;
                    } catch ( IOException e ) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute received the String[] itself as its varargs array, so this cast holds.
            return this.checkSslAndConnect((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.handleResult((Boolean) o);
        }

        protected void handleResult(Boolean result) {
            // On success, loads requestUrl plus path with postData as the query. On failure, hides
            // loading, records SSL_VERIFY_FAIL with t and the path as detail, and finishes.
            if (result) {
                loadWebView(this.requestUrl + this.path, postData);
            } else {
                try {
                    if (progressDialog != null) {
                        progressDialog.hideLoading();
                    }
                } catch (Exception e) {
                    SSOLog.debug("BadToken ,e=" + e.getMessage());
                }

                resultCode = "SSL_VERIFY_FAIL";
                errorType = ErrorType.COMMON_ERROR_SSL_VERIFY_ERROR;
                errorType.setDetail(this.t, this.path);

                markResultSet();
                // Clearing the field first keeps cleanupAndFinish from cancelling the task that is
                // running this code.
                sslCheckTask = null;
                cleanupAndFinish();
            }
        }
    }

    /**
     * Shared by the guide popup and the logout confirmation; it only dismisses the dialog and
     * leaves the result fields untouched.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                SSOLog.debug("BadToken ,e=" + e.getMessage());
            }
        }
    };

    /**
     * Confirms the logout of selectedLoginId: it shows loading and calls SSOInterface.logout with
     * the param extra. The callback then updates the local token, may re-enable the next button,
     * and rebuilds or ends the list.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                SSOLog.debug("BadToken ,e=" + e.getMessage());
            }

            try {
                if (progressDialog != null) {
                    progressDialog.showLoading();
                }
            } catch (Exception e) {
                SSOLog.debug("BadToken ,e=" + e.getMessage());
            }

            HashMap<String, String> map = (HashMap<String, String>)intent.getSerializableExtra("param");
            SSOInterface.logout(context, map, SSOActivity.this.selectedLoginId, false, false, new SSOInterface.ResultCallback() {
                @Override
                public void onResult(HashMap<String, String> m) {

                    try {
                        if (progressDialog != null) {
                            progressDialog.hideLoading();
                        }
                    } catch (Exception e) {
                        SSOLog.debug("BadToken ,e=" + e.getMessage());
                    }

                    if (!cancelled) {

                        // Local Token delete
                        if (m.get("error") == null || !"0".equals(m.get("error"))) {
                            SSOInterface.getDBHandler(context).removeToken(SSOActivity.this.selectedLoginId, false);
                            SSOInterface.getSyncManager(context).StartSync(new Object[]{2, SSOActivity.this.selectedLoginId});
                        }

                        // With fewer than three stored tokens, the next button is made fully
                        // opaque (alpha 255), enabled and bound to ID_PW_LOGIN.
                        if (SSOInterface.getDBHandler(context).getTokenCount() < 3) {
                            Button cancelButton = (Button) findViewById(R.id.ssolib_sso_login_btn_next);
                            cancelButton.getBackground().setAlpha(255);
                            cancelButton.setEnabled(true);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SSOActivity.this.resultCode = "ID_PW_LOGIN";
                                    markResultSet();
                                    cleanupAndFinish();
                                }
                            });
                        }
                    }

                    // This check runs even when cancelled is set. With no tokens left the flow
                    // ends with NO TOKENS; otherwise the list is rebuilt, which also clears
                    // cancelled.
                    if (SSOInterface.getDBHandler(context).getTokenCount() < 1) {
                        resultCode = "NO TOKENS";
                        markResultSet();
                        cleanupAndFinish();
                    } else {
                        showAccountList();
                    }
                }
            });
        }
    };

    /**
     * A per-row holder set as the tag of both the login area and the logout icon, so their click
     * handlers can find the token from whichever view was clicked.
     */
    private class AccountRow {
        protected SSOToken token;
        protected TextView titleView;
        protected TextView descriptionView;
        protected ImageView logoutView;
    }
}
