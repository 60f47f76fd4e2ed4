/*
 * Keeps the SDK's process-wide state in static fields and runs the server logout. The store and
 * the sync manager are each created once and then reused. logout reads the account's token from
 * the store and posts the form on a new thread. On success it removes the account and starts a
 * sync, and in every case it hands the answer to the callback on the main thread. cancel reaches
 * the post in progress through pending.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tid.sktelecom.ssolib.common.AppUtils;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.database.SSODatabase;
import tid.sktelecom.ssolib.manager.SyncManager;

/**
 * The SSO library's shared state: the listener of the SSO screens, the account store, the sync with
 * the other SSO apps and the server logout.
 */
public class SSOInterface {

    /** Receives what SSOActivity ends with. */
    public static ResultListener resultListener;

    /**
     * Holds the application context, never an Activity, so this static reference does not keep a
     * screen alive.
     */
    private static Context appContext;
    private static SSODatabase database;
    private static SyncManager syncManager;
    /**
     * Written by post on the logout thread and read by cancel on another thread, hence volatile.
     * It tracks one connection only; with two posts running, cancel reaches whichever set it last.
     */
    private static volatile HttpURLConnection pending;

    public interface ResultListener {
        void onResult(String code, String result);

        void onError(ErrorType errorType);
    }

    public interface ResultCallback {
        void onResult(HashMap<String, String> result);
    }

    public SSOInterface() {
    }

    private static synchronized void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application context of the last SDK call that had one, or null. */
    public static Context getContext() {
        return appContext;
    }

    /**
     * The store is created once, under the class lock, with the first caller's application
     * context. Later calls only refresh appContext and get the same instance.
     */
    public static synchronized SSODatabase getDBHandler(Context context) {
        remember(context);
        if (database == null) {
            database = new SSODatabase(appContext);
        }
        return database;
    }

    public static synchronized SyncManager getSyncManager(Context context) {
        remember(context);
        if (syncManager == null) {
            syncManager = new SyncManager(appContext);
        }
        return syncManager;
    }

    /** Stops the server call in progress; it ends with a network error. */
    public static void cancel() {
        HttpURLConnection connection = pending;
        if (connection != null) {
            // Disconnecting makes the blocked write or read in post throw, and logout reports that
            // as COMMON_ERROR_NETWORK_ERROR.
            connection.disconnect();
        }
    }

    /**
     * Ends the account's session on the SSO host (POST /sso/logout with login_id, sso_token and
     * param). On success ("error" "0") the account is removed here and from the other SSO apps;
     * the answer reaches the callback on the main thread, "error" and "error_description".
     */
    public static void logout(final Context context, final HashMap<String, String> param, final String loginId,
                              boolean local, boolean silent, final ResultCallback callback) {
        final SSODatabase db = getDBHandler(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> result = new HashMap<>();
                try {
                    String token = db.getToken(loginId);
                    // The stored token is split on ':' with empty fields kept, and its third field
                    // is sent. With no stored token an empty sso_token is sent; a token with fewer
                    // than three fields throws and ends in the catch below.
                    Uri.Builder form = new Uri.Builder()
                            .appendQueryParameter("login_id", loginId)
                            .appendQueryParameter("sso_token", token == null ? "" : token.split(":", -1)[2])
                            .appendQueryParameter("device_id", AppUtils.getDeviceId(context, false));
                    if (param != null) {
                        for (Map.Entry<String, String> entry : param.entrySet()) {
                            form.appendQueryParameter(entry.getKey(), entry.getValue());
                        }
                    }
                    JSONObject answer = new JSONObject(post(DefaultConstants.getHostUrl() + "/sso/logout", form.build().getEncodedQuery()));
                    // Every key is copied as a string, so an answer of {"error":0} yields "0" and
                    // passes the check below.
                    for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        result.put(key, answer.optString(key));
                    }
                    if ("0".equals(result.get("error"))) {
                        // Local removal happens before the sync starts; any other "error" value
                        // skips both steps.
                        db.removeToken(loginId, false);
                        getSyncManager(context).StartSync(new Object[] {2, loginId});
                    }
                } catch (Exception e) {
                    SSOLog.error(e.toString());
                    // Any failure, including a cancel or unreadable JSON, sets "error" to "1002".
                    // "error_description" gets the exception message, or "null" when there is
                    // none.
                    result.put("error", ErrorType.COMMON_ERROR_NETWORK_ERROR.getCode());
                    result.put("error_description", String.valueOf(e.getMessage()));
                }
                // Runs after both paths, so the callback is called exactly once per logout, always
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        pending = connection;
        try {
            // Both connecting and reading are limited to DefaultConstants.timeoutMillis. A timeout
            // throws and ends as the network error.
            connection.setConnectTimeout(DefaultConstants.timeoutMillis);
            connection.setReadTimeout(DefaultConstants.timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more reads the error stream, so the body of an error answer still
            // reaches the JSON parse.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            pending = null;
            connection.disconnect();
        }
    }
}
