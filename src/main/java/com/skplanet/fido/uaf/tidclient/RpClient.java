/*
 * Keeps every piece of RP state in static fields, so all callers share a single configuration and
 * a single pending operation. Call setHost and initialize first, then setListener, and only then
 * getUAFRequest. The first network callback builds a UafOperation and parks it in
 * pendingOperation. The hosting activity must forward its results through onActivityResult so the
 * operation can finish. The operation's callback then either posts to the server through
 * sendResponse or hands the response straight to the listener. Every failure path goes through
 * fail, which reports to the same listener.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.network.ResultCallback;
import com.skplanet.fido.uaf.tidclient.network.ServerConnection;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;
import com.skplanet.fido.uaf.tidclient.network.request.RequestCode;
import com.skplanet.fido.uaf.tidclient.operataion.Operation;
import com.skplanet.fido.uaf.tidclient.operataion.OperationCallback;
import com.skplanet.fido.uaf.tidclient.operataion.UafOperation;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.UAFStatusCode;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.AppLogger;

/**
 * The FIDO relying-party client: the RP server it talks to and the RP client id it was initialised
 * with (a page sets both through the SSO bridge task initFido). getUAFRequest runs one FIDO request:
 * it asks the server (POST host/fido/uaf/request) for the UAF request, runs it through the UAF
 * client, posts the client's response (POST host/fido/uaf/response) and tells the listener.
 */
public class RpClient {
    private static final String TAG = "RpClient";
    /** Whether initialize(Context, String) has run. */
    public static boolean initialize;

    private static String host;
    private static String rpClientId;
    /**
     * Holds the application context rather than the caller's activity, so no activity is kept
     * alive after it finishes.
     */
    private static Context context;
    private static boolean useDeviceLanguage = true;
    /**
     * Cancel defaults to moving on automatically and error defaults to not. setFidoOption can
     * change both, and the two getters expose them.
     */
    private static boolean autoNextStepByCancel = true;
    private static boolean autoNextStepByError;
    private static FidoListener listener;
    /**
     * Only one operation can wait at a time. A second getUAFRequest overwrites this field before
     * the first one's result comes back.
     */
    private static Operation pendingOperation;
    /**
     * Recorded so that onActivityResult ignores results carrying any other request code.
     */
    private static int pendingRequestCode;
    private static RpFidoResultCallback rpFidoResultCallback;
    private static LoginCallback loginCallbackByConsumer;
    private static RpConsentCallBack rpConsentCallBack;

    /** The kinds of authenticator a request may use. */
    public enum FidoType {
        FINGER, PIN
    }

    /** The outcome of getUAFRequest: type 0 is a client failure, 1 a server one. */
    public interface FidoListener {
        void onFailure(int type, FidoProcessResult result);

        void onResult(FidoProcessResult result);
    }

    /** Where a FIDO result from another app goes. */
    public interface RpFidoResultCallback {
        void onResponse(FidoResult result);

        void onFailure(OIDCError error);
    }

    /** Where an authorize result from another app goes. */
    public interface LoginCallback {
        void onResponse(AuthorizeResult result);

        void onFailure(AuthorizeResult result);
    }

    /** Where the web consent's outcome goes. */
    public interface RpConsentCallBack {
        void onResponseCode(String code);

        void onResponseToken(String accessToken, String clientId);

        void onFailure(OIDCError error);
    }

    private RpClient() {
    }

    public static synchronized void setHost(String hostUrl) {
        host = hostUrl;
    }

    public static synchronized String getHost() {
        return host;
    }

    public static synchronized void initialize(Context ctx, String clientId) {
        context = ctx.getApplicationContext();
        rpClientId = clientId;
        initialize = true;
    }

    public static synchronized boolean isInitialized() {
        // Needs all three values. After initialize alone this returns false until setHost has also
        // been called.
        return context != null && rpClientId != null && host != null;
    }

    public static String getRpClientId() {
        return rpClientId;
    }

    public static void setLogEnable(boolean enable) {
        AppLogger.setEnabled(enable);
    }

    public static void setLanguage(boolean deviceLanguage) {
        useDeviceLanguage = deviceLanguage;
    }

    public static void setFidoOption(boolean byCancel, boolean byError) {
        autoNextStepByCancel = byCancel;
        autoNextStepByError = byError;
    }

    public static boolean isAutoNextStepByCancel() {
        return autoNextStepByCancel;
    }

    public static boolean isAutoNextStepByError() {
        return autoNextStepByError;
    }

    public static void setListener(FidoListener fidoListener) {
        listener = fidoListener;
    }

    public static RpFidoResultCallback getRpFidoResultCallback() {
        return rpFidoResultCallback;
    }

    public static void setRpFidoResultCallback(RpFidoResultCallback callback) {
        rpFidoResultCallback = callback;
    }

    public static void removeRpFidoCallback() {
        rpFidoResultCallback = null;
    }

    public static LoginCallback getLoginCallbackByConsumer() {
        return loginCallbackByConsumer;
    }

    public static void setLoginCallbackByConsumer(LoginCallback callback) {
        loginCallbackByConsumer = callback;
    }

    public static void removeLoginCallbackByConsumer() {
        loginCallbackByConsumer = null;
    }

    public static RpConsentCallBack getRpConsentCallBack() {
        return rpConsentCallBack;
    }

    public static void setRpConsentCallBack(RpConsentCallBack callback) {
        rpConsentCallBack = callback;
    }

    public static void removeRpConsentCallBack() {
        rpConsentCallBack = null;
    }

    /**
     * Runs one FIDO request (action 2 reg, 3 auth, 5 dereg) for the transaction and user, with the
     * options' fidoType and nextFidoType. Without isSync the client's response is handed to the
     * listener (code 2) instead of the server.
     */
    public static void getUAFRequest(final Activity activity, final String transactionId, final String userName, final int action,
            String acr, final boolean isSync, Bundle options) {
        // Every action except REGISTER and DEREGISTER becomes "Auth". For example, action 3 gives
        // "Auth", and so does any unknown value such as 7.
        final String op = action == RequestCode.REGISTER ? "Reg" : action == RequestCode.DEREGISTER ? "Dereg" : "Auth";
        // options must not be null. A missing key gives null here, and the body then carries
        // fidoType as JSON null.
        final FidoType fidoType = (FidoType) options.getSerializable("fidoType");
        final FidoType nextFidoType = (FidoType) options.getSerializable("nextFidoType");
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("transactionId", transactionId);
        body.addProperty("userName", userName);
        body.addProperty("fidoType", fidoType == null ? null : fidoType.name());
        body.addProperty("acr", acr);
        body.addProperty("clientId", rpClientId);
        // The device info is added as a JSON string, not as a nested object.
        body.addProperty("deviceInfo", DeviceInfo.getDeviceInfo().toJson());
        ServerConnection.getInstance().post(host + "/fido/uaf/request", ServerConnection.getJsonAcceptHeaders(), body.toString(), op,
                new ResultCallback() {
                    @Override
                    public void onResponse(RpNetworkResponse response) {
                        // A body that is not a JSON object, or that has no statusCode, throws
                        // inside this callback. In that case the listener is not told.
                        JsonObject answer = JsonParser.parseString(response.response).getAsJsonObject();
                        int statusCode = answer.get("statusCode").getAsInt();
                        // A non-OK status from the server is reported as a server failure (type
                        // 1), carrying the server's code and its raw body.
                        if (statusCode != UAFStatusCode.OK) {
                            fail(1, action, statusCode, response.response);
                            return;
                        }
                        // Wraps the server's uafRequest string in a UAFMessage and serializes it
                        // to JSON, which is the form UafOperation is given here.
                        String message = new Gson().toJson(new UAFMessage(answer.get("uafRequest").getAsString()));
                        // Set before execute, so an activity result that arrives during or after
                        // the start can already be matched.
                        pendingRequestCode = action;
                        pendingOperation = new UafOperation(activity, message, userName, fidoType == null ? null : fidoType.name(),
                                nextFidoType == null ? null : nextFidoType.name(), new OperationCallback() {
                                    @Override
                                    public void onComplete(String clientMessage) {
                                        // The client answers with a UAFMessage JSON, and only its
                                        // protocol message goes on.
                                        String uafResponse = new Gson().fromJson(clientMessage, UAFMessage.class).getUafProtocolMessage();
                                        if (isSync) {
                                            sendResponse(transactionId, action, uafResponse);
                                        } else {
                                            // Code 2 marks a pass-through: the caller receives the
                                            // unsent client response and posts it itself.
                                            FidoProcessResult result = new FidoProcessResult(2, uafResponse);
                                            result.requestCode = action;
                                            listener.onResult(result);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        fail(0, action, errorCode, AuthenticatorStatus.getMessage(errorCode));
                                    }
                                });
                        // When execute returns false, the pending slot is cleared and
                        // NOT_FOUND_AUTHENTICATOR (0x0A) is reported as a client failure (type 0).
                        if (!pendingOperation.setRequestCode(action).execute()) {
                            pendingOperation = null;
                            fail(0, action, AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR.getCode(), "no FIDO client");
                        }
                    }

                    @Override
                    public void onFailure(RpNetworkError error) {
                        // A transport failure is type 1 with NETWORK_ERROR (0x0C), so
                        // errorDescription becomes "NETWORK_ERROR".
                        fail(1, action, AuthenticatorStatus.NETWORK_ERROR.getCode(), error.getErrorBody());
                    }
                });
    }

    /** Hands an activity result to the operation waiting for it; false when none is. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false, and leaves the pending operation untouched, when nothing is waiting or
        // the codes differ.
        if (pendingOperation == null || requestCode != pendingRequestCode) {
            return false;
        }
        Operation operation = pendingOperation;
        // Cleared before setResult, so each result is delivered only once. A repeated call with
        // the same code then returns false.
        pendingOperation = null;
        operation.setResult(requestCode, resultCode, data);
        return true;
    }

    /** Posts the client's response; 1200 is done (1 with a further request), 1202 needs consent. */
    private static void sendResponse(String transactionId, final int action, String uafResponse) {
        JsonObject body = new JsonObject();
        body.addProperty("transactionId", transactionId);
        body.addProperty("uafResponse", uafResponse);
        ServerConnection.getInstance().post(host + "/fido/uaf/response", ServerConnection.getJsonAcceptHeaders(), body.toString(), action,
                new ResultCallback() {
                    @Override
                    public void onResponse(RpNetworkResponse response) {
                        ServerUAFRegResponse answer = new Gson().fromJson(response.response, ServerUAFRegResponse.class);
                        int code;
                        // For example, status 1200 with no newUAFRequest gives code 0. Status 1200
                        // with a newUAFRequest gives 1, so the caller has a further request to
                        // run.
                        if (answer.getStatusCode() == UAFStatusCode.OK) {
                            code = answer.getNewUAFRequest() != null ? 1 : 0;
                        } else if (answer.getStatusCode() == UAFStatusCode.ACCEPTED) {
                            code = 4;
                        } else {
                            // Any other status skips the result object and goes to fail with the
                            // server's code and raw body.
                            fail(1, action, answer.getStatusCode(), response.response);
                            return;
                        }
                        FidoProcessResult result = new FidoProcessResult(code, response.response);
                        result.requestCode = action;
                        result.serverResponse = answer;
                        // The response cookies are passed along with the result for the caller's
                        // use.
                        result.cookies = response.getCookies();
                        listener.onResult(result);
                    }

                    @Override
                    public void onFailure(RpNetworkError error) {
                        fail(1, action, AuthenticatorStatus.NETWORK_ERROR.getCode(), error.getErrorBody());
                    }
                });
    }

    /**
     * Sends every failure to the listener, so setListener must have run first. result's code is
     * the status itself. errorDescription is that status's name, for example "NETWORK_ERROR" for
     * 12, while a server code such as 1400 gives "ERR_UNKNOWN".
     */
    private static void fail(int type, int action, int code, String text) {
        AppLogger.warn(TAG, "FIDO request failed: " + code + " " + text);
        FidoProcessResult result = new FidoProcessResult(code, text);
        result.requestCode = action;
        result.errorDescription = AuthenticatorStatus.getMessage(code);
        listener.onFailure(type, result);
    }
}
