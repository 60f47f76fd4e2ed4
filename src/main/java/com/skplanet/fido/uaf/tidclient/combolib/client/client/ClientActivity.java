/*
 * Serves a UAF client intent in two rounds of ASM calls that share one AsmInfoManager. onCreate
 * checks the intent and starts discovery. Each ASM call is mapped by its request code in
 * pendingRequests, and onActivityResult removes it when its answer comes back. When the last
 * GetInfo answer is in, finishOperation hands the intent to ClientRequestDispatcher. When the last
 * operation answer is in, that requester's protocolMessage goes back to the caller. Every ending
 * but a refused intent returns RESULT_OK, with a UAF code in the errorCode extra.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;

import exception.AuthenticatorException;

/**
 * The UAF client screen (declared as combolib.ComboActivity). It takes a UAF client intent, asks
 * the ASMs for their authenticators, lets ClientRequestDispatcher handle the request, runs the ASM
 * requests it starts and answers the caller with the *_RESULT intent.
 */
public class ClientActivity extends Activity {
    public static final String CLIENT_MIME_TYPE = "application/fido.uaf_client+json";
    /**
     * onActivityResult checks this code before the pending map, so no ASM request code may equal
     * it.
     */
    static final int SELECTOR_REQUEST = 0x8000;

    private ClientRequestDispatcher dispatcher;
    private AsmInfoManager asmInfoManager;
    private UAFIntentType intentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // valueOf throws for a missing extra (null) or an unknown name. Both cases end as null
            // and are refused below.
            intentType = UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
        } catch (RuntimeException e) {
            intentType = null;
        }
        // This is the only ending that returns RESULT_CANCELED without a UAF result intent.
        if (!CommonConstants.FIDO_INTENT_ACTION.equals(intent.getAction()) || !CLIENT_MIME_TYPE.equals(intent.getType()) || intentType == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A fresh manager per onCreate means authenticators and pending requests never carry over
        // from an earlier intent.
        asmInfoManager = new AsmInfoManager();
        dispatcher = new ClientRequestDispatcher(this, asmInfoManager);
        try {
            // Discovery ends through onActivityResult, which calls finishOperation(true) once the
            // last GetInfo answer has been handled.
            dispatcher.discoverASM(intentType, intent.getStringExtra("fidoType"), intent.getStringExtra("nextFidoType"),
                    intent.getStringExtra("userName"));
        } catch (AuthenticatorException e) {
            sendErrorResponse(getResponseAction(intentType), e.getErrorCode());
        }
    }

    /** Discovery is over: the request itself is handled now, or refused when nothing was found. */
    public void finishOperation(boolean discovered) {
        if (!discovered) {
            finishActivity(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
            return;
        }
        // Errors map to UAF codes: an AuthenticatorException keeps its own code, and
        // JsonParseException or IllegalStateException (which Gson throws for malformed or wrongly
        // shaped JSON) becomes PROTOCOL_ERROR. Anything else becomes ERR_UNKNOWN.
        try {
            dispatcher.processRequest(getIntent(), intentType);
        } catch (AuthenticatorException e) {
            sendErrorResponse(getResponseAction(intentType), e.getErrorCode());
        } catch (JsonParseException | IllegalStateException e) {
            sendErrorResponse(getResponseAction(intentType), AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        } catch (Exception e) {
            sendErrorResponse(getResponseAction(intentType), AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    /**
     * DISCOVER and CHECK_POLICY answer with their own result type. Every other type, including
     * null, answers as UAF_OPERATION_RESULT.
     */
    public String getResponseAction(UAFIntentType type) {
        if (type == UAFIntentType.DISCOVER) {
            return UAFIntentType.DISCOVER_RESULT.name();
        } else if (type == UAFIntentType.CHECK_POLICY) {
            return UAFIntentType.CHECK_POLICY_RESULT.name();
        }
        return UAFIntentType.UAF_OPERATION_RESULT.name();
    }

    /** Answers the caller with this code and no message. */
    public void sendErrorResponse(String action, int errorCode) {
        Intent result = new Intent();
        result.putExtra("UAFIntentType", action);
        result.putExtra("componentName", getComponentName().flattenToString());
        // The code is stored as a short, so a reader must fetch it with getShortExtra.
        result.putExtra("errorCode", (short) errorCode);
        // Failures still return RESULT_OK; the outcome lives in errorCode.
        setResult(RESULT_OK, result);
        finish();
    }

    /** Finishes with this UAF code (not the Activity meaning of finishing a started child). */
    @Override
    public void finishActivity(int errorCode) {
        sendErrorResponse(getResponseAction(intentType), errorCode);
    }

    private void sendResponse(String protocolMessage) {
        Intent result = new Intent();
        result.putExtra("UAFIntentType", UAFIntentType.UAF_OPERATION_RESULT.name());
        result.putExtra("componentName", getComponentName().flattenToString());
        result.putExtra("errorCode", AuthenticatorStatus.OK.getCode());
        // The protocol message is wrapped in a UAFMessage and serialized to JSON for the message
        // extra.
        result.putExtra("message", new Gson().toJson(new UAFMessage(protocolMessage)));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECTOR_REQUEST) {
            // A missing intent or extra gives -1, which fails the range check. That case, a
            // cancelled selector and an out-of-range index all end as USER_FORCE_CANCEL.
            int selected = data == null ? -1 : data.getIntExtra("selectedIndex", -1);
            if (resultCode != RESULT_OK || asmInfoManager.authenticatorGroups == null || selected < 0
                    || selected >= asmInfoManager.authenticatorGroups.size()) {
                finishActivity(AuthenticatorStatus.USER_FORCE_CANCEL.getCode());
                return;
            }
            // Every requester of the chosen group is started and recorded under its request code.
            // Each answer returns through this method. Example: a group of two leaves two entries,
            // and the response goes out only after both are answered OK.
            for (ASMRequester requester : asmInfoManager.authenticatorGroups.get(selected)) {
                asmInfoManager.pendingRequests.put(requester.execute(), requester);
            }
            return;
        }
        // Unknown or already handled request codes are ignored, so an answer that arrives after
        // clear() does nothing.
        ASMRequester requester = asmInfoManager.pendingRequests.remove(requestCode);
        if (requester == null) {
            return;
        }
        JsonObject response = null;
        // Without RESULT_OK and a message extra, response stays null and the status becomes
        // ERR_UNKNOWN.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra("message") != null) {
            response = JsonParser.parseString(data.getStringExtra("message")).getAsJsonObject();
        }
        int status = response == null ? AuthenticatorStatus.ERR_UNKNOWN.getCode() : response.get("statusCode").getAsInt();
        // an OK Register or Authenticate answer must carry its assertion
        if (status == AuthenticatorStatus.OK.getCode() && !response.has("responseData")
                && (requester instanceof RegisterRequest || requester instanceof AuthenticateRequest)) {
            status = AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }
        // On OK the responseData object goes to the requester; it is null when absent, which only
        // GetInfo can reach.
        if (status == AuthenticatorStatus.OK.getCode()) {
            requester.onResponse(response.getAsJsonObject("responseData"));
        } else if (!(requester instanceof GetInfoRequest)) {
            asmInfoManager.pendingRequests.clear();
            finishActivity(status);
            return;
        }
        // Only the answer that empties the map moves on: after GetInfo the request itself is
        // processed, otherwise this last requester builds the response.
        if (asmInfoManager.pendingRequests.isEmpty()) {
            if (requester instanceof GetInfoRequest) {
                finishOperation(true);
            } else {
                sendResponse(requester.protocolMessage());
            }
        }
    }
}
